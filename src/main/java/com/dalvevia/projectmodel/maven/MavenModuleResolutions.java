/*
 * Holds the values MavenRepository caches for one module: its resolved parent and its set of
 * transitive dependencies. A null field means not yet computed, so a stored empty set still counts
 * as computed and is returned as is.
 */
package com.dalvevia.projectmodel.maven;

import java.util.Set;

class MavenModuleResolutions {
    private final InternalMavenModule module;
    private InternalMavenModule parent;
    private Set<MavenDependencyResolution> transitiveDependencies;

    public MavenModuleResolutions(InternalMavenModule module) {
        this.module = module;
    }

    public boolean hasTransitiveDependenciesComputed() {
        return transitiveDependencies != null;
    }

    /**
     * The set is stored by reference; the repository keeps filling it after storing it here.
     */
    public void setTransitiveDependencies(final Set<MavenDependencyResolution> transitiveDependencies) {
        this.transitiveDependencies = transitiveDependencies;
    }

    public void setParent(final InternalMavenModule parent) {
        this.parent = parent;
    }

    public InternalMavenModule getParent() {
        return parent;
    }

    public InternalMavenModule getModule() {
        return module;
    }

    public Set<MavenDependencyResolution> getTransitiveDependencies() {
        return transitiveDependencies;
    }
}

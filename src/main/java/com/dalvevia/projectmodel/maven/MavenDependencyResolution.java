package com.dalvevia.projectmodel.maven;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * A dependency with the module its pom was read into, or none when it could not be resolved.
 */
class MavenDependencyResolution {
    private final MavenDependency dependency;
    @Nullable
    private final InternalMavenModule module;

    MavenDependencyResolution(MavenDependency dependency) {
        this(dependency, null);
    }

    /**
     * A null module, e.g. from a pom that could not be read, leaves the dependency unresolved.
     */
    MavenDependencyResolution(MavenDependency dependency, @Nullable InternalMavenModule module) {
        this.dependency = dependency;
        this.module = module;
    }

    boolean isResolved() {
        return module != null;
    }

    MavenDependency getDependency() {
        return dependency;
    }

    @Nullable
    InternalMavenModule getModule() {
        return module;
    }

    /**
     * Compares the versions of the resolved modules in Maven's order, so 1.10 is more recent than
     * 1.9.
     */
    boolean isMoreRecentThan(MavenDependencyResolution other) {
        return new ComparableVersion(module.getVersion())
                .compareTo(new ComparableVersion(other.getModule().getVersion())) > 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dependency, module);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MavenDependencyResolution)) {
            return false;
        }
        MavenDependencyResolution other = (MavenDependencyResolution) obj;
        return Objects.equals(dependency, other.dependency) && Objects.equals(module, other.module);
    }

}

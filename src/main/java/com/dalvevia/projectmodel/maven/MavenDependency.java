/*
 * Holds the group, artifact, version and optional scope of a Maven dependency, taken from plain
 * strings, from a module's coordinates or from a model Dependency. Equality and hashing use group,
 * artifact and version only, while the scope appears only in toString.
 */
package com.dalvevia.projectmodel.maven;

import java.util.Objects;

import org.apache.maven.model.Dependency;

/**
 * Maven coordinates of a dependency. The scope takes no part in equality, so a dependency looked
 * up with a scope finds the same coordinates registered without one.
 */
class MavenDependency {
    private final String groupId;
    private final String artifactId;
    /**
     * Version is settable and is part of hashCode and equals, so changing it on an instance
     * already used as a hash key leaves that key under its old hash.
     */
    private String version;
    private String scope;

    MavenDependency(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    /**
     * Uses the module's property-injected coordinates.
     */
    MavenDependency(InternalMavenModule module) {
        this(module.getGroupId(), module.getArtifactId(), module.getVersion());
    }

    /**
     * Only this constructor fills in the scope. The other two leave it null.
     */
    MavenDependency(Dependency dependency) {
        this(dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion());
        this.scope = dependency.getScope();
    }

    String getGroupId() {
        return groupId;
    }

    String getArtifactId() {
        return artifactId;
    }

    String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    String getScope() {
        return scope;
    }

    void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, artifactId, version);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MavenDependency)) {
            return false;
        }
        MavenDependency other = (MavenDependency) obj;
        return Objects.equals(groupId, other.groupId) && Objects.equals(artifactId, other.artifactId)
                && Objects.equals(version, other.version);
    }

    /**
     * Example: "org.x:lib:1.2 (test)" with a scope and "org.x:lib:1.2" without one. A null part
     * prints as "null".
     */
    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version + (scope == null ? "" : " (" + scope + ")");
    }
}

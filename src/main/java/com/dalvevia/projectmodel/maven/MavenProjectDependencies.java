/*
 * Collects dependency resolutions keyed by group and artifact so that each library appears once,
 * and turns them into libraries whose jar sits next to the resolved pom.
 */
package com.dalvevia.projectmodel.maven;

import com.dalvevia.projectmodel.Libraries;
import com.dalvevia.projectmodel.Library;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * a collection of resolutions
 */
class MavenProjectDependencies {
    /**
     * Keys are "groupId:artifactId" without version, so two versions of one artifact compete for a
     * single entry.
     */
    private final Map<String, MavenDependencyResolution> resolutions = new HashMap<>();

    public MavenProjectDependencies() {
    }

    public void add(final MavenDependencyResolution resolution) {
        if (resolution.isResolved()) {
            final String qname = resolution.getDependency().getGroupId() + ":" + resolution.getDependency().getArtifactId();
            final MavenDependencyResolution previous = resolutions.get(qname);
            if (previous != null) {
                // On a tie the entry added first is kept, since only a strictly more recent
                // resolution replaces it.
                if (resolution.isMoreRecentThan(previous)) {
                    resolutions.put(qname, resolution);
                }
            } else {
                resolutions.put(qname, resolution);
            }
        }
    }

    public Libraries getUsedLibraries() {
        final Libraries lib = new Libraries();
        for (final MavenDependencyResolution resolution : resolutions.values()) {
            final Path pom = resolution.getModule().getPom();
            // Replaces the pom extension with .jar, so lib-1.0.pom in a version directory maps to
            // lib-1.0.jar there.
            final Path jar = pom.getParent().resolve(FilenameUtils.removeExtension(pom.getFileName().toString()) + ".jar");
            lib.add(new Library(resolution.getModule().getId(), jar));
        }
        return lib;
    }

    public Collection<MavenDependencyResolution> getDependencies() {
        return resolutions.values();
    }
}

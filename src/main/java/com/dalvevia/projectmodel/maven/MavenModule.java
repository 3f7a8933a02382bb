/*
 * Entry point that locates a root pom and turns a parsed Maven module tree into the public Module
 * model. load parses the tree, registers every module in a fresh MavenRepository, and then
 * converts it recursively, children first. With resolve set, each module also gets its transitive
 * libraries and the scanned modules it imports; without it those sets stay empty and no dependency
 * lookup runs.
 */
package com.dalvevia.projectmodel.maven;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.dalvevia.projectmodel.BuildFileNotFoundException;
import com.dalvevia.projectmodel.Library;
import com.dalvevia.projectmodel.Module;
import com.dalvevia.projectmodel.MultipleBuildFilesException;
import com.dalvevia.projectmodel.internal.BuildRoots;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public final class MavenModule {
    private MavenModule() { }

    /**
     * The search stops descending at the first directory holding a pom.xml, so a root pom hides
     * all its submodules; two sibling directories each holding a pom.xml with none above them
     * yield two roots and an error.
     */
    public static Path findRootPomInDirectory(final File root) throws BuildFileNotFoundException, MultipleBuildFilesException {
        final List<Path> buildRoots;
        try {
            buildRoots = BuildRoots.getBuildRoots(root.toPath(), path -> Files.isRegularFile(path)
                    && "pom.xml".equals(path.getFileName().toString()));
        } catch (IOException e) {
            // A listing failure is reported as a missing build file, carrying the I/O error as its
            // cause.
            throw new BuildFileNotFoundException(e);
        }
        if (buildRoots.isEmpty()) {
            throw new BuildFileNotFoundException();
        } else if (buildRoots.size() == 1) {
            return buildRoots.get(0);
        } else {
            throw new MultipleBuildFilesException();
        }
    }

    public static Module load(final Path pom, boolean resolve) throws IOException, XmlPullParserException {
        // Each load uses a new repository, so no parsed poms or resolutions are shared between
        // loads.
        final MavenRepository repository = new MavenRepository();
        final InternalMavenModule module = new InternalMavenModule(pom, repository);
        // Registering the whole tree before conversion lets dependency resolution recognise
        // sibling modules as scanned modules instead of looking them up in the local repository.
        repository.addScannedModule(module);

        return fromInternal(module, repository, resolve);
    }

    private static ImmutableList<Module> fromInternals(Collection<InternalMavenModule> modules, MavenRepository repository, boolean resolve) {
        final ImmutableList.Builder<Module> all = ImmutableList.builder();
        for (InternalMavenModule module : modules) {
            all.add(fromInternal(module, repository, resolve));
        }
        return all.build();
    }

    private static Module fromInternal(InternalMavenModule module, MavenRepository repository, boolean resolve) {
        final ImmutableList<Module> children = fromInternals(module.getChildren(), repository, resolve);

        final ImmutableSet<Library> libraries;
        if (resolve) {
            libraries = toLibraries(repository.allTransitiveDependenciesOf(module));
        } else {
            libraries = ImmutableSet.of();
        }

        final ImmutableSet<String> importedModules;
        {
            if(resolve) {
                final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
                for (InternalMavenModule importedModule : repository.getImportedModules(module)) {
                    // Imports are identified by group and artifact only, matching the version-free
                    // projectId built below.
                    builder.add(importedModule.getGroupId() + ":" + importedModule.getArtifactId());
                }
                importedModules = builder.build();
            } else {
                importedModules = ImmutableSet.of();
            }
        }
        final String projectId = module.getGroupId() + ":" + module.getArtifactId();
        return new Module(
                projectId,
                module.getArtifactId(),
                module.getSourceDirectories(),
                ImmutableSet.of(module.getOutputDirectory()),
                module.getModuleDirectory(),
                importedModules,
                libraries,
                children,
                module.getVersion(),
                module.getEncoding());
    }

    /**
     * Unresolved entries are dropped, and MavenProjectDependencies keeps one resolution per group
     * and artifact, preferring the more recent one.
     */
    private static ImmutableSet<Library> toLibraries(Set<MavenDependencyResolution> allTransitiveDependenciesOf) {
        final MavenProjectDependencies dependencies = new MavenProjectDependencies();
        for (MavenDependencyResolution resolution : allTransitiveDependenciesOf) {
            if (resolution.isResolved()) {
                dependencies.add(resolution);
            }
        }
        ImmutableSet.Builder<Library> result = ImmutableSet.builder();
        for (MavenDependencyResolution resolution : dependencies.getDependencies()) {
            final Path pom = resolution.getModule().getPom();
            // The jar is assumed to sit next to its pom with the same base name, so lib-1.0.pom
            // gives lib-1.0.jar in the same directory.
            final Path jar = pom.getParent().resolve(FilenameUtils.removeExtension(pom.getFileName().toString()) + ".jar");
            result.add(new Library(resolution.getModule().getId(), jar));
        }
        return result.build();
    }
}

/*
 * Finds the single build.gradle under a directory and turns a Gradle build into a tree of Module
 * objects using the Gradle Tooling API's Eclipse model. The public loadProject opens a connection
 * for the root directory, fetches the EclipseProject with build output sent to a log file, and
 * hands off to a private recursive loadProject that walks child projects depth first. A map of
 * connections keyed by absolute directory is shared across the recursion so each directory is
 * connected at most once, and every connection in it is closed when the public call ends. The
 * resolve flag decides whether libraries, imported modules and publication versions are gathered.
 */
package com.dalvevia.projectmodel.gradle;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalvevia.projectmodel.BuildFileNotFoundException;
import com.dalvevia.projectmodel.Library;
import com.dalvevia.projectmodel.Module;
import com.dalvevia.projectmodel.MultipleBuildFilesException;
import com.dalvevia.projectmodel.internal.BuildRoots;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;
import org.gradle.tooling.model.DomainObjectSet;
import org.gradle.tooling.model.GradleModuleVersion;
import org.gradle.tooling.model.GradleProject;
import org.gradle.tooling.model.eclipse.EclipseExternalDependency;
import org.gradle.tooling.model.eclipse.EclipseProject;
import org.gradle.tooling.model.eclipse.EclipseProjectDependency;
import org.gradle.tooling.model.eclipse.EclipseSourceDirectory;
import org.gradle.tooling.model.gradle.GradlePublication;
import org.gradle.tooling.model.gradle.ProjectPublications;

public class GradleModule {
    private GradleModule() {
        // Avoid instantiation
    }

    /**
     * Succeeds only when exactly one regular file named build.gradle is found; none raises
     * BuildFileNotFoundException, two or more raise MultipleBuildFilesException, and an I/O
     * failure during the search becomes the cause of a BuildFileNotFoundException.
     */
    public static Path getGradleBuildFile(Path baseDirectory)
            throws MultipleBuildFilesException, BuildFileNotFoundException {
        List<Path> buildRoots;
        try {
            buildRoots = BuildRoots.getBuildRoots(baseDirectory,
                    p -> Files.isRegularFile(p) && "build.gradle".equals(p.getFileName().toString()));
        } catch (IOException e) {
            throw new BuildFileNotFoundException(e);
        }
        if (buildRoots.size() == 1) {
            return buildRoots.get(0);
        } else if (buildRoots.isEmpty()) {
            throw new BuildFileNotFoundException();
        } else {
            throw new MultipleBuildFilesException();
        }
    }

    /**
     * Returns the root module with its children already loaded; the log file's parent directory is
     * created if needed and the file is overwritten on each call.
     */
    public static Module loadProject(Path projectDirectory, Path logFile, boolean resolve) throws IOException {
        // Made absolute so the root key in connections has the same form as the absolute module
        // directories used for lookups during the recursion.
        projectDirectory = projectDirectory.toAbsolutePath();
        HashMap<Path, ProjectConnection> connections = Maps.newHashMap();
        // The log path must have a parent, since getParent returns null for a bare file name.
        Files.createDirectories(logFile.getParent());
        try (OutputStream log = Files.newOutputStream(logFile)) {
            ProjectConnection connection = GradleConnector.newConnector()
                    .forProjectDirectory(projectDirectory.toFile()).connect();
            connections.put(projectDirectory, connection);
            HashMap<Path, EclipseProject> projects = Maps.newHashMap();
            EclipseProject eclipseProject = connection.model(EclipseProject.class).setStandardOutput(log)
                    .setStandardError(log).get();
            projects.put(projectDirectory, eclipseProject);
            return loadProject(eclipseProject, connections, projects, resolve);
        } finally {
            // Runs even when model loading throws, closing the root connection and any connections
            // opened for child modules during resolution.
            connections.values().stream().forEach(ProjectConnection::close);
        }
    }

    /**
     * Builds one Module from an Eclipse model and recurses into its children, sharing the
     * connections map so that connections opened here are closed by the public caller.
     */
    private static Module loadProject(EclipseProject eclipseProject, HashMap<Path, ProjectConnection> connections,
            HashMap<Path, EclipseProject> projects, boolean resolve) {
        GradleProject gradleProject = eclipseProject.getGradleProject();
        // Absolute so that relative source paths resolve against a fixed base and the value
        // matches the connection keys.
        Path moduleDirectory = gradleProject.getProjectDirectory().toPath().toAbsolutePath();
        String projectName = gradleProject.getName();
        // The id comes from the Eclipse model and the name from the Gradle model, so the two can
        // differ.
        String projectId = eclipseProject.getName();

        ImmutableSet.Builder<Path> sourceDirectories = ImmutableSet.builder();
        for (EclipseSourceDirectory dir : eclipseProject.getSourceDirectories()) {
            // Eclipse source paths are relative to the module directory, so src/main/java becomes
            // <module>/src/main/java.
            sourceDirectories.add(moduleDirectory.resolve(dir.getPath()));
        }

        ImmutableSet<Path> outputDirectories = getOutputDirectories(eclipseProject);

        ImmutableSet.Builder<Library> libraries = ImmutableSet.builder();
        if (resolve) {
            for (EclipseExternalDependency dep : eclipseProject.getClasspath()) {
                GradleModuleVersion gav = dep.getGradleModuleVersion();
                // Uses group:name:version coordinates when Gradle knows them, such as "g:lib:1.0",
                // and otherwise the file name of the dependency, such as "lib.jar".
                String name = gav != null ? gav.getGroup() + ":" + gav.getName() + ":" + gav.getVersion()
                        : dep.getFile().getName();
                libraries.add(new Library(name, dep.getFile().toPath()));
            }
        }

        ImmutableSet.Builder<String> importedModules = ImmutableSet.builder();
        if (resolve) {
            for (EclipseProjectDependency projectDependency : eclipseProject.getProjectDependencies()) {
                importedModules.add(projectDependency.getPath());
            }
        }

        ImmutableList.Builder<Module> children = ImmutableList.builder();
        for (EclipseProject child : eclipseProject.getChildren()) {
            // Children are built before this module's versions are queried, so the tree is
            // completed depth first.
            children.add(loadProject(child, connections, projects, resolve));
        }

        Set<String> versions;
        if (resolve) {
            // Reuses a connection already opened for this directory, such as the root's; otherwise
            // it opens one and stores it so the public loadProject closes it.
            ProjectConnection connection = connections.computeIfAbsent(moduleDirectory,
                    path -> GradleConnector.newConnector().forProjectDirectory(path.toFile()).connect());
            DomainObjectSet<? extends GradlePublication> publications = connection
                    .getModel(ProjectPublications.class).getPublications();

            Function<GradlePublication, String> getVersion = pub -> pub.getId().getVersion();
            // Publications whose version is the literal "undefined" are ignored.
            Predicate<String> isDefined = s -> !"undefined".equals(s);
            versions = publications.stream().map(getVersion).filter(isDefined).collect(Collectors.toSet());
        } else {
            versions = ImmutableSet.of();
        }

        // A version is chosen only when all defined publications agree: versions 1.0 and 1.0
        // collapse to the set {1.0} and give "1.0", while 1.0 and 2.0, or no publications at all,
        // give "undefined".
        String version = versions.size() == 1 ? versions.iterator().next() : "undefined";
        // No encoding is read from the Gradle model, so every module built here has a null
        // encoding.
        String charset = null;

        return new Module(projectId, projectName, sourceDirectories.build(), outputDirectories, moduleDirectory,
                importedModules.build(), libraries.build(), children.build(), version, charset);
    }

    /**
     * Collects output directories from the Eclipse output location, from explicit per-source
     * outputs, and from outputs derived under the build directory's classes folder.
     */
    private static ImmutableSet<Path> getOutputDirectories(EclipseProject eclipseProject) {
        ImmutableSet.Builder<Path> outputDirectories = ImmutableSet.builder();
        GradleProject gradleProject = eclipseProject.getGradleProject();
        Path projectDirectory = gradleProject.getProjectDirectory().toPath().toAbsolutePath();
        String eclipseOutputDirectory = eclipseProject.getOutputLocation().getPath();
        // An Eclipse output location of exactly "bin" is not added; any other value is resolved
        // against the project directory.
        if (!"bin".equals(eclipseOutputDirectory)) {
            outputDirectories.add(projectDirectory.resolve(eclipseOutputDirectory));
        }
        // Not made absolute, so derived outputs take whatever form the Gradle model returns for
        // the build directory.
        Path buildDirectory = gradleProject.getBuildDirectory().toPath();
        Path baseOutputDir = buildDirectory.resolve("classes");
        for (EclipseSourceDirectory dir : eclipseProject.getSourceDirectories()) {
            String output = dir.getOutput();
            // Source directories with no explicit output and a path not starting with src/
            // contribute nothing.
            if (output != null) {
                // Output directory configured explicitly for this source directory
                outputDirectories.add(projectDirectory.resolve(output));
            } else {
                // Derive the output directory from the source directory, e.g. src/main/java -> classes/java/main
                if (dir.getPath().startsWith("src/")) {
                    // Splits the source path into its name elements, so src/integrationTest/kotlin
                    // gives [src, integrationTest, kotlin].
                    ArrayList<Path> names = Lists.newArrayList(Paths.get(dir.getPath()).iterator());
                    // Drops the leading src and reverses the rest, so [integrationTest, kotlin]
                    // becomes kotlin/integrationTest under classes.
                    List<Path> skipReversed = Lists.reverse(names.subList(1, names.size()));
                    String outputSubPath = skipReversed.stream().map(Path::toString)
                            .collect(Collectors.joining(File.separator));
                    Path outputAbsolutePath = baseOutputDir.resolve(outputSubPath);
                    // Derived directories are kept only if they already exist on disk, so an
                    // unbuilt project gets none from this branch.
                    if (Files.exists(outputAbsolutePath)) {
                        outputDirectories.add(outputAbsolutePath);
                    }
                }
            }
        }
        // The immutable set drops repeats, such as an explicit output equal to the Eclipse output
        // location, and keeps insertion order.
        return outputDirectories.build();
    }

}

/*
 * Runs the Gradle loader against a small two-subproject build that build() writes into a temporary
 * directory. In that build app depends on project lib, and lib depends on a local jar. The tests
 * check that the single root build file is found, and that loadProject turns the build into a root
 * Module whose children are looked up by project name. A second load with the flag set to false
 * shows which values stay unresolved: the version and the dependency and import sets.
 */
package com.dalvevia.projectmodel.gradle;

import static com.dalvevia.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.projectmodel.BuildFileNotFoundException;
import com.dalvevia.projectmodel.Library;
import com.dalvevia.projectmodel.Module;
import com.dalvevia.projectmodel.MultipleBuildFilesException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16 and the Gradle part of job 13, through the Tooling API and Debian's Gradle (.ci/gradle-dist). */
class GradleModuleTest {
    @TempDir
    Path dir;

    /**
     * The include line makes app and lib subprojects, and allprojects gives every project group g
     * and version 3.1. Only lib gets a Java source, so only lib has a source folder on disk.
     */
    private Path build() {
        Path project = dir.resolve("project");
        write(project.resolve("settings.gradle"), "rootProject.name = 'demo'", "include 'app', 'lib'");
        write(project.resolve("build.gradle"),
                "allprojects {",
                "  apply plugin: 'java'",
                "  apply plugin: 'eclipse'",
                "  apply plugin: 'maven-publish'",
                "  group = 'g'",
                "  version = '3.1'",
                "  publishing { publications { main(MavenPublication) { from components.java } } }",
                "}");
        write(project.resolve("app/build.gradle"), "dependencies { compile project(':lib') }");
        write(project.resolve("lib/build.gradle"), "dependencies { compile files('libs/x.jar') }");
        // The jar is written so that the file exists; the library check further down expects its
        // path.
        write(project.resolve("lib/libs/x.jar"));
        write(project.resolve("lib/src/main/java/L.java"), "public class L { }");
        return project;
    }

    /**
     * Collectors.toMap throws on duplicate keys, so children must have unique project names.
     */
    private static Map<String, Module> children(Module module) {
        return module.getChildren().stream().collect(Collectors.toMap(Module::getProjectName, Function.identity()));
    }

    @Test
    void findsTheOneBuildFile() throws Exception {
        Path project = build();
        // Searching from dir, above the project, returns the root build.gradle even though app and
        // lib hold their own build.gradle files. The empty folder has no build file, and an
        // unrelated other/build.gradle makes two candidates.
        assertEquals(project.resolve("build.gradle"), GradleModule.getGradleBuildFile(dir));
        Files.createDirectories(dir.resolve("empty"));
        assertThrows(BuildFileNotFoundException.class, () -> GradleModule.getGradleBuildFile(dir.resolve("empty")));
        write(dir.resolve("other/build.gradle"));
        assertThrows(MultipleBuildFilesException.class, () -> GradleModule.getGradleBuildFile(dir));
    }

    @Test
    void loadsTheProjectTree() throws Exception {
        Path project = build();
        Path log = dir.resolve("logs/gradle.log");

        // The log path sits in a logs folder that does not exist yet; the check further down shows
        // a log file is there after loading.
        Module root = GradleModule.loadProject(project, log, true);
        assertEquals("demo", root.getProjectName());
        assertEquals("3.1", root.getVersion());
        assertEquals(Set.of("app", "lib"), children(root).keySet());
        Module app = children(root).get("app");
        Module lib = children(root).get("lib");
        assertEquals(project.resolve("app"), app.getModuleDirectory());
        // The Eclipse model lists the source folders that exist.
        assertEquals(Set.of(project.resolve("lib/src/main/java")), lib.getSourceDirectories());
        assertTrue(app.getSourceDirectories().isEmpty());
        // The import is named by project name, lib, while the jar's library ID is its file name,
        // x.jar.
        assertEquals(Set.of("lib"), app.getImportedModules());
        assertEquals(Set.of(new Library("x.jar", project.resolve("lib/libs/x.jar"))), lib.getDependencies());
        assertTrue(Files.exists(log));

        // With false the children are still found, but the version reads "undefined" and the
        // dependency and import sets come back empty.
        Module unresolved = GradleModule.loadProject(project, log, false);
        assertEquals("undefined", unresolved.getVersion());
        assertEquals(Set.of("app", "lib"), children(unresolved).keySet());
        assertTrue(children(unresolved).get("lib").getDependencies().isEmpty());
        assertTrue(children(unresolved).get("app").getImportedModules().isEmpty());
    }
}

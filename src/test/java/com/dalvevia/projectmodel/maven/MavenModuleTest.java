/*
 * Checks the Maven loader on a build that build() writes before each test. It has a parent pom
 * with a revision property, a core module listed directly, and an app module listed only under the
 * profile "more". Before each test user.home points at a temporary home, so the local repository
 * is home/.m2/repository, which publish() fills with poms and jars; the old value is restored
 * after each test. The tests cover finding the single root pom, loading the tree without
 * resolving, and resolving dependencies from that repository.
 */
package com.dalvevia.projectmodel.maven;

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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 13 to 15: the root pom, and a Maven build as a Module tree. */
class MavenModuleTest {
    @TempDir
    Path dir;
    private Path project;
    /**
     * This is the JVM's real user.home, kept because System.setProperty changes it for the whole
     * JVM, not just this test.
     */
    private String userHome;

    /**
     * The coordinates and body are joined verbatim inside a minimal project element, so callers
     * supply well-formed XML fragments.
     */
    private static String pom(String coordinates, String... body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><project><modelVersion>4.0.0</modelVersion>" + coordinates + String.join("", body) + "</project>";
    }

    /**
     * A null group or version leaves out that element, so a module can inherit it from its parent;
     * gav(null, "core", null) gives only the artifactId element.
     */
    private static String gav(String group, String artifact, String version) {
        return (group == null ? "" : "<groupId>" + group + "</groupId>") + "<artifactId>" + artifact + "</artifactId>"
                + (version == null ? "" : "<version>" + version + "</version>");
    }

    private static String dependency(String group, String artifact, String version, String scope) {
        return "<dependency>" + gav(group, artifact, version) + (scope == null ? "" : "<scope>" + scope + "</scope>")
                + "</dependency>";
    }

    /**
     * Children name the parent as g:parent:1.2 literally, while the root pom declares ${revision},
     * which its own properties set to 1.2.
     */
    private static final String PARENT = "<parent>" + gav("g", "parent", "1.2") + "</parent>";

    /** Puts a pom and its jar in the local repository under the temporary user.home. */
    private Path publish(String group, String artifact, String version, String... dependencies) {
        // The folder follows the repository layout: dots in the group become folders. For org.lib,
        // util, 1.0 it is org/lib/util/1.0, holding util-1.0.pom and util-1.0.jar; the jar path is
        // returned.
        Path folder = dir.resolve("home/.m2/repository/" + group.replace('.', '/') + "/" + artifact + "/" + version);
        write(folder.resolve(artifact + "-" + version + ".pom"), pom(gav(group, artifact, version),
                "<dependencies>", String.join("", dependencies), "</dependencies>"));
        return write(folder.resolve(artifact + "-" + version + ".jar"));
    }

    @BeforeEach
    void build() {
        userHome = System.getProperty("user.home");
        // This must run before any load so the loader reads the temporary repository.
        System.setProperty("user.home", dir.resolve("home").toString());
        project = dir.resolve("project");
        // Dependency management pins util to ${util.version}, which is 0.9 in the root; core
        // overrides that property to 1.0.
        write(project.resolve("pom.xml"), pom(gav("g", "parent", "${revision}"),
                "<packaging>pom</packaging><properties><revision>1.2</revision><src>src/java</src><util.version>0.9</util.version></properties>",
                "<modules><module>core</module></modules>",
                "<profiles><profile><id>more</id><modules><module>app</module></modules></profile></profiles>",
                "<dependencyManagement><dependencies>", dependency("org.lib", "util", "${util.version}", null),
                "</dependencies></dependencyManagement>"));
        // Core omits group and version, so it inherits g and 1.2. ${src} from the parent gives
        // core/src/java, and ${project.build.directory}/bin gives core/target/bin. Its
        // dependencies are util with the managed version, base 1.0, tester in test scope, and
        // org.none:missing, which is never published.
        write(project.resolve("core/pom.xml"), pom(PARENT + gav(null, "core", null),
                "<properties><util.version>1.0</util.version></properties>",
                "<build><sourceDirectory>${src}</sourceDirectory><outputDirectory>${project.build.directory}/bin</outputDirectory></build>",
                "<dependencies>",
                dependency("org.lib", "util", null, null), dependency("org.lib", "base", "1.0", null),
                dependency("org.test", "tester", "1.0", "test"), dependency("org.none", "missing", "1.0", null),
                "</dependencies>"));
        // App depends on the sibling core through ${project.version}, which is 1.2. App is
        // declared only inside the profile, yet the tests expect it among the children.
        write(project.resolve("app/pom.xml"), pom(PARENT + gav(null, "app", null),
                "<dependencies>", dependency("g", "core", "${project.version}", null), "</dependencies>"));
    }

    @AfterEach
    void restoreUserHome() {
        System.setProperty("user.home", userHome);
    }

    private static Map<String, Module> children(Module module) {
        return module.getChildren().stream().collect(Collectors.toMap(Module::getProjectName, Function.identity()));
    }

    @Test
    void findsTheOneRootPom() throws Exception {
        // The search starts above the project and returns project/pom.xml despite the core and app
        // poms below it; a second unrelated pom under other/ makes it ambiguous.
        assertEquals(project.resolve("pom.xml"), MavenModule.findRootPomInDirectory(dir.toFile()));
        Files.createDirectories(dir.resolve("empty"));
        assertThrows(BuildFileNotFoundException.class, () -> MavenModule.findRootPomInDirectory(dir.resolve("empty").toFile()));
        write(dir.resolve("other/pom.xml"), pom(gav("g", "other", "1")));
        assertThrows(MultipleBuildFilesException.class, () -> MavenModule.findRootPomInDirectory(dir.toFile()));
    }

    @Test
    void loadsTheModuleTreeWithoutResolving() throws Exception {
        // Passing false skips resolution. The root uses the default src/main/java and
        // target/classes, and its encoding reads UTF-8 though no pom sets one.
        Module root = MavenModule.load(project.resolve("pom.xml"), false);
        assertEquals("g:parent", root.getProjectId());
        assertEquals("parent", root.getProjectName());
        assertEquals("1.2", root.getVersion());
        assertEquals("UTF-8", root.getEncoding());
        assertEquals(project.toAbsolutePath(), root.getModuleDirectory());
        assertEquals(Set.of(project.resolve("src/main/java")), root.getSourceDirectories());
        assertEquals(Set.of(project.resolve("target/classes")), root.getOutputDirectories());
        // App is present although it is listed only under the profile.
        assertEquals(Set.of("core", "app"), children(root).keySet());

        Module core = children(root).get("core");
        assertEquals("g:core", core.getProjectId());
        // Core's version 1.2 is inherited from the parent.
        assertEquals("1.2", core.getVersion());
        assertEquals(Set.of(project.resolve("core/src/java")), core.getSourceDirectories());
        assertEquals(Set.of(project.resolve("core/target/bin")), core.getOutputDirectories());
        // Without resolution, both the dependency and import sets stay empty.
        assertTrue(core.getDependencies().isEmpty() && core.getImportedModules().isEmpty());

        // A bare file name, here this project's own pom in the working directory.
        assertEquals(Path.of("").toAbsolutePath(), MavenModule.load(Path.of("pom.xml"), false).getModuleDirectory());
    }

    @Test
    void resolvesDependenciesFromTheLocalRepository() throws Exception {
        // util 1.0 brings base 2.0 and a test-scoped hidden artifact; the 0.9 copy is published so
        // that picking the wrong util version would still find a jar.
        Path util = publish("org.lib", "util", "1.0", dependency("org.lib", "base", "2.0", null),
                dependency("org.test", "hidden", "1.0", "test"));
        publish("org.lib", "util", "0.9");
        publish("org.lib", "base", "1.0");
        Path base2 = publish("org.lib", "base", "2.0");
        Path tester = publish("org.test", "tester", "1.0");
        publish("org.test", "hidden", "1.0");

        Map<String, Module> children = children(MavenModule.load(project.resolve("pom.xml"), true));
        // util is 1.0 from core's property override, not the root's 0.9. The expected set has base
        // 2.0, not the base 1.0 that core declares directly. It omits hidden, test-scoped in
        // util's pom, and the unpublished missing artifact, but keeps core's own test-scoped
        // tester.
        assertEquals(Set.of(new Library("org.lib:util:1.0", util), new Library("org.lib:base:2.0", base2),
                new Library("org.test:tester:1.0", tester)), children.get("core").getDependencies());
        Module app = children.get("app");
        // The Maven loader names imported modules by project ID, g:core, where the Gradle loader
        // uses the project name.
        assertEquals(Set.of("g:core"), app.getImportedModules());
        // Through its import of core, app also carries every library resolved for core.
        assertTrue(app.getDependencies().containsAll(children.get("core").getDependencies()));
    }
}

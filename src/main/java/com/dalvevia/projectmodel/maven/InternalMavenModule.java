/*
 * Parses one pom.xml into a module and recursively parses every declared submodule whose pom
 * exists, building a tree of modules at construction time. Group id and version fall back to the
 * parent declaration, and profile properties are merged under the pom's own properties before a
 * few default properties are forced in. Most string getters pass their raw value through the
 * shared MavenResolver, which reads this module's properties, so ids and paths see the merged
 * property set. Parent lookup and transitive dependencies are delegated to the MavenRepository
 * passed in, which must be the same one shared across the tree.
 */
package com.dalvevia.projectmodel.maven;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.apache.maven.model.Profile;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

class InternalMavenModule {
    private final Path pom;
    private final MavenResolver resolver;
    private final MavenRepository repository;
    private final String artifactId;
    private final String groupId;
    private final String version;
    private final Model model;
    private final List<InternalMavenModule> children;
    private final Properties properties;
    private final List<Dependency> dependencies;
    private final Parent parent;
    private final MavenBuildDetails build;
    private ImmutableSet<Path> sourceDirectories;

    String getId() {
        return getGroupId() + ":" + getArtifactId() + ":" + getVersion();
    }

    /**
     * Submodules receive the same repository, so the whole tree shares one resolution cache; a
     * submodule that fails to parse makes this constructor fail too.
     */
    public InternalMavenModule(Path pom, MavenRepository repository) throws IOException, XmlPullParserException {
        this.pom = pom.toAbsolutePath();
        this.repository = repository;
        this.resolver = new MavenResolver();
        try(InputStream input = Files.newInputStream(pom)) {
            final MavenXpp3Reader reader = new MavenXpp3Reader();
            model = reader.read(input);
            parent = model.getParent();
            artifactId = model.getArtifactId();

            String groupId = model.getGroupId();
            if (groupId == null) {
                // A pom that omits its groupId inherits the one declared in its parent element.
                groupId = parent.getGroupId();
            }
            this.groupId = groupId;

            properties = model.getProperties();
            for (Profile profile : model.getProfiles()) {
                for (Map.Entry<Object, Object> prop : profile.getProperties().entrySet()) {
                    // putIfAbsent keeps values declared at the top level, and among profiles the
                    // first one listing a key wins; every profile is merged, whether or not it
                    // would be active.
                    properties.putIfAbsent(prop.getKey(), prop.getValue());
                }
            }

            String version = model.getVersion();
            if (version == null) {
                version = parent.getVersion();
            }
            this.version = version;
            dependencies = model.getDependencies();
            build = new MavenBuildDetails(model);

            this.children = new ArrayList<>();
            Path moduleDirectory = this.pom.getParent();
            // A HashSet removes module names listed both at top level and in profiles, so the
            // children list does not follow the order the pom declares them in.
            final HashSet<String> moduleNames = new HashSet<>();
            moduleNames.addAll(model.getModules());
            model.getProfiles().forEach(p -> moduleNames.addAll(p.getModules()));
            for (String module : moduleNames) {
                Path subpom = moduleDirectory.resolve(module).resolve("pom.xml");
                // A listed module directory without a pom.xml is skipped rather than treated as an
                // error.
                if (Files.exists(subpom)) {
                    this.children.add(new InternalMavenModule(subpom, repository));
                }
            }
            // put overrides any value the pom declares for these keys. project.build.directory is
            // set to the module directory's target folder.
            populateDefaultProperties(moduleDirectory);
        }
    }

    private void populateDefaultProperties(Path moduleDirectory) {
        properties.put("project.build.directory", moduleDirectory.resolve("target").toString());
        properties.put("project.version", version);
        properties.put("basedir", ".");
    }

    Path getPom() {
        return pom;
    }

    public Path getModuleDirectory() {
        return pom.getParent();
    }

    public Path getOutputDirectory() {
        String rawOutputDir = build.getOutputDirectory();
        // The raw value is resolved against the pom's directory, so with no configured output
        // directory /a/b/pom.xml yields /a/b/target/classes.
        String outputString = rawOutputDir == null ?  "target/classes" : injectProperties(rawOutputDir);
        return pom.resolveSibling(outputString);
    }

    private String injectProperties(String rawOutputDir) {
        return resolver.injectProperties(this, rawOutputDir);
    }

    Model getModel() {
        return model;
    }

    @Nullable
    String getEncoding() {
        return injectProperties(model.getModelEncoding());
    }

    String getArtifactId() {
        return injectProperties(artifactId);
    }

    public String getProjectName() {
        return getArtifactId();
    }


    String getGroupId() {
        return injectProperties(groupId);
    }

    public String getVersion() {
        return injectProperties(version);
    }

    Properties getProperties() {
        return properties;
    }

    List<Dependency> getDependencies() {
        return dependencies;
    }

    public Set<MavenDependencyResolution> getAllTransitiveDependencies() {
        return repository.allTransitiveDependenciesOf(this);
    }

    Parent getPomParentModel() {
        return parent;
    }

    public InternalMavenModule getParentModule() {
        return repository.parentOf(this);
    }

    public List<InternalMavenModule> getChildren() {
        return children;
    }

    /**
     * Computed on the first call and cached; later changes to the properties do not alter the
     * returned set.
     */
    public ImmutableSet<Path> getSourceDirectories() {
        if (sourceDirectories == null) {
            Path modulePath = pom.getParent();
            ImmutableSet.Builder<Path> builder = ImmutableSet.builder();
            // Without a configured source directory the Maven convention src/main/java is used; a
            // configured value such as "src, gen" was already split, giving module/src and
            // module/gen.
            if (build.getSourceDirectories().isEmpty()) {
                builder.add(modulePath.resolve("src/main/java"));
            } else {
                for (String rawSourceDir : build.getSourceDirectories()) {
                    builder.add(modulePath.resolve(injectProperties(rawSourceDir)));
                }
            }
            sourceDirectories = builder.build();
        }
        return sourceDirectories;
    }

    @Override
    public String toString() {
        // Uses the raw fields rather than the property-injected getters, so unresolved
        // placeholders show as written in the pom.
        return this.groupId +":" + this.artifactId + ":" + this.version + "(" + pom + ")";
    }

}

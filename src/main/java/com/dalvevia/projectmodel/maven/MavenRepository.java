/*
 * Resolves Maven coordinates to parsed modules, first among the modules of the scanned tree, then
 * by reading poms from a local repository directory laid out as group path, artifact, version.
 * Per-module results such as parents and transitive dependency sets are cached in
 * MavenModuleResolutions objects, and parsed poms are cached by path. addScannedModule must run on
 * the root before any resolution, or sibling modules are looked up on disk. Failures while reading
 * poms or resolving coordinates are logged at trace level and turned into null or unresolved
 * results.
 */
package com.dalvevia.projectmodel.maven;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.maven.model.Parent;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The idea of the repository is to provide services to determine resolution of dependencies.
 */
class MavenRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(MavenRepository.class);

    /**
     * MOST_RECENT_ONE falls back to the highest version directory when the exact version is
     * missing or not given; NO_RESOLUTION gives up instead.
     */
    public enum UnknownDependencyResolution {MOST_RECENT_ONE, NO_RESOLUTION}

    private final Path localRepositoryDirectory;
    private UnknownDependencyResolution unknownDependencyResolutionStrategy;
    /**
     * Only addScannedModule writes here; resolve reads it but does not store disk lookups, so this
     * map also tells scanned modules apart from repository artifacts.
     */
    private final Map<MavenDependency, MavenDependencyResolution> resolved = new HashMap<>();
    private final MavenResolver resolver;
    private final Map<InternalMavenModule, MavenModuleResolutions> resolutions = new HashMap<>();
    /**
     * Parsed poms by path; a pom that fails to parse leaves no entry, because computeIfAbsent
     * stores nothing for a null result, so it is parsed again on the next request.
     */
    private final Map<Path, InternalMavenModule> modules;

    public MavenRepository() {
        // Defaults to .m2/repository under the user's home directory.
        this(Paths.get(System.getProperty("user.home"), ".m2", "repository"));
    }

    public MavenRepository(Path directory) {
        resolver = new MavenResolver();
        this.localRepositoryDirectory = directory;
        modules = new HashMap<>();
        unknownDependencyResolutionStrategy = UnknownDependencyResolution.MOST_RECENT_ONE;
    }

    /**
     * Registers the module and, recursively, every child, each as an already resolved dependency
     * pointing at itself.
     */
    public void addScannedModule(InternalMavenModule module) {
        final MavenDependency dep = new MavenDependency(module);
        resolved.put(dep, new MavenDependencyResolution(dep, module));
        for (InternalMavenModule child : module.getChildren()) {
            addScannedModule(child);
        }
    }

    private MavenModuleResolutions resolutionOf(InternalMavenModule module) {
        return resolutions.computeIfAbsent(module, MavenModuleResolutions::new);
    }

    public InternalMavenModule parentOf(InternalMavenModule module) {
        final MavenModuleResolutions resolutionOf = resolutionOf(module);
        InternalMavenModule knownParent = resolutionOf.getParent();
        // Only a found parent is cached; a module without one is searched again on every call.
        if (knownParent == null) {
            knownParent = findParentModule(module);
            if (knownParent != null) {
                resolutionOf.setParent(knownParent);
            }
        }
        return knownParent;
    }

    @Nullable
    private InternalMavenModule readModule(final Path pom) {
        return modules.computeIfAbsent(pom, p -> {
            try {
                return new InternalMavenModule(pom, this);
            } catch (IOException | XmlPullParserException e) {
                LOGGER.trace("Unable to load Maven pom {}", pom, e);
                return null;
            }
        });
    }

    private InternalMavenModule findParentModule(InternalMavenModule module) {
        final Parent parent = module.getPomParentModel();
        return loadParent(module.getModuleDirectory(), parent);
    }

    /**
     * A relative path is resolved against the child's module directory, so "../pom.xml" from /a/b
     * gives /a/b/../pom.xml; if that file is missing or cannot be parsed, the parent is looked up
     * by its coordinates instead.
     */
    InternalMavenModule loadParent(final Path childPath, final Parent parent) {
        if (parent == null) {
            return null;
        }
        if (parent.getRelativePath() != null) {
            final Path parentPom = childPath.resolve(parent.getRelativePath());
            if (parentPom.toFile().exists()) {
                final InternalMavenModule parentModule = readModule(parentPom);
                if (parentModule != null) {
                    return parentModule;
                }
            }
        }
        final MavenDependency dependency = new MavenDependency(parent.getGroupId(), parent.getArtifactId(), parent.getVersion());
        try {
            final MavenDependencyResolution resolution = resolve(dependency);
            // An unresolved parent yields null rather than a resolution without a module.
            if (!resolution.isResolved()) {
                return null;
            }
            return resolution.getModule();
        } catch (Exception e) {
            LOGGER.trace("Unable to resolve parent of {}", childPath, e);
            return null;
        }
    }

    public void setUnknownDependencyResolutionStrategy(UnknownDependencyResolution unknownDependencyResolutionStrategy) {
        this.unknownDependencyResolutionStrategy = unknownDependencyResolutionStrategy;
    }

    /**
     * Scanned modules take precedence over the local repository for the same coordinates.
     */
    public MavenDependencyResolution resolve(MavenDependency dependency) throws IOException {
        MavenDependencyResolution resolvedDependency = resolved.get(dependency);
        if (resolvedDependency == null) {
            resolvedDependency = resolution(dependency);
        }
        return resolvedDependency;
    }

    /**
     * The empty set is cached before recursing, so a dependency cycle returns the partly filled
     * set instead of recursing forever. The cache is keyed by module only, so the scopes of the
     * first call decide the set that every later call receives.
     */
    Set<MavenDependencyResolution> allTransitiveDependenciesOf(InternalMavenModule module, String... scopes) {
        final MavenModuleResolutions resolutionOfModule = resolutionOf(module);
        Set<MavenDependencyResolution> dependencies = resolutionOfModule.getTransitiveDependencies();
        if (dependencies != null) {
            return dependencies;
        }
        dependencies = new HashSet<>();
        resolutionOfModule.setTransitiveDependencies(dependencies);
        final Set<MavenDependency> moduleAndParentsDependencies = resolver.getAllDependenciesOf(module, scopes);
        List<MavenDependencyResolution> toResolveTransitively = new ArrayList<>();
        for (MavenDependency dependency : moduleAndParentsDependencies) {
            try {
                final MavenDependencyResolution dependencyResolution = resolve(dependency);
                final boolean newResolution = dependencies.add(dependencyResolution);
                // Only newly added, resolved dependencies are descended into, so an unresolved
                // coordinate ends its branch.
                if (newResolution && dependencyResolution.isResolved()) {
                    toResolveTransitively.add(dependencyResolution);
                }
            } catch (Exception e) {
                LOGGER.trace("Dependency resolution of {} failed", dependency, e);
            }
        }
        for (MavenDependencyResolution dependsOn : toResolveTransitively) {
            // Scanned modules are expanded with no scope filter, while repository artifacts are
            // expanded with compile scope only.
            if (resolved.containsKey(dependsOn.getDependency())) {
                dependencies.addAll(allTransitiveDependenciesOf(dependsOn.getModule()));
            } else {
                dependencies.addAll(allTransitiveDependenciesOf(dependsOn.getModule(), "compile"));
            }
        }
        return dependencies;
    }

    List<InternalMavenModule> getImportedModules(InternalMavenModule module) {
        final Set<MavenDependencyResolution> allDeps = allTransitiveDependenciesOf(module);
        final ArrayList<InternalMavenModule> result = Lists.newArrayList();
        for (MavenDependencyResolution dep : allDeps) {
            // Keeps only dependencies whose coordinates match a module registered from the scanned
            // tree.
            final MavenDependencyResolution scannedModule = resolved.get(dep.getDependency());
            if (scannedModule != null) {
                result.add(scannedModule.getModule());
            }
        }
        return result;
    }

    private MavenDependencyResolution resolution(MavenDependency dependency) throws IOException {
        final Path pomFile = pomFileOf(dependency);
        if (pomFile != null) {
            InternalMavenModule module = readModule(pomFile);
            // The module may be null when the pom exists but cannot be parsed.
            return new MavenDependencyResolution(dependency, module);
        }
        return new MavenDependencyResolution(dependency);
    }

    /**
     * For group org.example, artifact lib and version 1.2 the first path tried is
     * <repository>/org/example/lib/1.2/lib-1.2.pom.
     */
    private Path pomFileOf(MavenDependency dependency) throws IOException {
        final Path groupDirectory = groupDirectoryOf(dependency);
        final Path artifactDirectory = groupDirectory.resolve(dependency.getArtifactId());
        if (dependency.getVersion() != null) {
            // 1st try, with the version of the dependency
            String simplePomName = dependency.getArtifactId() + "-" + dependency.getVersion() + ".pom";
            Path pom = artifactDirectory.resolve(dependency.getVersion()).resolve(simplePomName);
            if (pom.toFile().exists()) {
                return pom;
            }
        }
        if(unknownDependencyResolutionStrategy == UnknownDependencyResolution.MOST_RECENT_ONE) {
            if(groupDirectory.toFile().exists() && artifactDirectory.toFile().exists()) {
                List<String> candidates = new ArrayList<>();
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(artifactDirectory)) {
                    for (Path path : ds) {
                        // Hidden entries such as dot directories are excluded from the version
                        // candidates.
                        if(path.toFile().isDirectory() && !Files.isHidden(path)) {
                            candidates.add(path.getFileName().toString());
                        }
                    }
                }
                if(!candidates.isEmpty()) {
                    Collections.sort(candidates);
                    // a simple assumption that the latest version will be the largest lexicographically
                    Collections.reverse(candidates);
                    // Lexicographic order puts "1.9" above "1.10", so the 1.9 directory would be
                    // chosen; only this top candidate is tried, and if its pom is missing the
                    // result is null.
                    final String latestVersion = candidates.get(0);
                    final Path pom = artifactDirectory.resolve(latestVersion).resolve(dependency.getArtifactId() + "-" + latestVersion + ".pom");
                    if (pom.toFile().exists()) {
                        return pom;
                    }
                }
            }
        }
        return null;
    }

    private Path groupDirectoryOf(MavenDependency dependency) {
        // Each dot of the group id becomes a directory level, using the platform's separator.
        final String groupPath = dependency.getGroupId().replace(".", FileSystems.getDefault().getSeparator());
        return localRepositoryDirectory.resolve(groupPath);
    }


}

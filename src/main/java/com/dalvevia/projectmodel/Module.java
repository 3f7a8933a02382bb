/*
 * Describes one build module, with its identifiers, source and output directories, library
 * dependencies, imported module names and child modules forming a tree, and supplies a Gson setup
 * for storing such data as JSON. Paths are written relative to a working directory when they lie
 * beneath it and are read back by resolving against that directory. Guava immutable sets and lists
 * are read by first deserializing a plain list. Every collection is kept as passed in except
 * dependencies, which are copied so addDependencies can grow them.
 */
package com.dalvevia.projectmodel;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

public class Module {

    private final String projectId;
    private final String projectName;
    private final Set<Path> sourceDirectories;
    private final Set<Path> outputDirectories;
    private final Path moduleDirectory;
    /**
     * Always a private HashSet copy, so it stays mutable even when the caller passed an immutable
     * set.
     */
    private final Set<Library> dependencies;
    private final List<Module> children;
    private final String version;
    private final Set<String> importedModules;
    @Nullable
    private final String encoding;

    /**
     * Round-trips a Path through a JSON string, keeping paths under the working directory relative
     * so the stored form does not depend on where that directory sits.
     */
    public static class GsonPathAdapter extends TypeAdapter<Path> {
        private final Path workingDirectory;

        public GsonPathAdapter(Path workingDirectory) {
            super();
            // Stored absolute because write also makes its argument absolute, so the startsWith
            // and relativize checks compare values of the same form.
            this.workingDirectory = workingDirectory.toAbsolutePath();
        }

        @Override
        public void write(JsonWriter out, Path value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                Path absolutePath = value.toAbsolutePath();
                Path path;
                // Example: with working directory /w, the path /w/src/main is written as
                // "src/main", while /other/lib is written unchanged as an absolute string.
                if (absolutePath.startsWith(this.workingDirectory)) {
                    path = this.workingDirectory.relativize(absolutePath);
                } else {
                    path = absolutePath;
                }
                out.value(path.toString());
            }

        }

        @Override
        public Path read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Relative strings resolve under the working directory, and an absolute string stays
            // as it is because Path.resolve returns an absolute argument unchanged, so both forms
            // produced by write read back correctly.
            return this.workingDirectory.resolve(in.nextString());
        }

    }

    /**
     * Only reading is customised for the Guava collections; writing them uses Gson's default
     * handling, while Path uses the adapter both ways.
     */
    public static Gson getGson(Path workingDirectory) {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(Path.class, new GsonPathAdapter(workingDirectory))
                .registerTypeHierarchyAdapter(ImmutableSet.class,
                        (JsonDeserializer<ImmutableSet<?>>) (json, type, context) -> {
                            // Turns a requested ImmutableSet<T> into List<T> with the same type
                            // arguments so elements are deserialized with their real type; the
                            // declared type must be parameterized for the cast to succeed. copyOf
                            // then drops duplicates, keeps first-seen order and rejects null
                            // elements.
                            Type listType = ParameterizedTypeImpl.make(List.class,
                                    ((ParameterizedType) type).getActualTypeArguments(), null);
                            @SuppressWarnings("unchecked")
                            List<?> list = context.deserialize(json, listType);
                            return ImmutableSet.copyOf(list);
                        })
                .registerTypeHierarchyAdapter(ImmutableList.class,
                        (JsonDeserializer<ImmutableList<?>>) (json, type, context) -> {
                            // Same approach as for sets, except that copyOf keeps both order and
                            // duplicates.
                            Type listType = ParameterizedTypeImpl.make(List.class,
                                    ((ParameterizedType) type).getActualTypeArguments(), null);
                            @SuppressWarnings("unchecked")
                            List<?> list = context.deserialize(json, listType);
                            return ImmutableList.copyOf(list);
                        })
                .create();
    }

    /**
     * Collections other than dependencies are held by reference, so later changes made by the
     * caller show through the getters.
     */
    public Module(String projectId, String projectName, Set<Path> sourceDirectories, Set<Path> outputDirectories,
            Path moduleDirectory, Set<String> importedModules, Set<Library> dependencies, List<Module> children,
            @Nullable String version, @Nullable String encoding) {
        super();
        this.projectId = projectId;
        this.projectName = projectName;
        this.sourceDirectories = sourceDirectories;
        this.outputDirectories = outputDirectories;
        this.moduleDirectory = moduleDirectory;
        this.importedModules = importedModules;
        this.dependencies = new HashSet<>(dependencies);
        this.children = children;
        this.version = version;
        this.encoding = encoding;
    }

    /**
     * Starts with fresh, empty, mutable collections that callers can fill through the getters.
     */
    public Module(String projectId, String projectName, Path moduleDirectory, @Nullable String version,
            @Nullable String encoding) {
        this(projectId, projectName, new HashSet<Path>(), new HashSet<Path>(), moduleDirectory, new HashSet<>(),
                new HashSet<Library>(), new ArrayList<>(), version, encoding);
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    @Nullable
    public String getVersion() {
        return this.version;
    }

    @Nullable
    public String getEncoding() {
        return this.encoding;
    }

    public Set<Path> getSourceDirectories() {
        return sourceDirectories;
    }

    public List<Module> getChildren() {
        return children;
    }

    public Set<Path> getOutputDirectories() {
        return outputDirectories;
    }

    public Path getModuleDirectory() {
        return moduleDirectory;
    }

    public Set<String> getImportedModules() {
        return importedModules;
    }

    /**
     * Returns a read-only view rather than a snapshot, so dependencies added later are visible
     * through a view obtained earlier.
     */
    public Set<Library> getDependencies() {
        return Collections.unmodifiableSet(this.dependencies);
    }

    public void addDependencies(Collection<Library> libraries) {
        // Repeated libraries collapse because the backing set is a HashSet.
        this.dependencies.addAll(libraries);
    }

    @Override
    public String toString() {
        // Leaves out projectId, dependencies, children and encoding.
        return "Module [projectName=" + projectName + ", sourceDirectories=" + sourceDirectories + ", outputDirectories="
                + outputDirectories + ", moduleDirectory=" + moduleDirectory + ", version=" + version + ", importedModules="
                + importedModules + "]";
    }
}

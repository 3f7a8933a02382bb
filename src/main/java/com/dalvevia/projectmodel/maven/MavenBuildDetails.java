/*
 * Captures the build section of a parsed Maven model as plain fields so callers need not handle a
 * missing build element. When the model has no build section every path is null and every
 * collection is empty, which lets callers substitute their own defaults. Source and test source
 * directories are comma-separated lists split into sets; other values are kept as the raw,
 * uninterpolated strings of the pom.
 */
package com.dalvevia.projectmodel.maven;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.model.Resource;

class MavenBuildDetails {

    private final List<Resource> testResources;
    private final List<Resource> resources;
    private final ImmutableSet<String> sourceDirectories;
    private final String directory;
    private final String outputDirectory;
    private final String scriptSourceDirectory;
    private final ImmutableSet<String> testSourceDirectory;
    private final String testOutputDirectory;

    public MavenBuildDetails(Model model) {
        Build build = model.getBuild();
        if (build != null) {
            directory = build.getDirectory();
            // Trims each piece and drops empty ones, so "src, ,gen " becomes {"src", "gen"}; a set
            // also removes repeated entries.
            Splitter splitter = Splitter.on(',').trimResults().omitEmptyStrings();
            sourceDirectories = build.getSourceDirectory() == null ? ImmutableSet.<String>of() : ImmutableSet.copyOf(splitter.split(build.getSourceDirectory()));
            resources = build.getResources();
            outputDirectory = build.getOutputDirectory();
            scriptSourceDirectory = build.getScriptSourceDirectory();
            testSourceDirectory = build.getTestSourceDirectory() == null ? ImmutableSet.<String>of() : ImmutableSet.copyOf(splitter.split(build.getTestSourceDirectory()));
            testResources = build.getTestResources();
            testOutputDirectory = build.getTestOutputDirectory();
        } else {
            // Null paths, rather than default paths, signal an absent setting; InternalMavenModule
            // checks for null or empty before applying its defaults.
            directory = null;
            sourceDirectories = ImmutableSet.of();
            resources = ImmutableList.of();
            outputDirectory = null;
            scriptSourceDirectory = null;
            testSourceDirectory = ImmutableSet.of();
            testResources = ImmutableList.of();
            testOutputDirectory = null;
        }
    }

    public List<Resource> getTestResources() {
        return testResources;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public ImmutableSet<String> getSourceDirectories() {
        return sourceDirectories;
    }

    public String getDirectory() {
        return directory;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public String getScriptSourceDirectory() {
        return scriptSourceDirectory;
    }

    public ImmutableSet<String> getTestSourceDirectory() {
        return testSourceDirectory;
    }

    public String getTestOutputDirectory() {
        return testOutputDirectory;
    }

}

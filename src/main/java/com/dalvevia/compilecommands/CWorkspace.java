/*
 * Builds a workspace by walking a directory tree. Each path that passes the source predicate
 * becomes a compilation unit. Any other path not rejected by StandardFilePredicate becomes a
 * candidate for guessing language standards. After the units' includes are computed in parallel,
 * candidates under 100000 bytes are searched for the string form of each Standard. The standard
 * found in the most files, per language, becomes the workspace's C or C++ standard; otherwise the
 * language default stays. Builder calls must come in order: filter replaces the whole predicate,
 * so calling it after excludes drops those exclusions.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.Sets;
import com.dalvevia.compilecommands.AbstractCompileCommand.Language;
import com.dalvevia.compilecommands.AbstractCompileCommand.Standard;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CWorkspace {

    /**
     * Rejects only the four extensions listed, case-sensitively. Paths with no extension pass,
     * including the directories yielded by the walk.
     */
    public static class StandardFilePredicate implements Predicate<Path> {

        private final Set<String> excluded = Sets.newHashSet("ps", "png", "jpg", "exe");

        @Override
        public boolean test(Path t) {
            return !excluded.contains(FilenameUtils.getExtension(t.getFileName().toString()));
        }

    }

    public static class Builder {

        private final Logger LOGGER = LoggerFactory.getLogger(Builder.class);
        private Charset charset;
        /**
         * Defaults to accepting any path with a C or C++ extension.
         */
        private Predicate<Path> sourceFilePredicate = CExtensionBasedLanguageProvider.SINGLETON.toPredicate();
        private final Predicate<Path> stdFilePredicate = new StandardFilePredicate();

        /**
         * Replaces the predicate rather than combining with it, so earlier excludes are lost.
         */
        public Builder filter(Predicate<Path> cFilePredicate) {
            this.sourceFilePredicate = cFilePredicate;
            return this;
        }

        public Builder withCharset(Charset charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Each call narrows the current predicate further: a path must still pass it and must not
         * match the exclusion.
         */
        public Builder excludes(Predicate<Path> exclusionPredicate) {
            this.sourceFilePredicate = sourceFilePredicate.and(exclusionPredicate.negate());
            return this;
        }

        public CWorkspace build(Path directory) {
            List<ICCompilationUnit> resources = new ArrayList<>();
            final List<Path> potentialStandardDefinitionResources = new ArrayList<>();

            // The walk also yields the start directory and subdirectories. Each path lands in at
            // most one list, and the source test wins.
            try (Stream<Path> stream = Files.walk(directory)) {
                stream.forEach(path -> {
                    if (sourceFilePredicate.test(path)) {
                        resources.add(new CBasicCompilationUnit(path, charset));
                    } else if (stdFilePredicate.test(path)) {
                        potentialStandardDefinitionResources.add(path);
                    }
                });
            } catch (IOException e) {
                throw new RuntimeException("Unable to traverse directory", e);
            }

            // Runs in parallel, so getIncludes must tolerate concurrent calls on different units.
            // The returned includes are discarded.
            resources.parallelStream().forEach(r -> r.getIncludes());

            // A concurrent map, because the parallel stream below updates the counts from several
            // threads; merge adds 1 atomically.
            final ConcurrentHashMap<String, Integer> stdCount = new ConcurrentHashMap<>();
            potentialStandardDefinitionResources.parallelStream().forEach(p -> {
                // Files of 100000 bytes or more are skipped without being read.
                if (p.toFile().length() < 100000) {
                    try {
                        final String source = FileUtils.readFileToString(p.toFile(), charset);
                        for (Standard std : Standard.values()) {
                            // A plain substring test: a file adds at most 1 per standard, however
                            // many times the text appears in it.
                            if (source.contains(std.toString())) {
                                stdCount.merge(std.toString(), 1, Integer::sum);
                                LOGGER.debug("Detected std {} in {}", std, p);
                            }
                        }
                    } catch (IOException e) {
                        // do nothing

                    }
                }
            });

            // These defaults remain when no candidate file names a standard of that language.
            Standard cStd = Standard.getDefault(Language.C);
            Standard cppStd = Standard.getDefault(Language.CPP);
            int maxC = 0, maxCpp = 0;

            // Picks the highest count per language. Strict > keeps the first-seen entry on a tie,
            // and ConcurrentHashMap iteration order is unspecified. Example: C counts 3 and 5 give
            // the one with 5. Every non-C language goes to the C++ branch.
            for (Map.Entry<String, Integer> e : stdCount.entrySet()) {
                // Keys are Standard.toString values, so a key only counts if fromString maps it
                // back.
                final Optional<Standard> std = Standard.fromString(e.getKey());
                if (std.isPresent()) {
                    if (std.get().getLanguage().equals(Language.C)) {
                        if (e.getValue() > maxC) {
                            cStd = std.get();
                            maxC = e.getValue();
                        }
                    } else {
                        if (e.getValue() > maxCpp) {
                            cppStd = std.get();
                            maxCpp = e.getValue();
                        }
                    }
                }
            }

            // The directory is stored in absolute form; the units keep the paths the walk
            // produced.
            final CWorkspace ws = new CWorkspace(directory.toAbsolutePath(), resources);
            ws.setCppStd(cppStd);
            ws.setCStd(cStd);
            return ws;

        }
    }

    /**
     * Defaults used when the workspace is built directly through the constructor.
     */
    private Standard cStd = Standard.getDefault(Language.C);
    private Standard cppStd = Standard.getDefault(Language.CPP);
    private final Path directory;
    private final List<ICCompilationUnit> resources;

    public CWorkspace(Path directory, List<ICCompilationUnit> resources) {
        this.directory = directory;
        this.resources = resources;
    }

    public void setCppStd(Standard cppStd) {
        this.cppStd = cppStd;
    }

    public void setCStd(Standard cStd) {
        this.cStd = cStd;
    }

    public Standard getCppStd() {
        return cppStd;
    }

    public Standard getCStd() {
        return cStd;
    }

    public Path getDirectory() {
        return directory;
    }

    /**
     * Returns the list given to the constructor itself.
     */
    public List<ICCompilationUnit> getResources() {
        return resources;
    }

    @Override
    public String toString() {
        return directory + ": " + resources.size() + " resources [" + cStd + "," + cppStd + "]";
    }

}

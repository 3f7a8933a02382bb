/*
 * Generates compile commands for project headers that have none, using the settings of the source
 * files that include them. Each round reads its files on one pool and parses their #include lines
 * on a second pool. It resolves each include through the includer's compile command and merges the
 * includer's compiler, language, standard, macros and include paths into shared maps keyed by
 * header. After the round, each header's merged settings become a synthetic command stored in the
 * cache, and those headers are scanned next round so their own includes are covered. Resolved
 * includes outside the project root are only collected, never given commands.
 */
package com.dalvevia.compilecommands;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderCCGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(HeaderCCGenerator.class);

    /**
     * Reads each file fully as UTF-8 on its own pool and passes the text to the scanner; joining
     * the task from addToLoad guarantees the file was read and handed on.
     */
    private static final class FileLoader {
        private final ForkJoinPool executor;
        private final FileScanner scanner;

        public FileLoader(FileScanner scanner) {
            this.scanner = scanner;
            // newWorkStealingPool returns a ForkJoinPool, so the cast holds and awaitQuiescence is
            // available; parallelism is four times the processor count.
            this.executor = (ForkJoinPool)Executors.newWorkStealingPool(Runtime.getRuntime().availableProcessors() * 4);
        }

        public ForkJoinTask<Void> addToLoad(Path file) {
            return executor.submit(() -> {
                load(file);
                return null;
            });
        }

        /**
         * Blocks until the pool has no queued or running tasks, with no practical time limit.
         */
        public void awaitQuiescence() {
            executor.awaitQuiescence(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }

        /**
         * Stops accepting tasks and keeps waiting until every queued task has finished.
         */
        public void shutdown() throws InterruptedException {
            executor.shutdown();
            boolean terminated;
            do {
                terminated = executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            }
            while (!terminated);
        }

        private void load(Path file) throws Exception {
            // The initial text capacity is the byte size clamped to the range 16 to
            // Integer.MAX_VALUE; e.g. a 5-byte file gets capacity 16 and a 16-char buffer, while
            // the buffer of a large file is capped at IOUtils.DEFAULT_BUFFER_SIZE.
            int stringSize = (int)Math.min(Math.max(Files.size(file), 16), Integer.MAX_VALUE);
            int bufferSize = Math.min(stringSize, IOUtils.DEFAULT_BUFFER_SIZE);

            try (InputStream inStream = Files.newInputStream(file);
                 Reader in = new InputStreamReader(inStream, StandardCharsets.UTF_8);
                 Writer out = new StringBuilderWriter(stringSize)) {
                IOUtils.copyLarge(in, out, new char[bufferSize]);
                // The scan runs asynchronously on the scanner's pool, so this load task can finish
                // before the scan does.
                scanner.accept(file, out.toString());
            } catch (IOException e) {
                // Read failures become unchecked so they surface from join() on the task returned
                // by addToLoad.
                throw new IllegalStateException("Unable to read indexable resource content.", e);
            }
        }
    }

    /**
     * Parses each file's includes and folds the includer's compile settings into maps shared with
     * generateCompileCommands4Headers; the maps are mutated from several pool threads at once.
     */
    private static class FileScanner {
        private final Path projectRoot;
        private final CompileCommandsCache ccCache;
        private final ISystemIncludesCache systemIncludesCache;
        private final Set<Path> externalIncludes;
        private final Map<Path, Path> compilers;
        private final Map<Path, AbstractCompileCommand.Language> languages;
        private final Map<Path, Optional<AbstractCompileCommand.Standard>> standards;
        private final Map<Path, Map<String, String>> constants;
        private final Map<Path, List<CLIIncludePathExtractor.IncludePath>> includePaths;
        private final ForkJoinPool executor;
        private final List<ForkJoinTask<?>> futures;

        public FileScanner(Path projectRoot,
                           CompileCommandsCache ccCache, ISystemIncludesCache systemIncludesCache,
                           Set<Path> externalIncludes,
                           Map<Path, Path> compilers,
                           Map<Path, AbstractCompileCommand.Language> languages,
                           Map<Path, Optional<AbstractCompileCommand.Standard>> standards,
                           Map<Path, Map<String, String>> constants,
                           Map<Path, List<CLIIncludePathExtractor.IncludePath>> includePaths) {
            this.projectRoot = projectRoot;
            this.ccCache = ccCache;
            this.systemIncludesCache = systemIncludesCache;
            this.externalIncludes = externalIncludes;
            this.compilers = compilers;
            this.languages = languages;
            this.standards = standards;
            this.constants = constants;
            this.includePaths = includePaths;
            // Default parallelism equals the available processor count.
            this.executor = (ForkJoinPool)Executors.newWorkStealingPool();
            // Synchronized because accept is called from many loader threads at once; the outer
            // method joins and clears this list each round.
            this.futures = Collections.synchronizedList(new ArrayList<>());
        }

        public void accept(Path file, String content) {
            futures.add(executor.submit(() -> {
                scan(file, content);
            }));
        }

        public void awaitQuiescence() {
            executor.awaitQuiescence(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }

        public void shutdown() throws InterruptedException {
            executor.shutdown();
            boolean terminated;
            do {
                terminated = executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            }
            while (!terminated);
        }

        private void scan(Path filePath, String fileContent) {
            // Initial sources get their command from the cache, and headers get theirs from the
            // previous round; a missing one fails the task, which rethrows from join.
            Optional<AbstractCompileCommand> ccOpt = ccCache.getCompileCommand(filePath);
            if (!ccOpt.isPresent()) {
                throw new IllegalStateException("Missing compile command for file " + filePath);
            }
            AbstractCompileCommand cc = ccOpt.get();
            if (cc.getLanguage() == AbstractCompileCommand.Language.OTHER) {
                LOGGER.warn("Find file in language other than C or CPP: {}", filePath);
                return;
            }
            ImmutableList<String> includes = getIncludes(fileContent);

            for (String include: includes) {
                Set<Path> resolved;
                try {
                    // A resolution failure is treated like no match and is only logged as
                    // unresolved below.
                    resolved = cc.resolveInclude(include, systemIncludesCache);
                } catch (IllegalArgumentException e) {
                    // TODO do not silently ignore this
                    resolved = ImmutableSet.of();
                }
                if (resolved.isEmpty()) {
                    LOGGER.info("Failed to resolve #include {} from file {}", include, filePath);
                }
                for (Path resolvedInclude : resolved) {
                    // Path.startsWith compares whole name elements, so /proj2/a.h does not count
                    // as under /proj.
                    if (!resolvedInclude.startsWith(projectRoot)) {
                        externalIncludes.add(resolvedInclude);
                    } else if (!ccCache.getCompileCommand(resolvedInclude).isPresent()) {
                        Path compiler = cc.getCompiler();
                        AbstractCompileCommand.Language otherLanguage = cc.getLanguage();
                        Optional<AbstractCompileCommand.Standard> otherStandard = cc.getStandard();
                        Map<String, String> otherConstants = cc.getConstants();
                        CLIIncludePathExtractor.IncludePath otherIncludePath = cc.getIncludePath();

                        // Unlike the other maps, compilers is never cleared between rounds, so the
                        // first compiler recorded for a header is kept.
                        compilers.putIfAbsent(resolvedInclude, compiler);
                        // The first includer sets the language and OTHER is replaced; any C versus
                        // C++ disagreement yields C, e.g. included from C++ and then from C gives
                        // C.
                        languages.compute(resolvedInclude, (key, prev) -> {
                            if (prev == null) {
                                return otherLanguage;
                            }
                            if (prev == AbstractCompileCommand.Language.OTHER) {
                                return otherLanguage;
                            }
                            if (prev != otherLanguage && otherLanguage != AbstractCompileCommand.Language.OTHER) {
                                return AbstractCompileCommand.Language.C;
                            }
                            return prev;
                        });
                        // The standard survives only while all includers agree; e.g. C11 then C99
                        // gives empty, and an includer with no standard also sets empty, which
                        // then stays empty.
                        standards.compute(resolvedInclude, (key, prev) -> {
                            if (prev == null || prev.equals(otherStandard) || !otherStandard.isPresent()) {
                                return otherStandard;
                            }
                            return Optional.empty();
                        });
                        // Keeps the intersection of identical definitions, e.g. {A=1,B=2} merged
                        // with {A=1,B=3} leaves {A=1}, and a key the new includer lacks is
                        // dropped. The first map is copied, so the removals below never alter the
                        // map returned by getConstants.
                        constants.compute(resolvedInclude, (key, prev) -> {
                            if (prev == null) {
                                return new HashMap<>(otherConstants);
                            }

                            // Removing in place is fine because ConcurrentHashMap.compute runs
                            // this function atomically for the key.
                            Iterator<Map.Entry<String, String>> iterator = prev.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> cst = iterator.next();
                                if (!cst.getValue().equals(otherConstants.get(cst.getKey()))) {
                                    iterator.remove();
                                }
                            }
                            return prev;
                        });
                        // The list is synchronized because add runs after computeIfAbsent returns,
                        // outside its per-key atomicity, while other scans may add to the same
                        // header's list.
                        includePaths.computeIfAbsent(resolvedInclude, key -> Collections.synchronizedList(new ArrayList<>()))
                            .add(otherIncludePath);
                    }
                }
            }
        }
    }

    /**
     * Returns the raw #include arguments in first-seen order without repeats, keeping quotes or
     * angle brackets; e.g. '#include "a.h" // x' yields "a.h". A directive counts only when '#' is
     * the first non-blank character of a line and is directly followed by include, so '# include'
     * is not matched. Other lines are skipped, and comments are stepped over.
     */
    public static ImmutableList<String> getIncludes(String source)
    {
        int idx = 0;
        // Drops repeats while keeping first-seen order.
        Set<String> includes = new LinkedHashSet<>();
        char c;
        CharMatcher spaceMatcher = CharMatcher.anyOf(" \t");
        CharMatcher newlineMatcher = CharMatcher.anyOf("\r\n");

        loop:
        while (idx < source.length()) {
            // Only spaces and tabs are skipped here, not other whitespace.
            while (idx < source.length() && spaceMatcher.matches(source.charAt(idx))) {
                idx++;
            }

            if (idx < source.length() && '#' == source.charAt(idx)) {
                int start = idx + 1;
                int end = start + "include".length();
                if (end <= source.length() && "include".equals(source.substring(start, end))) {
                    // try to capture #include argument
                    idx = end;
                    // Collects the rest of the logical line, leaving out comments and line
                    // continuations.
                    StringBuilder includeArg = new StringBuilder();
                    preprocessorLoop:
                    while (idx < source.length()) {
                        switch (c = source.charAt(idx)) {
                            case '/':
                                idx++;
                                if (idx < source.length()) {
                                    switch (c = source.charAt(idx)) {
                                        case '*':
                                            // multi-line comment
                                            boolean closingFound = false;
                                            idx++;
                                            while (idx + 1 < source.length() && !closingFound) {
                                                closingFound = source.charAt(idx) == '*' && source.charAt(idx + 1) == '/';
                                                idx++;
                                            }
                                            break;
                                        case '/':
                                            // single-line comment
                                            do {
                                                idx++;
                                            } while (idx < source.length() && !newlineMatcher.matches(source.charAt(idx)));
                                            // Steps over the newline and any newline characters
                                            // after it, so blank lines are skipped too.
                                            do {
                                                idx++;
                                            } while (idx < source.length() && newlineMatcher.matches(source.charAt(idx)));

                                            // comment ends macro
                                            break preprocessorLoop;
                                        default:
                                            // A lone '/' and the character after it both stay in
                                            // the argument.
                                            includeArg.append('/').append(c);
                                    }
                                } else {
                                    // A '/' as the last character of the text is kept and ends the
                                    // directive.
                                    includeArg.append('/');
                                    break preprocessorLoop;
                                }
                                break;
                            case '\\':
                                // A backslash before LF or CRLF joins the next line with nothing
                                // between; the idx++ below steps past the '\n'. E.g. '#include \'
                                // followed by a line ' "a.h"' yields "a.h".
                                if (isNewline(source, idx + 1)) {
                                    // line continue
                                    if (source.charAt(idx + 1) == '\r') {
                                        idx++; // skip '\r'
                                    }
                                    assert source.charAt(idx + 1) == '\n';
                                    idx++; // skip '\n'
                                } else {
                                    includeArg.append('\\');
                                }
                                break;
                            case '\n':
                            case '\r':
                                // Consumes the whole run of CR and LF characters, so the outer
                                // loop restarts at the next non-empty line.
                                do {
                                    idx++;
                                } while (idx < source.length() && newlineMatcher.matches(source.charAt(idx)));
                                break preprocessorLoop;
                            default:
                                includeArg.append(c);
                        }
                        idx++;
                    }
                    // Only spaces and tabs are trimmed, so '  <x.h> ' becomes <x.h>, and a bare
                    // #include adds an empty string.
                    includes.add(spaceMatcher.trimFrom(includeArg));
                    continue;
                }
            }

            // skip to next line
            while (idx < source.length()) {
                switch (source.charAt(idx)) {
                    case '/':
                        idx++;
                        if (idx < source.length()) {
                            switch (source.charAt(idx)) {
                                case '*':
                                    // multi-line comment
                                    boolean closingFound = false;
                                    idx++;
                                    while (idx + 1 < source.length() && !closingFound) {
                                        closingFound = source.charAt(idx) == '*' && source.charAt(idx + 1) == '/';
                                        idx++;
                                    }
                                    break;
                                case '/':
                                    // single-line comment
                                    do {
                                        idx++;
                                    } while (idx < source.length() && !newlineMatcher.matches(source.charAt(idx)));
                                    do {
                                        idx++;
                                    } while (idx < source.length() && newlineMatcher.matches(source.charAt(idx)));
                                    // A line comment ends the line, so scanning restarts at the
                                    // next one.
                                    continue loop;
                                default:
                                    // The char after a lone '/' is examined next, so a newline ends the line.
                                    continue;
                            }
                        } else {
                            // A '/' as the last character ends the scan.
                            continue loop;
                        }
                        break;
                    case '\n':
                    case '\r':
                        do {
                            idx++;
                        } while (idx < source.length() && newlineMatcher.matches(source.charAt(idx)));
                        continue loop;
                }
                // Any other character is passed over.
                idx++;
            }
        }

        return ImmutableList.copyOf(includes);
    }

    /**
     * True when index holds LF or starts a CRLF pair; a lone CR gives false, and so does an index
     * at or past the end.
     */
    private static boolean isNewline(String source, int index) {
        return (index < source.length() && source.charAt(index) == '\n') ||
            (index + 1 < source.length() &&
                source.charAt(index) == '\r' && source.charAt(index + 1) == '\n');
    }

    private final CompileCommandsCache ccCache;
    private final ISystemIncludesCache systemIncludesCache;
    private final Path projectRoot;
    /**
     * Accumulates across calls and is written concurrently by scan tasks, hence synchronized.
     */
    private final Set<Path> externalIncludes;

    public HeaderCCGenerator(Path projectRoot, CompileCommandsCache ccCache, ISystemIncludesCache systemIncludesCache) {
        this.projectRoot = projectRoot;
        this.ccCache = ccCache;
        this.systemIncludesCache = systemIncludesCache;
        this.externalIncludes = Collections.synchronizedSet(new HashSet<>());
    }

    public HeaderCCGenerator(Path projectRoot) {
        // Builds a fresh compile-commands cache for the root and a SystemIncludesCache.
        this(projectRoot, new CompileCommandsCache(projectRoot), new SystemIncludesCache());
    }

    /**
     * Runs rounds until a round finds no new header: the initial sources are the first round, and
     * each header given a command is scanned in the next. Every initial source must already have a
     * command in the cache, or its scan fails at join. Both pools are created per call and shut
     * down before returning.
     */
    public void generateCompileCommands4Headers(Collection<Path> initialSources) {
        Map<Path, Map<String, String>> constants = new ConcurrentHashMap<>();
        Map<Path, List<CLIIncludePathExtractor.IncludePath>> includePaths = new ConcurrentHashMap<>();
        Map<Path, AbstractCompileCommand.Language> languages = new ConcurrentHashMap<>();
        Map<Path, Optional<AbstractCompileCommand.Standard>> standards = new ConcurrentHashMap<>();
        Map<Path, Path> compilers = new ConcurrentHashMap<>();

        FileScanner scanner = new FileScanner(projectRoot, ccCache, systemIncludesCache, externalIncludes, compilers, languages, standards, constants, includePaths);
        FileLoader loader = new FileLoader(scanner);
        List<Path> toScan = new ArrayList<>(initialSources);
        while (!toScan.isEmpty()) {
            // Per-round maps are cleared so a header's settings come only from includers scanned
            // this round; compilers is kept across rounds.
            languages.clear();
            standards.clear();
            constants.clear();
            includePaths.clear();
            List<ForkJoinTask<Void>> futures = toScan.stream().map(loader::addToLoad).collect(Collectors.toList());
            toScan.clear();
            // Loads are joined first: each finished load has already called accept, so every scan
            // of this round is in scanner.futures before that list is joined.
            futures.forEach(ForkJoinTask::join);
            scanner.futures.forEach(ForkJoinTask::join);
            // Cleared so the next round joins only its own scans.
            scanner.futures.clear();
            loader.awaitQuiescence();
            scanner.awaitQuiescence();

            // Each merge writes the same header into all four maps, so their key sets match;
            // compilers is left out because it keeps keys from earlier rounds.
            assert languages.keySet().equals(standards.keySet());
            assert languages.keySet().equals(constants.keySet());
            assert languages.keySet().equals(includePaths.keySet());
            Set<Path> filePaths = languages.keySet();
            for (Path file: filePaths) {
                // Holds because scan merges only headers lacking a command, and none is added to
                // the cache until this loop.
                assert !ccCache.getCompileCommand(file).isPresent();
                Path compiler = compilers.get(file);
                AbstractCompileCommand.Language language = languages.get(file);
                Optional<AbstractCompileCommand.Standard> standard = standards.get(file);
                Map<String, String> csts = constants.get(file);
                // A header included from several files gets the intersection of their include
                // paths.
                CLIIncludePathExtractor.IncludePath includePath = mergeIncludePaths(includePaths.get(file));

                SimpleCompileCommand cc = newCompileCommand(compiler, file, language, standard, csts, includePath);
                // Storing the command makes later scans skip this header, and queuing it scans the
                // header's own includes next round.
                ccCache.put(cc);
                toScan.add(file);
            }
        }

        try {
            // The loader shuts down first because its tasks submit scans to the scanner.
            loader.shutdown();
            scanner.shutdown();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public CompileCommandsCache getCcCache() {
        return ccCache;
    }

    public Set<Path> getExternalIncludes() {
        // Read-only view that still reflects later additions.
        return Collections.unmodifiableSet(externalIncludes);
    }

    /**
     * Keeps, in the first entry's order, only the paths present in every includer's quote list and
     * chevron list, and includes the current folder if any includer does; e.g. quotes [a,b,c] and
     * [c,a] give [a,c]. Lists built in scan are never empty, since an entry is created together
     * with its first add.
     */
    private static CLIIncludePathExtractor.IncludePath mergeIncludePaths(List<CLIIncludePathExtractor.IncludePath> includePaths) {
        Preconditions.checkArgument(!includePaths.isEmpty());
        if (includePaths.size() == 1) {
            return includePaths.get(0);
        }

        Iterator<CLIIncludePathExtractor.IncludePath> includePathsIt = includePaths.iterator();
        CLIIncludePathExtractor.IncludePath first = includePathsIt.next();
        ArrayList<Path> quotesIncludePath = new ArrayList<>(first.getQuotesIncludePath());
        ArrayList<Path> chevronsIncludePath = new ArrayList<>(first.getChevronsIncludePath());
        boolean includeCurrentFolder = first.includeCurrentFolder();

        while (includePathsIt.hasNext()) {
            CLIIncludePathExtractor.IncludePath next = includePathsIt.next();
            quotesIncludePath.removeIf(path -> !next.getQuotesIncludePath().contains(path));
            chevronsIncludePath.removeIf(path -> !next.getChevronsIncludePath().contains(path));
            includeCurrentFolder = includeCurrentFolder || next.includeCurrentFolder();
        }

        return new CLIIncludePathExtractor.IncludePath(ImmutableList.copyOf(quotesIncludePath),
            ImmutableList.copyOf(chevronsIncludePath), includeCurrentFolder);
    }

    /**
     * Arguments come in a fixed order: -c, then -x c or c++ (any language but C gives c++), -std
     * when known, one -Dkey=value per constant, -iquote for quote-only paths, -I for each chevron
     * path, and the file last. The working directory is the file's parent. E.g. quotes [/p/inc,
     * /p/src], chevrons [/p/inc] and file /p/src/x.h give no -iquote and -I/p/inc.
     */
    public static SimpleCompileCommand newCompileCommand(Path compiler, Path file,
                                                         AbstractCompileCommand.Language language,
                                                         Optional<AbstractCompileCommand.Standard> standard,
                                                         Map<String, String> constants,
                                                         CLIIncludePathExtractor.IncludePath includePath) {
        ImmutableList.Builder<AbstractCompileCommand.Argument> arguments = ImmutableList.builder();
        arguments.add(AbstractCompileCommand.Argument.of("-c"));
        arguments.add(AbstractCompileCommand.Argument.of("-x"));
        arguments.add(AbstractCompileCommand.Argument.of(language == AbstractCompileCommand.Language.C ? "c" : "c++"));
        if (standard.isPresent()) {
            arguments.add(AbstractCompileCommand.Argument.of("-std=" + standard.get().toString()));
        }
        for (Map.Entry<String, String> entry: constants.entrySet()) {
            arguments.add(AbstractCompileCommand.Argument.of("-D" + entry.getKey() + "=" + entry.getValue()));
        }
        // Quote-only paths are the quote paths not also in the chevron list. A chevron path
        // missing from the quote list still gets -I, which GCC also applies to quoted includes, so
        // it only triggers a warning.
        LinkedHashSet<Path> quotesOnly = new LinkedHashSet<>(includePath.getQuotesIncludePath());
        if (!includePath.getChevronsIncludePath().stream().allMatch(quotesOnly::contains)) {
            LOGGER.warn("Include path only for #include < file> syntax is not supported");
        }
        quotesOnly.removeAll(includePath.getChevronsIncludePath());
        // The file's own directory is dropped because GCC and Clang already search the including
        // file's directory first for quoted includes.
        quotesOnly.remove(file.getParent());
        for (Path quotesOnlyPath: quotesOnly) {
            arguments.add(AbstractCompileCommand.Argument.of("-iquote"))
                    .add(AbstractCompileCommand.Argument.of(quotesOnlyPath.toString()));
        }
        for (Path path: includePath.getChevronsIncludePath()) {
            arguments.add(AbstractCompileCommand.Argument.of("-I" + path.toString()));
        }
        arguments.add(AbstractCompileCommand.Argument.of(file.toString()));
        return new SimpleCompileCommand(file.getParent(), file, compiler, arguments.build());
    }
}

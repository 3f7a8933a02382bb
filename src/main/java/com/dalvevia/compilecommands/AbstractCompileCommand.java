/*
 * Derives facts about one compiler invocation from the compiler, file, working directory and
 * argument list that a subclass supplies: the language, the C or C++ standard, the -D macros, and
 * the include files that would be found. Argument splits each raw option into a name and an
 * attached value by prefix-matching a table of options that take values. Language and standard
 * come from one synchronized scan over the arguments. That scan, the macro map and the include
 * path are each computed on the first call and cached in the instance's fields. resolveInclude
 * combines the cached include path with system include folders and returns the first existing
 * file.
 */
package com.dalvevia.compilecommands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.dalvevia.compilecommands.CLIIncludePathExtractor.IncludePath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.io.FilenameUtils;

@ThreadSafe
public abstract class AbstractCompileCommand {
    
    public enum Language {
        C, CPP, OTHER
    }
    
    /**
     * Each constant carries the spelling used after -std= and returned by toString, so a value
     * prints as a compiler flag.
     */
    public enum Standard {
        C90("c90"),
        ISO199409("iso9899:199409"),
        C99("c99"),
        C11("c11"),
        C17("c17"),
        C2X("c2x"),
        GNU90("gnu90"),
        GNU99("gnu99"),
        GNU11("gnu11"),
        GNU17("gnu17"),
        GNU2X("gnu2x"),
        CPP98("c++98"),
        GNUPP98("gnu++98"),
        CPP11("c++11"),
        GNUPP11("gnu++11"),
        CPP14("c++14"),
        GNUPP14("gnu++14"),
        CPP17("c++17"),
        GNUPP17("gnu++17"),
        CPP20("c++20"),
        GNUPP20("gnu++20");
        private final String toString;
        
        private Standard(String toString) {
            this.toString = toString;
        }
        
        public String toString() {
            return toString;
        }
        /**
         * Any language other than C, including OTHER, gets GNUPP14, so callers pass OTHER at their
         * own risk.
         */
        public static Standard getDefault(Language language) {
            return language == Language.C ? GNU17 : GNUPP14;
        }
        /**
         * Every constant appears in one of the two groups, so the default branch is reached only
         * if a constant is added without being placed here.
         */
        public Language getLanguage() {
            switch (this) {
            case C11:
            case C17:
            case C2X:
            case C90:
            case C99:
            case GNU11:
            case GNU17:
            case GNU2X:
            case GNU90:
            case GNU99:
            case ISO199409:
                return Language.C;
            case CPP11:
            case CPP14:
            case CPP17:
            case CPP20:
            case CPP98:
            case GNUPP11:
            case GNUPP14:
            case GNUPP17:
            case GNUPP20:
            case GNUPP98:
                return Language.CPP;
            default:
                throw new IllegalStateException(name());
            }
        }
        /**
         * Maps each accepted spelling, aliases included, to one constant, e.g. "c89", "c90" and
         * "iso9899:1990" all give C90. Matching is exact and case-sensitive, and unknown text
         * gives empty. A null string throws NullPointerException, as any switch on a null String
         * does.
         */
        public static Optional<Standard> fromString(String std) {
            switch (std) {
            case "c90":
            case "c89":
            case "iso9899:1990":
                return Optional.of(C90);
            case "iso9899:199409":
                return Optional.of(ISO199409);
            case "c99":
            case "c9x":
            case "iso9899:1999":
            case "iso9899:199x":
                return Optional.of(C99);
            case "c11":
            case "c1x":
            case "iso9899:2011":
                return Optional.of(C11);
            case "c17":
            case "c18":
            case "iso9899:2017":
            case "iso9899:2018":
                return Optional.of(C17);
            case "c2x":
                return Optional.of(C2X);
            case "gnu90":
            case "gnu89":
                return Optional.of(GNU90);
            case "gnu99":
            case "gnu9x":
                return Optional.of(GNU99);
            case "gnu11":
            case "gnu1x":
                return Optional.of(GNU11);
            case "gnu17":
            case "gnu18":
                return Optional.of(GNU17);
            case "gnu2x":
                return Optional.of(GNU2X);
            case "c++98":
            case "c++03":
                return Optional.of(CPP98);
            case "gnu++98":
            case "gnu++03":
                return Optional.of(GNUPP98);
            case "c++11":
            case "c++0x":
                return Optional.of(CPP11);
            case "gnu++11":
            case "gnu++0x":
                return Optional.of(GNUPP11);
            case "c++14":
            case "c++1y":
                return Optional.of(CPP14);
            case "gnu++14":
            case "gnu++1y":
                return Optional.of(GNUPP14);
            case "c++17":
            case "c++1z":
                return Optional.of(CPP17);
            case "gnu++17":
            case "gnu++1z":
                return Optional.of(GNUPP17);
            case "c++20":
            case "c++2a":
                return Optional.of(CPP20);
            case "gnu++20":
            case "gnu++2a":
                return Optional.of(GNUPP20);
            default:
                return Optional.empty();
            }
        }
    }
    
    public static class Argument {
        /**
         * Sorted by length, longest first, so the prefix search in getOptionName tries longer
         * names before their own prefixes: "-stdlib=libc++" matches "-stdlib" rather than "-std",
         * and "-isystem-after" is tried before "-isystem".
         */
        public static final ImmutableList<String> OPTIONS_WITH_ARG = Ordering
                        .natural().reverse()
                        .onResultOf(String::length)
                        .immutableSortedCopy(Arrays.asList("-a", "-A",
                                        "-A-", "-ansi", "--analyzer-output", "-B",
                                        "-client_name",
                                        "-compatibility_version",
                                        "-current_version", "-cxx-isystem",
                                        "-D", "-d", "-dsym-dir",
                                        "-dylinker_install_name", "-e", "-F",
                                        "-ffixed-line-length-",
                                        "-ffree-line-length-",
                                        "-fno-builtin-",
                                        "-fproc-stat-report",
                                        "-ftemplate-depth-",
                                        "-fxray-instruction-threshold", "-G",
                                        "-headerpad_max_install_names", "-I",
                                        "-idirafter", "-iframework",
                                        "-iframeworkwithsysroot", "--imacros",
                                        "-imacros", "--include", "-include",
                                        "-iprefix", "-iquote", "-isysroot",
                                        "-isystem-after", "-isystem",
                                        "-ivfsoverlay",
                                        "-iwithprefixbefore", "-iwithprefix",
                                        "-iwithsysroot", "-J", "-l", "-L",
                                        "-mconsole",
                                        "-mdefault-build-attributes",
                                        "-mdll", "-mdynamic-no-pic", "-MF",
                                        "-MJ",
                                        "-mno-default-build-attributes",
                                        "-MQ", "-MT", "-mthreads",
                                        "-municode", "-mwindows", "-O",
                                        "-Ofast", "-o", "-pagezero_size", "-R",
                                        "-seg1addr", "-segs_read_",
                                        "-std", "-stdlib", "-stdlib++-isystem", "-sub_library",
                                        "-sub_umbrella", "-Tbss", "-Tdata",
                                        "-T", "-Ttext", "-u", "-U",
                                        "-undefined", "--warn-", "-weak-l",
                                        "-Wno-nonportable-cfstrings",
                                        "-Wnonportable-cfstrings",
                                        "-working-directory", "-W",
                                        "-Xarch_", "-x", "-y", "-Z"));
        
        /**
         * Performs no validation; the text is kept exactly as given and is the sole basis of
         * equality and hashing.
         */
        public static Argument of(String argument) {
            return new Argument(argument);
        }
        
        private final String argument;
        /**
         * optName and optArg stay null until first asked for, then hold the parsed result for all
         * later calls.
         */
        private String optName;
        private String optArg;
        
        private Argument(String argument) {
            this.argument = argument;
        }
        
        /**
         * Appends the raw text with no quoting, which is how toDTO joins arguments.
         */
        public void toString(StringBuilder builder) {
            builder.append(argument);
        }
        
        /**
         * Looks only at the first character, so an empty argument throws
         * StringIndexOutOfBoundsException.
         */
        public boolean isOption() {
            return argument.charAt(0) == '-';
        }
        /**
         * Returns the first table entry that prefixes the argument, e.g. "-I/usr/include" gives
         * "-I" and "-DFOO=1" gives "-D". When no entry matches, the whole argument is the name,
         * e.g. "-Wall"… actually "-W" matches first, while "main.c" or "-c" stay whole.
         */
        public String getOptionName() {
            if (this.optName != null) {
                return this.optName;
            } else {
                for (String optName: OPTIONS_WITH_ARG) {
                    if (argument.startsWith(optName)) {
                        return this.optName = optName;
                    }
                }
                return this.optName = argument;
            }
        }
        /**
         * The value is whatever follows the name, minus one '=' directly after it: "-std=c11"
         * gives "c11", "-Ifoo" gives "foo", and a bare "-o" gives "", meaning the value is the
         * next argument.
         */
        public String getOptionArgument() {
            if (optArg != null) {
                return optArg;
            } else {
                int optLength = getOptionName().length();
                if (argument.length() > optLength
                                && argument.charAt(optLength) == '=') {
                    return optArg = argument.substring(optLength + 1);
                } else {
                    return optArg = argument.substring(optLength);
                }
            }
        }
        /**
         * False both for a bare option and for "-std=", since both leave an empty value; callers
         * then read the following argument.
         */
        public boolean hasOptionArgument() {
            return !getOptionArgument().isEmpty();
        }
        @Override
        public String toString() {
            return argument;
        }
        @Override
        public int hashCode() {
            return Objects.hash(argument);
        }
        /**
         * Compares only the raw text, so two arguments are equal exactly when their strings are.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof Argument))
                return false;
            Argument other = (Argument) obj;
            return Objects.equals(argument, other.argument);
        }
    }
    
    /**
     * Both sets feed the extension fallback in initStandardAndLanguage, where C++ extensions are
     * checked before C ones.
     */
    public static final Collection<String> CPP_EXTENSIONS = CExtensionBasedLanguageProvider.SINGLETON
                    .getCppExtensions();
    public static final Collection<String> C_EXTENSIONS = CExtensionBasedLanguageProvider.SINGLETON
                    .getCExtensions();
    /**
     * Each of these stays null until first computed. For standard, null means not yet scanned,
     * while Optional.empty() is a computed answer meaning no standard.
     */
    private Language language;
    private IncludePath includePath;
    private Optional<Standard> standard;
    private ImmutableMap<String, String> constants;
    
    public abstract Path getDirectory();
    public abstract Path getFile();
    public abstract Path getCompiler();
    /**
     * toDTO writes the compiler first and then these, so the list holds only what follows the
     * compiler. Each scan fetches the list again.
     */
    public abstract ImmutableList<Argument> getArguments();
    
    /**
     * Synchronized like initStandardAndLanguage, so no value set mid-scan is read. It always
     * leaves both language and standard non-null.
     */
    public synchronized Language getLanguage() {
        Language lang = this.language;
        if (lang != null) {
            return lang;
        } else {
            initStandardAndLanguage();
            return this.language;
        }
    }
    
    /**
     * Returns empty only when the language is OTHER and either -ansi appeared or no -std did.
     */
    public synchronized Optional<Standard> getStandard() {
        Optional<Standard> std = this.standard;
        if (std != null) {
            return std;
        } else {
            initStandardAndLanguage();
            return this.standard;
        }
    }
    
    /**
     * Walks the arguments once, left to right, so a later -std or -x replaces an earlier one. The
     * index is advanced inside the loop so that a value given as a separate argument ("-std c99")
     * is consumed and not scanned again as an option. "-x none" ends the scan, so any -std or -x
     * after it is ignored.
     */
    private synchronized void initStandardAndLanguage() {
        ImmutableList<Argument> arguments = getArguments();
        int nbArgs = arguments.size();
        boolean ansi = false;
        for (int i = 0; i < nbArgs; ) {
            Argument arg = arguments.get(i++);
            if (!arg.isOption())
                continue;
            
            String optName = arg.getOptionName();
            // Because "-std" is in the option table, both "-std=c99" and "-std c99" reach this
            // branch, while "-stdlib=..." does not.
            if ("-std".equals(optName)) {
                String optArg;
                if (arg.hasOptionArgument()) {
                    optArg = arg.getOptionArgument();
                } else {
                    if (i < arguments.size()) {
                        // Takes the next argument as the value whatever it looks like, e.g. for
                        // ["-std", "c++17"] it reads "c++17" and skips it.
                        optArg = arguments.get(i++).toString();
                    } else {
                        throw new IllegalStateException("Missing argument to -std option");
                    }
                }
                // An unknown spelling fails the whole scan instead of being skipped, e.g.
                // "-std=c++23" is not in fromString and throws here.
                Optional<Standard> stdOpt = Standard.fromString(optArg);
                if (stdOpt.isPresent()) {
                    this.standard = stdOpt;
                } else {
                    throw new IllegalStateException("Unrecognized -std argument " + optArg);
                }
                continue;
            } else if ("-ansi".equals(optName)) {
                // Clearing the standard lets -ansi override an earlier -std; the ansi flag also
                // makes it override a later one, in the block after the loop.
                this.standard = null;
                ansi = true;
                continue;
            } else if ("-x".equals(optName)) {
                String optArg;
                if (arg.hasOptionArgument()) {
                    optArg = arg.getOptionArgument();
                } else {
                    if (i < arguments.size()) {
                        optArg = arguments.get(i++).toString();
                    } else {
                        throw new IllegalStateException("Missing argument to -x option");
                    }
                }
                // These -x values name C or C++ sources, headers and preprocessed output. Any
                // other non-empty value, such as "assembler", makes the language OTHER, and an
                // empty value leaves it unchanged.
                if (Arrays.asList("c", "c-header", "c-cpp-output")
                                .contains(optArg)) {
                    this.language = Language.C;
                } else if (Arrays.asList("c++", "c++-header", "c++-cpp-output")
                                .contains(optArg)) {
                    this.language = Language.CPP;
                } else if ("none".equals(optArg)) {
                    break;
                } else if (!optArg.isEmpty()) {
                    this.language = Language.OTHER;
                }
                continue;
            }
        }
        // Reached only when no -x set the language. The file's extension wins over -std, so
        // "foo.c" compiled with -std=c++17 is C. Only files with an unknown extension take the
        // language of the standard.
        if (this.language == null) {
            String fileName = getFile().getFileName().toString();
            String extension = FilenameUtils.getExtension(fileName);
            if (CPP_EXTENSIONS.contains(extension)) {
                this.language = Language.CPP;
            } else if (C_EXTENSIONS.contains(extension)) {
                this.language = Language.C;
            } else if (this.standard != null) {
                // A standard that is non-null here was always set with a present Optional, since
                // fromString results are stored only when present.
                assert this.standard.isPresent();
                this.language = this.standard.get().getLanguage();
            } else {
                this.language = Language.OTHER;
            }
        }
        // -ansi picks the oldest standard of the final language, whichever way -std was ordered:
        // "-std=c11 -ansi" and "-ansi -std=c11" on foo.c both give C90.
        if (ansi) {
            switch (language) {
            case C:
                this.standard = Optional.of(Standard.C90);
                break;
            case CPP:
                this.standard = Optional.of(Standard.CPP98);
                break;
            case OTHER:
                this.standard = Optional.empty();
                break;
            default:
                throw new IllegalStateException(language.name());
            }
        } else if (standard == null) {
            if (language != Language.OTHER) {
                this.standard = Optional.of(Standard.getDefault(language));
            } else {
                this.standard = Optional.empty();
            }
        }
    }
    
    /**
     * Collects every -D macro into an immutable map, computed once and cached. A repeated name
     * keeps its last value because later puts replace earlier ones.
     */
    public synchronized Map<String, String> getConstants() {
        if (this.constants != null) {
            return this.constants;
        }
        Map<String, String> constants = new HashMap<>();
        ImmutableList<Argument> arguments = getArguments();
        int nbArgs = arguments.size();
        for (int i = 0; i < nbArgs; i++) {
            Argument arg = arguments.get(i);
            if (!arg.isOption()) {
                continue;
            }
            String optName = arg.getOptionName();
            if ("-D".equals(optName)
                            || "--define-macro".equals(optName)) {
                String optArg;
                if (arg.hasOptionArgument()) {
                    optArg = arg.getOptionArgument();
                } else {
                    // Peeks at the next argument without skipping it, so the loop still visits
                    // that value afterwards as an ordinary argument.
                    if (i + 1 < nbArgs) {
                        optArg = arguments.get(i + 1).toString();
                    } else {
                        throw new IllegalStateException("Missing argument to -D");
                    }
                }
                
                // Splits at the first '=' only when it is past index 0: "FOO=bar" gives FOO→"bar",
                // "FOO=" gives FOO→"", "A=b=c" gives A→"b=c". "FOO" gives FOO→"1", the value the
                // preprocessor gives a bare -D. "=x" is kept whole as the name, with value "1".
                int eq = optArg.indexOf('=');
                String macroName;
                String macroValue;
                if (eq > 0) {
                    macroName = optArg.substring(0, eq);
                    macroValue = optArg.substring(eq + 1);
                } else {
                    macroName = optArg;
                    macroValue = "1";
                }
                constants.put(macroName, macroValue);
            }
        }
        this.constants = ImmutableMap.copyOf(constants);
        return this.constants;
    }
    
    /**
     * Joins the compiler and the arguments with single spaces and no quoting, so an argument that
     * contains a space cannot be told apart in the command string. The fourth constructor argument
     * is always an empty list.
     */
    public CompileCommandDTO toDTO() {
        StringBuilder command = new StringBuilder();
        command.append(getCompiler().toString());
        ImmutableList<Argument> arguments = getArguments();
        for (Argument argument: arguments) {
            command.append(' ');
            argument.toString(command);
        }
        return new CompileCommandDTO(getDirectory().toString(),
                        command.toString(), getFile().toString(),
                        ImmutableList.of());
    }
    
    /**
     * Builds a new DTO on every call.
     */
    @Override
    public String toString() {
        return toDTO().toString();
    }
    
    /**
     * Searches only the command's own include path, plus the source file's folder for the quoted
     * form, with no system folders.
     */
    public Set<Path> resolveInclude(String includeArgument) {
        return resolveInclude(includeArgument, ImmutableSet.of());
    }
    
    /**
     * Asks the cache for the folders of this command's language and compiler, which runs the
     * argument scan if it has not run yet.
     */
    public Set<Path> resolveInclude(String includeArgument,
                    ISystemIncludesCache sysIncCache) {
        ImmutableSet<Path> systemIncludes = sysIncCache
                        .getSystemIncludes(getLanguage(), getCompiler());
        return resolveInclude(includeArgument, systemIncludes);
    }
    
    /**
     * The argument must be a quoted or angle-bracketed name with at least one character inside,
     * e.g. "\"a.h\"" or "<stdio.h>". Anything else, mismatched delimiters included, throws
     * IllegalArgumentException.
     */
    private Set<Path> resolveInclude(String includeArgument,
                    ImmutableSet<Path> systemIncludes) {
        Preconditions.checkArgument(includeArgument.length() > 2);
        char first = includeArgument.charAt(0);
        Preconditions.checkArgument(first == '"' || first == '<');
        char last = includeArgument.charAt(includeArgument.length() - 1);
        Preconditions.checkArgument(
                        (first == '"' && last == '"') || (first == '<' && last == '>'));
        Path filePath = Paths
                        .get(includeArgument.substring(1, includeArgument.length() - 1));
        IncludePath incPath = getIncludePath();
        Collection<Path> includeFolders;
        // The quoted form searches the source file's own folder first, if the include path allows
        // it, then the quote path, then system folders. The angle form uses the angle path and
        // then system folders. LinkedHashSet keeps this order and drops a folder listed twice.
        if (first == '"') {
            ImmutableList<Path> quotesIncludePath = incPath
                            .getQuotesIncludePath();
            if (incPath.includeCurrentFolder()) {
                includeFolders = new LinkedHashSet<>(
                                1 + quotesIncludePath.size() + systemIncludes.size());
                includeFolders.add(getFile().getParent());
                includeFolders.addAll(quotesIncludePath);
                includeFolders.addAll(systemIncludes);
            } else {
                includeFolders = new LinkedHashSet<>(
                                quotesIncludePath.size() + systemIncludes.size());
                includeFolders.addAll(quotesIncludePath);
                includeFolders.addAll(systemIncludes);
            }
        } else {
            ImmutableList<Path> chevronsIncludePath = incPath
                            .getChevronsIncludePath();
            includeFolders = new LinkedHashSet<>(
                            chevronsIncludePath.size() + systemIncludes.size());
            includeFolders.addAll(chevronsIncludePath);
            includeFolders.addAll(systemIncludes);
        }
        // The first folder that holds a regular file wins, so the result has at most one path. For
        // example, "<sys/types.h>" with angle path [/a] and system [/usr/include] checks
        // /a/sys/types.h, then /usr/include/sys/types.h. The result is empty when neither exists.
        for (Path includeFolder: includeFolders) {
            Path resolved = includeFolder.resolve(filePath).normalize();
            if (Files.isRegularFile(resolved)) {
                return ImmutableSet.of(resolved);
            }
        }
        return ImmutableSet.of();
    }
    
    /**
     * Extracted once with ClangIncludePathExtractor and cached; synchronization keeps concurrent
     * callers from extracting it twice.
     */
    public synchronized IncludePath getIncludePath() {
        if (includePath == null) {
            return this.includePath = new ClangIncludePathExtractor()
                            .extractIncludePath(this);
        } else {
            return includePath;
        }
    }
}

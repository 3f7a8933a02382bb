/*
 * Adapts a parsed DTO to AbstractCompileCommand, working out directory, file, compiler and
 * arguments on first use and caching them. The directory resolves against the folder of the
 * compile_commands.json file, and the file against that directory. The first token of the command,
 * split on whitespace, or else the first element of the arguments list, is the compiler. A
 * relative compiler resolves against a system property or /usr/bin, and the remaining tokens
 * become Arguments. The static loaders build one instance per DTO, logging and skipping entries
 * that fail to translate.
 */
package com.dalvevia.compilecommands;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompileCommandFromDTO extends AbstractCompileCommand {

    /**
     * System property key; when set and non-empty it must name an absolute directory.
     */
    public static final String C_COMPILERS_DIRECTORY = "dalvevia.c.compilers.directory";
    private static final Logger LOGGER = LoggerFactory.getLogger(CompileCommandFromDTO.class);

    /**
     * Only the constructor's checks run here, so failures in the lazy getters surface later, to
     * whoever calls them.
     */
    public static List<CompileCommandFromDTO> loadToList(Path compileCommands) {

        List<CompileCommandDTO> ccList = CompileCommandDTO.loadToList(compileCommands);
        List<CompileCommandFromDTO> result = new ArrayList<>(ccList.size());

        for (CompileCommandDTO ccDTO : ccList) {
            try {
                result.add(new CompileCommandFromDTO(ccDTO, compileCommands));
            } catch (RuntimeException e) {
                LOGGER.warn("Failed to translate a compile command in " + compileCommands + ": " + ccDTO);
            }
        }

        return result;
    }

    /**
     * getFile runs inside the try, so an entry whose file cannot be resolved, such as one with no
     * "file" field, is logged and skipped.
     */
    public static ImmutableMap<Path, CompileCommandFromDTO> loadToMap(Path compileCommands) {

        LinkedHashMap<Path, CompileCommandFromDTO> builder = new LinkedHashMap<>();

        for (CompileCommandDTO ccDTO : CompileCommandDTO.loadToList(compileCommands)) {
            try {
                CompileCommandFromDTO cc = new CompileCommandFromDTO(ccDTO, compileCommands);
                // The later command replaces the earlier one for the same file.
                CompileCommandFromDTO previous = builder.put(cc.getFile(), cc);
                if (previous != null) {
                    if (cc.equals(previous)) {
                        LOGGER.debug("Compile commands file {} contains several identical commands for file {}.", compileCommands, cc.getFile());
                    } else {
                        LOGGER.warn("Compile commands file {} contains several different commands for file {}", compileCommands, cc.getFile());
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Failed to translate a compile command in " + compileCommands + ": " + ccDTO);
            }

        }

        // The LinkedHashMap keeps each file at the position of its first occurrence, while holding
        // its last command.
        return ImmutableMap.copyOf(builder);
    }

    private final CompileCommandDTO src;
    private final Path srcPath;
    /**
     * Null until the matching getter first runs, then cached.
     */
    private Path directory, file, compiler;
    private ImmutableList<Argument> arguments;

    /**
     * Creates a compile command backed by a DTO.
     * 
     * @param src     the CompileCommand creation DTO object
     * @param srcPath the absolute path to the compile_commands.json file from which src came.
     */
    public CompileCommandFromDTO(CompileCommandDTO src, Path srcPath) {
        this.src = src;
        this.srcPath = srcPath;

        // An absolute srcPath makes the resolved directory absolute. At least one of command or
        // arguments must be present for initArgs.
        Preconditions.checkArgument(srcPath.isAbsolute());
        Preconditions.checkArgument(src.command != null || src.arguments != null);
    }

    @Override
    public Path getDirectory() {
        Path dir = directory;
        if (dir != null) {
            return dir;
        }
        // Example: srcPath "/proj/build/compile_commands.json" with directory "../src" gives
        // "/proj/src". An absolute directory such as "/work" is kept as it is.
        return directory = srcPath.resolveSibling(src.directory).normalize();
    }

    @Override
    public Path getFile() {
        Path file = this.file;
        if (file != null) {
            return file;
        }
        // An absolute file is normalized and cached without consulting the directory.
        file = Paths.get(src.file);
        if (file.isAbsolute()) {
            return this.file = file.normalize();
        }
        this.file = file = getDirectory().resolve(file).normalize();

        if (!file.isAbsolute()) {
            LOGGER.warn("Invalid compile_commands file " + srcPath + ": paths are relative");
        }

        return file;
    }

    @Override
    public ImmutableList<Argument> getArguments() {
        // Both getters call initArgs, which fills arguments and compiler together.
        if (arguments == null) {
            initArgs();
        }
        return arguments;
    }

    @Override
    public Path getCompiler() {
        if (compiler == null) {
            initArgs();
        }
        return compiler;
    }

    /**
     * Fills compiler and arguments in one pass from the command string or the arguments list.
     */
    private synchronized void initArgs() {
        Iterator<String> split;
        if (src.command != null) {
            // Splitting ignores shell quoting, and repeated spaces give no empty tokens: "gcc -c
            // a.c" gives gcc, -c, a.c.
            split = Splitter.on(CharMatcher.breakingWhitespace()).omitEmptyStrings().split(src.command).iterator();
        } else {
            split = src.arguments.iterator();
        }

        // A blank command leaves the compiler as the absolute current working directory, with no
        // arguments.
        if (!split.hasNext()) {
            this.compiler = Paths.get("").toAbsolutePath();
            this.arguments = ImmutableList.of();
            return;
        }
        
        this.compiler = Paths.get(split.next());
        if (!this.compiler.isAbsolute()) {
            // Thrown to the caller of getArguments or getCompiler, not caught by the loaders.
            String cdir = System.getProperty(C_COMPILERS_DIRECTORY);
            if (cdir != null && !cdir.isEmpty()) {
                Path ccpath = Paths.get(cdir);
                if (!ccpath.isAbsolute()) {
                    throw new IllegalStateException("C compilers directory has to be absolute");
                }
                // Example: property "/opt/cc" and compiler "gcc" give "/opt/cc/gcc".
                this.compiler = ccpath.resolve(this.compiler);
                LOGGER.debug("Resolve {} compiler to {} from {} env variable", this.compiler, ccpath, C_COMPILERS_DIRECTORY);
            } else {
                // Example: compiler "gcc" becomes "/usr/bin/gcc".
                Path resolved = Paths.get("/usr/bin").resolve(this.compiler);
                LOGGER.debug("Resolve {} compiler to {} (default value, use {} system property to customize", this.compiler, resolved, C_COMPILERS_DIRECTORY);
                this.compiler = resolved;
            }
        }

        // Every token after the compiler is wrapped by Argument.of, in order.
        ImmutableList.Builder<Argument> args = ImmutableList.builder();
        while (split.hasNext()) {
            args.add(Argument.of(split.next()));
        }
        this.arguments = args.build();
    }
}

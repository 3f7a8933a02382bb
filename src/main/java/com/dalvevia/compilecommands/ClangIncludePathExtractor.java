/*
 * Reads include-directory options from a compile command's arguments into clang-style search
 * lists. It first looks for a split marker: "-I-" as one argument, or "-I" followed by "-". Before
 * the marker, -I and -iwithprefixbefore directories are quote-only; after it, they serve both
 * include forms. Relative directories resolve against the command's directory. The prefix, sysroot
 * and directory fields hold per-call state that extractIncludePath resets and interpretOption
 * reads, so one instance must not serve concurrent calls.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.dalvevia.compilecommands.AbstractCompileCommand.Argument;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class ClangIncludePathExtractor implements CLIIncludePathExtractor {

    private String prefix;
    private String sysroot;
    private Path directory;

    @Override
    public CLIIncludePathExtractor.IncludePath extractIncludePath(AbstractCompileCommand compileCommand) {

        this.directory = compileCommand.getDirectory();

        this.prefix = "";
        this.sysroot = "/";

        ImmutableList<Argument> args = compileCommand.getArguments();
        // Finds the first argument equal to Argument.of("-I-"). The two-token form is tried only
        // if this fails.
        int indexOfSplit = args.indexOf(Argument.of("-I-"));

        if (indexOfSplit == -1) {
            for (int i = 0; i < args.size() - 1; ++i) {
                if ("-I".equals(args.get(i).toString()) && "-".equals(args.get(i + 1).toString())) {
                    indexOfSplit = i;
                    break;
                }
            }
        }

        ArrayList<Path> quotesOnly = new ArrayList<>();
        ArrayList<Path> standard = new ArrayList<>();
        ArrayList<Path> after = new ArrayList<>();

        // With no split, indexOfSplit is -1, so beforeSplit is always false and every -I directory
        // counts as standard.
        for (int i = 0; i < args.size(); ++i) {
            if (i == indexOfSplit) {
                continue;
            }

            final Argument current = args.get(i);
            // The loop does not skip an option's separate value, so that value is visited next and
            // is ignored only if it is not itself an option.
            if (!current.isOption()) {
                continue;
            }

            boolean beforeSplit = i < indexOfSplit;

            String optionName = current.getOptionName();
            String arg;
            // An attached value, as in "-Iinc", is used directly; otherwise the next argument's
            // text is taken, as in "-I inc".
            if (current.hasOptionArgument()) {
                arg = current.getOptionArgument();
            } else {
                // A trailing option with no value ends the scan.
                if (i + 1 >= args.size()) {
                    break;
                }
                // Every option without an attached value takes the next argument, including
                // options interpretOption ignores.
                arg = args.get(i + 1).toString();
            }

            interpretOption(quotesOnly, standard, after, beforeSplit, optionName, arg);

        }

        // Example: quotesOnly [a], standard [b] and after [c] give quotes [a, b, c] and chevrons
        // [b, c].
        Builder<Path> quotes = ImmutableList.builder();
        quotes.addAll(quotesOnly).addAll(standard).addAll(after);

        Builder<Path> chevrons = ImmutableList.builder();
        chevrons.addAll(standard).addAll(after);
        return new IncludePath(quotes.build(), chevrons.build(), indexOfSplit == -1);
    }

    private void interpretOption(ArrayList<Path> quotesOnly, ArrayList<Path> standard, ArrayList<Path> after,
            boolean beforeSplit, String optionName, String arg) {

        switch (optionName) {
            case "-I":
                // Skips any further "-I -" pair; only the first marker sets the split.
                if (!"-".equals(arg)) {
                    Path resolvedArg = directory.resolve(arg);
                    if (beforeSplit) {
                        quotesOnly.add(resolvedArg);
                    } else {
                        standard.add(resolvedArg);
                    }
                }
                break;
            case "-iquote":
                quotesOnly.add(directory.resolve(arg));
                break;
            case "-isystem":
                standard.add(directory.resolve(arg));
                break;
            case "-idirafter":
            case "--include-directory-after":
                after.add(directory.resolve(arg));
                break;
            case "-iwithprefixbefore":
            case "--include-with-prefix-before":
                // The prefix is joined as text, not as a path. Prefix "/opt/x/" plus "inc" gives
                // "/opt/x/inc", while "/opt/x" gives "/opt/xinc". With the default empty prefix,
                // arg resolves against the directory.
                Path resolvedArg = directory.resolve(prefix + arg);
                if (beforeSplit) {
                    quotesOnly.add(resolvedArg);
                } else {
                    standard.add(resolvedArg);
                }
                break;
            case "-iwithprefix":
            case "--include-with-prefix":
                after.add(directory.resolve(prefix + arg));
                break;
            // Arguments are read in order, so this affects only prefix options that come after it.
            case "-iprefix":
            case "--include-prefix":
                // -iprefix only affects the -iwithprefix and -iwithprefixbefore options
                prefix = arg;
                break;
            case "-isystem-after":
                after.add(directory.resolve(arg));
                break;
            case "-iwithsysroot":
                // Resolved against the sysroot, not the command's directory. With the default "/",
                // "usr/inc" becomes "/usr/inc".
                standard.add(Paths.get(sysroot, arg));
                break;
            case "-isysroot":
            case "-sysroot":
                // Like the prefix, this affects only -iwithsysroot options that come later.
                sysroot = arg;
                break;
            default:
                break;
        }
    }

}

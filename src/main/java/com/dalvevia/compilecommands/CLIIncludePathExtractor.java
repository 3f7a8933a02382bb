/*
 * Defines how include search paths are extracted from a compile command, and the value that holds
 * the result. That value has an ordered directory list for quoted includes, one for angle-bracket
 * includes, and a flag for searching the current folder.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Objects;

public interface CLIIncludePathExtractor {

    public static class IncludePath {

        private final ImmutableList<Path> quotesIncludePath;
        private final ImmutableList<Path> chevronsIncludePath;
        private final boolean includeCurrentFolder;

        public IncludePath(ImmutableList<Path> quotesIncludePath, ImmutableList<Path> chevronsIncludePath,
                boolean includeCurrentFolder) {
            this.quotesIncludePath = quotesIncludePath;
            this.chevronsIncludePath = chevronsIncludePath;
            this.includeCurrentFolder = includeCurrentFolder;
        }

        public ImmutableList<Path> getQuotesIncludePath() {
            return quotesIncludePath;
        }

        public ImmutableList<Path> getChevronsIncludePath() {
            return chevronsIncludePath;
        }

        /**
         * ClangIncludePathExtractor sets this true only when the command has no -I- split marker.
         */
        public boolean includeCurrentFolder() {
            return includeCurrentFolder;
        }

        @Override
        public String toString() {
            // The quoted list also holds every angle-bracket directory, so only the extra ones are
            // shown as quotesOnly, in their original order. Example: quotes [a, b, c] and chevrons
            // [b, c] print quotesOnly [a].
            final Sets.SetView<Path> quotesOnly = Sets.difference(Sets.newLinkedHashSet(quotesIncludePath),
                    Sets.newHashSet(chevronsIncludePath));
            return "IncludePath: [quotesOnly: " + quotesOnly + ", both:" + chevronsIncludePath + "]";
        }

        @Override
        public int hashCode() {
            // Uses the two lists only, matching equals.
            return Objects.hash(chevronsIncludePath, quotesIncludePath);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            IncludePath other = (IncludePath) obj;
            // The includeCurrentFolder flag takes no part here, so two values that differ only in
            // that flag are equal.
            return Objects.equals(chevronsIncludePath, other.chevronsIncludePath)
                    && Objects.equals(quotesIncludePath, other.quotesIncludePath);
        }

    }

    /**
     * Implementations get the arguments and working directory from the command.
     */
    public IncludePath extractIncludePath(AbstractCompileCommand compileCommand);

}

/*
 * Looks up system include directories for a language and compiler; DUMMY always returns an empty
 * set.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;

public interface ISystemIncludesCache {
    ISystemIncludesCache DUMMY = (lang, compiler) -> ImmutableSet.of();

    ImmutableSet<Path> getSystemIncludes(AbstractCompileCommand.Language lang, Path compiler);
}

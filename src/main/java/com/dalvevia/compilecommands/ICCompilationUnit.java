/*
 * Describes a compilation unit by file name, relative and absolute path, and a replaceable list of
 * include arguments.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.ImmutableList;

import java.nio.file.Path;

public interface ICCompilationUnit {
    String getFileName();

    Path getRelativePath();

    Path getAbsolutePath();

    ImmutableList<String> getIncludes();

    void setIncludes(ImmutableList<String> includes);
}

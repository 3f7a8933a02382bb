/*
 * Stores the directory, source file, compiler and argument list of one compile command. It serves
 * them unchanged through the AbstractCompileCommand getters, which the inherited logic reads.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.ImmutableList;

import java.nio.file.Path;

/** Concrete implementation of {@link AbstractCompileCommand}. */
public class SimpleCompileCommand extends AbstractCompileCommand {

  private final Path directory;
  private final Path file;
  private final Path compiler;
  private final ImmutableList<Argument> arguments;

  /**
   * Values are kept as given; no null or path checks are made here.
   */
  public SimpleCompileCommand(Path directory, Path file, Path compiler, ImmutableList<Argument> arguments) {
    this.directory = directory;
    this.file = file;
    this.compiler = compiler;
    this.arguments = arguments;
  }

  @Override
  public ImmutableList<Argument> getArguments() {
    return arguments;
  }

  @Override
  public Path getDirectory() {
    return directory;
  }

  @Override
  public Path getFile() {
    return file;
  }

  @Override
  public Path getCompiler() {
    return compiler;
  }

}

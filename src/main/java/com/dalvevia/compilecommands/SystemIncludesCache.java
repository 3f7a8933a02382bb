/*
 * Finds the default include directories a C or C++ compiler searches by running it on empty input
 * with the preprocessor's verbose flag. It then parses the indented directory lines from the
 * output. Results are memoized per language and compiler path, so each pair launches the compiler
 * at most once per instance. Failed launches return an empty set, which is cached like any other
 * result.
 */
package com.dalvevia.compilecommands;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemIncludesCache implements ISystemIncludesCache {
  private static final Logger LOGGER = LoggerFactory.getLogger(SystemIncludesCache.class);

  /**
   * Cache key combining language and compiler; equals and hashCode compare both fields by value so
   * equal pairs hit the same cache entry.
   */
  private static class Pair<A, B> {
    A left;
    B right;

    public Pair(A left, B right) {
      super();
      this.left = left;
      this.right = right;
    }

    @Override
    public int hashCode() {
      return Objects.hash(left, right);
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
      @SuppressWarnings("rawtypes")
      Pair other = (Pair) obj;
      return Objects.equals(left, other.left) && Objects.equals(right, other.right);
    }

  }

  /**
   * No eviction is configured, so entries stay for the life of this instance.
   */
  private LoadingCache<Pair<AbstractCompileCommand.Language, String>, ImmutableSet<Path>> cache =
      CacheBuilder.newBuilder().build(new CacheLoader<Pair<AbstractCompileCommand.Language,String>, ImmutableSet<Path>>() {
        @Override
        public ImmutableSet<Path>  load(Pair<AbstractCompileCommand.Language, String> key) throws Exception {
          return getDefaultIncludes_(key.left, key.right);
        }
      });

  @Override
  public ImmutableSet<Path> getSystemIncludes(AbstractCompileCommand.Language lang, Path compiler) {
    // The key uses the compiler path string, so two different spellings of the same compiler are
    // cached and probed separately.
    return cache.getUnchecked(new Pair<>(lang, compiler.toString()));
  }

  protected ImmutableSet<Path> getDefaultIncludes_(AbstractCompileCommand.Language lang, String compiler) {
    Preconditions.checkArgument(lang == AbstractCompileCommand.Language.C || lang == AbstractCompileCommand.Language.CPP);
    // -Wp,-v makes the preprocessor print its include search list, -fsyntax-only avoids producing
    // output files, -x fixes the language, and "-" reads source from standard input.
    ProcessBuilder processBuilder = new ProcessBuilder(compiler, "-Wp,-v", "-fsyntax-only",
                                                       "-x", lang == AbstractCompileCommand.Language.CPP ? "c++" : "c",
                                                       "-c", "-");
    // Runs in the JVM's working directory, so a relative compiler path is resolved from there.
    processBuilder.directory(new File(System.getProperty("user.dir")));
    // Merges standard error into standard output, where GCC-style compilers print the search list.
    processBuilder.redirectErrorStream(true);
    try(StringWriter outWriter = new StringWriter()) {
      Process process = processBuilder.start();

      // Closing standard input gives the compiler empty source, so it can finish after printing
      // the list.
      process.getOutputStream().close();
      // Read the compiler output on a separate thread so that a stalled compiler cannot block us
      Thread reader = new Thread() {
        @Override
        public void run() {
          try(InputStream input = process.getInputStream()) {
            try(Reader in = new InputStreamReader(IOUtils.buffer(input),
                                                  Charset.defaultCharset())) {
              IOUtils.copyLarge(in, outWriter);
            }
          } catch (IOException e) {
            LOGGER.warn("Failed to read compiler output. System include files may be missing.", e);
          }
        }
      };
      reader.start();
      // Waits at most 2 seconds and ignores whether the process finished, then gives the reader
      // 500 ms more; output read by then is all that gets parsed.
      process.waitFor(2, TimeUnit.SECONDS);
      reader.join(500);
      // Stops the compiler if it is still running.
      process.destroy();

      // Include directories are listed on lines starting with a space
      String output = outWriter.toString();
      ImmutableSet.Builder<Path> result = ImmutableSet.builder();
      int pathStart = -1;
      // Each match of a newline followed by a space marks an indented line, and the search resumes
      // one character later; a first line with no newline before it is never matched.
      while (-1 < (pathStart = output.indexOf("\n ", pathStart + 1))) {
        int pathEnd = output.indexOf('\n', pathStart + 2);
        // The line runs from after "\n " to the next newline, or to the end of output for the last
        // line, and is trimmed.
        Path path = Paths.get(output.substring(pathStart + 2, pathEnd < 0 ? output.length() : pathEnd).trim());
        // Keeps only absolute, existing paths, dropping other space-indented lines. E.g. "\n
        // /usr/include" followed by a newline or the end of the output yields /usr/include.
        if(path.isAbsolute() && Files.exists(path)) {
          result.add(path);
        }
      }
      return result.build();
    } catch (IOException e) {
      LOGGER.warn("Failed to launch compiler {} to obtain default include files", compiler, e);
      return ImmutableSet.of();
    } catch (InterruptedException e) {
      LOGGER.warn("Failed to obtain default include files from the compiler", e);
      return ImmutableSet.of();
    }
  }

}

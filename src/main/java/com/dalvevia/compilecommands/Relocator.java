package com.dalvevia.compilecommands;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

/** Restores compile_commands.json files stored in {@code projectPath/target/dalvevia} to the locations listed in its index.
 *
 * This process also replaces {@code $CCFILES} and {@code $ROOT} by relevant values in translated compile_command.json files.
 */
public class Relocator {
  /** File containing the index of compile commands files */
  public static final String INDEX_FILE = "ccIndex.json";

  /** Restores the compile_commands.json files indexed under "projectPath/target/dalvevia", after deleting
   * any other compile_commands.json found in the project.
   */
  public static void relocate(final Path projectLocation) throws IOException {
    // Index keys are paths relative to target/dalvevia; values are destination paths that may hold
    // $ROOT/$CCFILES placeholders.
    Path targetPath = getTargetPath(projectLocation);
    Path ccIndexPath = getIndexFile(targetPath);

    if (Files.isRegularFile(ccIndexPath)) {
      // First remove potential outdated compile_commands.json outside target/dalvevia
      Files.walkFileTree(projectLocation, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
          // Skipping target/dalvevia keeps the stored copies this method restores from.
          if (dir.equals(targetPath)) {
            return FileVisitResult.SKIP_SUBTREE;
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          if ("compile_commands.json".equals(file.getFileName().toString())) {
            // Deletion happens before the index is parsed, so a read failure below leaves the
            // project with no compile_commands.json.
            Files.delete(file);
          }
          return FileVisitResult.CONTINUE;
        }

      });

      // Now restore compile_commands.json at the locations recorded in the index
      Map<String, String> ccIndex;
      try (BufferedReader ccIndexReader = Files.newBufferedReader(ccIndexPath, StandardCharsets.UTF_8)) {
        ccIndex = new Gson().fromJson(ccIndexReader, new TypeToken<Map<String, String>>() {}.getType());
      } catch (IOException | JsonIOException e) {
        throw new IOException("Error while reading the index of compile_commands.json files in " + ccIndexPath, e);
      }

      for (Map.Entry<String, String> entry : ccIndex.entrySet()) {
        Path src = targetPath.resolve(entry.getKey());
        // The destination directory must already exist; newBufferedWriter does not create parents,
        // and the failure is rethrown with both paths.
        Path dst = Paths.get(relocate(projectLocation, entry.getValue()));
        try (Reader srcReader = Files.newBufferedReader(src, StandardCharsets.UTF_8)) {
          // Replace $CCFILES and $ROOT placeholders used in translated compile_commands.json
          try (Writer writer = Files.newBufferedWriter(dst)) {
            String srcContent = IOUtils.toString(srcReader);
            String relocated = relocate(projectLocation, srcContent);
            writer.write(relocated);
          }
        } catch(IOException e) {
          throw new IOException("Error while translating compile_command.json from " + src + " to " + dst, e);
        }
      }
    }
  }

  public static Path getIndexFile(Path targetPath) {
    return targetPath.resolve(INDEX_FILE);
  }

  public static Path getTargetPath(final Path projectLocation) {
    return projectLocation.resolve("target").resolve("dalvevia");
  }

  static String relocate(Path projectRoot, String file) {
    // Order matters: $CCFILES expands to a $ROOT-prefixed path that the second replace then
    // resolves. With root /p, "$CCFILES/a.json" becomes
    // /p/target/dalvevia/compile_commands_files/a.json.
    return file.replace("$CCFILES/", "$ROOT/target/dalvevia/compile_commands_files/")
               .replace("$ROOT/", projectRoot.toString() + "/");
  }

  /** Obtains the list of generated {@code compile_commands.json} files.
   *
   * Check translated compile command files referenced in {@code ccIndex.json}. If that file cannot be read, looks
   * for {@code compile_commands.json} files under {@code projectRoot}.
   */
  public static Collection<Path> getCompileCommandsFiles(Path projectRoot) {
    Path ccIndex = projectRoot.resolve("target/dalvevia/" + INDEX_FILE);
    Collection<Path> ccFiles = null;
    if (Files.isReadable(ccIndex)) {
      try (BufferedReader reader = Files.newBufferedReader(ccIndex, StandardCharsets.UTF_8)) {
        Map<String, String> map = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
        // $CCFILES and $ROOT are substituted as in relocate.
        ccFiles = map.values().stream().map(s -> Paths.get(relocate(projectRoot, s)))
                     .collect(Collectors.toList());
      } catch (IOException | JsonIOException e) {
        // Fall back to walking the project below
      }
    }
    if (ccFiles == null) {
      // The fallback walks the whole project, target/dalvevia included.
      try (Stream<Path> walk = Files.walk(projectRoot)) {
        ccFiles = walk.filter(f -> "compile_commands.json".equals(f.getFileName().toString()))
                       .collect(Collectors.toList());
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return ccFiles;
  }
}

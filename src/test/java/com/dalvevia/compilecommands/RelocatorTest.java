/*
 * Tests that Relocator puts stored compile_commands.json files back in place. An index in the
 * target folder maps each stored copy to its destination, with $ROOT and $CCFILES expanded in both
 * the destinations and the contents. Files not in the index are deleted. Without an index, the
 * files are found by searching the tree.
 */
package com.dalvevia.compilecommands;

import static com.dalvevia.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: stored compile_commands.json files put back in place. */
class RelocatorTest {
    @TempDir
    Path root;

    @Test
    void relocatesIndexedFilesAndListsThem() throws Exception {
        Path target = Relocator.getTargetPath(root);
        write(target.resolve("compile_commands_files/a.json"),
                "[{\"directory\": \"$ROOT/src\", \"command\": \"gcc -include $CCFILES/pch.h a.c\", \"file\": \"a.c\"}]");
        write(Relocator.getIndexFile(target), "{\"compile_commands_files/a.json\": \"$ROOT/src/compile_commands.json\"}");
        Path stale = write(root.resolve("old/compile_commands.json"), "[]");
        Files.createDirectories(root.resolve("src"));

        // Writes src/compile_commands.json from the stored copy and deletes
        // old/compile_commands.json, which the index does not name.
        Relocator.relocate(root);

        Path restored = root.resolve("src/compile_commands.json");
        assertFalse(Files.exists(stale));
        // $ROOT becomes the root, and $CCFILES becomes target/dalvevia/compile_commands_files
        // under it.
        assertEquals("[{\"directory\": \"" + root + "/src\", \"command\": \"gcc -include " + root
                + "/target/dalvevia/compile_commands_files/pch.h a.c\", \"file\": \"a.c\"}]\n", Files.readString(restored));
        assertEquals(List.of(restored), List.copyOf(Relocator.getCompileCommandsFiles(root)));

        // A destination may itself lie under $CCFILES.
        write(Relocator.getIndexFile(target), "{\"b.json\": \"$CCFILES/b/compile_commands.json\"}");
        assertEquals(List.of(target.resolve("compile_commands_files/b/compile_commands.json")),
                List.copyOf(Relocator.getCompileCommandsFiles(root)));

        Files.delete(Relocator.getIndexFile(target));
        Path other = write(root.resolve("lib/compile_commands.json"), "[]");
        // With the index deleted, every compile_commands.json in the tree is listed.
        assertEquals(Set.of(restored, other), Set.copyOf(Relocator.getCompileCommandsFiles(root)));
    }
}

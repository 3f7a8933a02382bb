/*
 * Tests CompileCommandsCache over a tree that has two compile_commands.json files: one at the root
 * listing a.c and src/deep/d.c, and one in sub listing b.c. It checks lookup up the tree, the
 * lists of known files and sources, loading limited to a given list, and edits written back by
 * storeCompileCommands.
 */
package com.dalvevia.compilecommands;

import static com.dalvevia.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.compilecommands.AbstractCompileCommand.Argument;
import com.google.common.collect.ImmutableList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: the compile commands of a tree. */
class CompileCommandsCacheTest {
    @TempDir
    Path root;
    private Path rootJson;
    private Path subJson;

    private static String entry(Path file) {
        return "{\"directory\": \"" + file.getParent() + "\", \"command\": \"gcc -c " + file.getFileName()
                + "\", \"file\": \"" + file + "\"}";
    }

    @BeforeEach
    void tree() {
        Path a = write(root.resolve("a.c"));
        Path deep = write(root.resolve("src/deep/d.c"));
        Path b = write(root.resolve("sub/b.c"));
        rootJson = write(root.resolve("compile_commands.json"), "[" + entry(a) + "," + entry(deep) + "]");
        subJson = write(root.resolve("sub/compile_commands.json"), "[" + entry(b) + "]");
    }

    @Test
    void findsTheNearestCompileCommandsUpTheTree() {
        CompileCommandsCache cache = new CompileCommandsCache(root);
        // Neither src/deep nor src has a JSON file, so the lookup for d.c climbs to the root file.
        assertEquals(root.resolve("src/deep/d.c"), cache.getCompileCommand(root.resolve("src/deep/d.c")).get().getFile());
        assertTrue(cache.getCompileCommand(root.resolve("sub/b.c")).isPresent());
        assertEquals(Set.of(rootJson, subJson), Set.copyOf(cache.getKnownCCFiles()));
        assertEquals(Set.of(root.resolve("a.c"), root.resolve("src/deep/d.c"), root.resolve("sub/b.c")),
                Set.copyOf(cache.getKnownSources()));
        assertEquals(2, cache.getFileContent(rootJson).size());
        assertTrue(cache.getFileContent(root.resolve("none.json")).isEmpty());

        // With an explicit list, only rootJson counts. b.c is not found, and loading subJson is
        // ignored.
        CompileCommandsCache listed = new CompileCommandsCache(root, Optional.of(List.of(rootJson)));
        assertFalse(listed.getCompileCommand(root.resolve("sub/b.c")).isPresent());
        listed.loadCompileCommand(subJson);
        listed.loadCompileCommand(rootJson);
        assertEquals(Set.of(rootJson), Set.copyOf(listed.getKnownCCFiles()));
    }

    @Test
    void putRemoveAndStore() throws Exception {
        CompileCommandsCache cache = new CompileCommandsCache(root);
        cache.loadCompileCommand(rootJson);
        cache.loadCompileCommand(subJson);
        // Every listed source still exists, so nothing is removed and the result is false.
        assertFalse(cache.removeNonExistingFile());

        Path header = write(root.resolve("src/h.h"));
        // The header's command goes into rootJson, the nearest file above src.
        cache.put(new SimpleCompileCommand(root.resolve("src"), header, Paths.get("/usr/bin/gcc"),
                ImmutableList.of(Argument.of("-DH"), Argument.of("h.h"))));
        Files.delete(root.resolve("a.c"));
        // a.c has just been deleted, so its entry is dropped and the result is true.
        assertTrue(cache.removeNonExistingFile());
        cache.storeCompileCommands();

        // After storing, the root file holds the added header and d.c but no longer a.c, and sub's
        // file is unchanged.
        assertEquals(Set.of(header, root.resolve("src/deep/d.c")), CompileCommandFromDTO.loadToMap(rootJson).keySet());
        assertEquals("H", CompileCommandFromDTO.loadToMap(rootJson).get(header).getConstants().keySet().iterator().next());
        assertEquals(1, CompileCommandFromDTO.loadToList(subJson).size());
        // A fresh cache reads the stored header command back from disk.
        assertTrue(new CompileCommandsCache(root).getCompileCommand(header).isPresent());
    }
}

/*
 * Tests reading compile_commands.json at two levels: raw CompileCommandDTO records keyed by file,
 * and parsed CompileCommandFromDTO commands. It also tests writing DTOs back with store. The first
 * test mixes a relative directory, an "arguments" entry and an entry with neither a command nor
 * arguments.
 */
package com.dalvevia.compilecommands;

import static com.dalvevia.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.compilecommands.AbstractCompileCommand.Argument;
import com.dalvevia.compilecommands.AbstractCompileCommand.Standard;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 11: reading and writing compile_commands.json. */
class CompileCommandsJsonTest {
    @TempDir
    Path dir;

    @Test
    void loadsCommandsAndArgumentsAndSkipsBadEntries() {
        Path json = write(dir.resolve("compile_commands.json"), "[",
                "{\"directory\": \"build\", \"command\": \"gcc -c -std=c11 -DX=2 ../src/a.c\", \"file\": \"../src/a.c\"},",
                "{\"directory\": \"" + dir + "\", \"arguments\": [\"/opt/bin/g++\", \"-c\", \"b.cpp\"], \"file\": \"b.cpp\"},",
                "{\"directory\": \"" + dir + "\", \"file\": \"bad.c\"}",
                "]");

        // At the raw level all three entries load, including bad.c.
        assertEquals(3, CompileCommandDTO.loadToList(json).size());
        // The raw map resolves a relative file only against an absolute directory.
        assertEquals(List.of(dir.resolve("b.cpp"), dir.resolve("bad.c")),
                List.copyOf(CompileCommandDTO.loadToMap(json).keySet()));

        List<CompileCommandFromDTO> commands = CompileCommandFromDTO.loadToList(json);
        // bad.c has neither a command nor arguments, so it yields no parsed command.
        assertEquals(2, commands.size());
        CompileCommandFromDTO a = commands.get(0);
        // The relative "build" resolves against the JSON file's folder, and "../src/a.c" resolves
        // against that, giving dir/src/a.c.
        assertEquals(dir.resolve("build"), a.getDirectory());
        assertEquals(dir.resolve("src/a.c"), a.getFile());
        // The bare "gcc" resolves to /usr/bin/gcc and is left out of the arguments.
        assertEquals(Paths.get("/usr/bin/gcc"), a.getCompiler());
        assertEquals(ImmutableList.of(Argument.of("-c"), Argument.of("-std=c11"), Argument.of("-DX=2"),
                Argument.of("../src/a.c")), a.getArguments());
        assertEquals(Optional.of(Standard.C11), a.getStandard());
        assertEquals(Map.of("X", "2"), a.getConstants());
        // For an "arguments" entry, the first element is taken as the compiler.
        assertEquals(Paths.get("/opt/bin/g++"), commands.get(1).getCompiler());

        assertEquals(List.of(dir.resolve("src/a.c"), dir.resolve("b.cpp")),
                List.copyOf(CompileCommandFromDTO.loadToMap(json).keySet()));

        Path twice = write(dir.resolve("twice.json"), "[{\"directory\": \"" + dir + "\", \"command\": \"gcc a.c\", \"file\": \"a.c\"},",
                "{\"directory\": \"" + dir + "\", \"command\": \"gcc -DX a.c\", \"file\": \"a.c\"}]");
        // When the same file appears twice, the later entry wins.
        assertEquals("gcc -DX a.c", CompileCommandDTO.loadToMap(twice).get(dir.resolve("a.c")).command);

        Path missing = dir.resolve("none/compile_commands.json");
        // A missing file gives empty results rather than an error.
        assertTrue(CompileCommandDTO.loadToList(missing).isEmpty());
        assertTrue(CompileCommandFromDTO.loadToMap(missing).isEmpty());
    }

    @Test
    void storesWhatLoadReadsBack() {
        SimpleCompileCommand cc = new SimpleCompileCommand(dir, dir.resolve("a.c"), Paths.get("/usr/bin/gcc"),
                ImmutableList.of(Argument.of("-DA=<b>"), Argument.of("a.c")));
        CompileCommandDTO withArguments = new CompileCommandDTO(dir.toString(), null, "b.c",
                List.of("gcc", "-c", "b.c"));
        // The first element, "gcc", is the compiler, and only the rest become arguments.
        assertEquals(ImmutableList.of(Argument.of("-c"), Argument.of("b.c")),
                new CompileCommandFromDTO(withArguments, dir.resolve("compile_commands.json")).getArguments());
        StringBuilder out = new StringBuilder();
        CompileCommandDTO.store(List.of(cc.toDTO(), withArguments), out);

        assertTrue(out.toString().contains("\"command\": \"/usr/bin/gcc -DA=<b> a.c\""), out.toString());
        // store writes every entry as a "command" string. The DTO built from arguments comes back
        // as "gcc -c b.c".
        assertFalse(out.toString().contains("arguments"));
        Path json = write(dir.resolve("compile_commands.json"), out.toString());
        List<CompileCommandDTO> read = CompileCommandDTO.loadToList(json);
        assertEquals(2, read.size());
        // The file is written back as an absolute path.
        assertEquals(dir.resolve("a.c").toString(), read.get(0).file);
        assertEquals("gcc -c b.c", read.get(1).command);
        // The arguments survive a round trip through store and load.
        assertEquals(cc.getArguments(), CompileCommandFromDTO.loadToList(json).get(0).getArguments());
    }
}

/*
 * Checks that a Module tree survives a Gson round trip with paths stored relative to a base
 * directory, and that Libraries keeps only entries whose files exist. The first test builds a root
 * module with one child, writes it with the Gson that Module.getGson gives for the temporary
 * directory, reads it back and writes it again. The second test adds one jar twice, as a Path and
 * as a Library, plus a jar that is not on disk.
 */
package com.dalvevia.projectmodel;

import static com.dalvevia.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 17 and 18: a Module as JSON, and the libraries kept. */
class ModuleTest {
    @TempDir
    Path dir;

    @Test
    void writesPathsRelativeToTheWorkingDirectoryAndReadsThemBack() {
        Module child = new Module("g:child", "child", dir.resolve("child"), "1", null);
        // The path /elsewhere/classes lies outside dir, so it must come out as the same absolute
        // string, while paths under dir are written relative to it.
        Module module = new Module("g:root", "root", ImmutableSet.of(dir.resolve("src/main")),
                ImmutableSet.of(Paths.get("/elsewhere/classes")), dir, ImmutableSet.of("g:other"),
                ImmutableSet.of(new Library("g:lib:1", dir.resolve("lib.jar"))), ImmutableList.of(child), "1", "UTF-8");
        Gson gson = Module.getGson(dir);
        String json = gson.toJson(module);
        // The final check shows that the absolute form of the temporary directory never leaks into
        // the JSON.
        assertTrue(json.contains("\"src/main\"") && json.contains("\"/elsewhere/classes\"")
                && json.contains("\"lib.jar\"") && !json.contains(dir.toString()), json);

        Module read = gson.fromJson(json, Module.class);
        // Writing the read module again must give identical JSON, so the round trip neither loses
        // nor reorders anything.
        assertEquals(json, gson.toJson(read));
        assertEquals(Set.of(dir.resolve("src/main")), read.getSourceDirectories());
        assertEquals(Set.of(new Library("g:lib:1", dir.resolve("lib.jar"))), read.getDependencies());
        assertEquals(dir.resolve("child"), read.getChildren().get(0).getModuleDirectory());

        // The relative entry resolves against dir and the absolute one stays as it is; the
        // repeated "a" collapses in the set, which leaves two elements.
        ImmutableSet<Path> paths = gson.fromJson("[\"a\", \"/b\", \"a\"]", new TypeToken<ImmutableSet<Path>>() { }.getType());
        assertEquals(ImmutableSet.of(dir.resolve("a"), Paths.get("/b")), paths);
        // A list keeps the repeated "x", unlike the set above.
        ImmutableList<String> names = gson.fromJson("[\"x\", \"x\"]", new TypeToken<ImmutableList<String>>() { }.getType());
        assertEquals(List.of("x", "x"), names);
    }

    @Test
    void librariesKeepOnlyExistingFiles() {
        Path jar = write(dir.resolve("a.jar"));
        Libraries libraries = new Libraries();
        libraries.add(jar);
        libraries.add(new Library(jar));
        libraries.add(dir.resolve("missing.jar"));
        // The same jar added as a Path and as a Library gives one entry, and the missing jar adds
        // none.
        assertEquals(List.of(new Library(jar)), List.copyOf(libraries.getLibraries()));
    }
}

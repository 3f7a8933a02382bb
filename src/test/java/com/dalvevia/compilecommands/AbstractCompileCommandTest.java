/*
 * Tests how a single compile command is read: its language and standard, its -D macros, its
 * include path and how include names resolve against that path, and the compiler's own search
 * folders. Each case builds a SimpleCompileCommand rooted in a temporary folder with gcc as the
 * compiler. The last test asks /usr/bin/gcc for its folders, so gcc must be installed there.
 */
package com.dalvevia.compilecommands;

import static com.dalvevia.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.compilecommands.AbstractCompileCommand.Argument;
import com.dalvevia.compilecommands.AbstractCompileCommand.Language;
import com.dalvevia.compilecommands.AbstractCompileCommand.Standard;
import com.dalvevia.compilecommands.CLIIncludePathExtractor.IncludePath;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 3 and 4: what one command says, its include path, and the compiler's own folders. */
class AbstractCompileCommandTest {
    private static final Path GCC = Paths.get("/usr/bin/gcc");

    @TempDir
    Path dir;

    /**
     * The temporary folder is the working folder, so relative arguments such as "inc" resolve to
     * dir/inc.
     */
    private SimpleCompileCommand command(String file, String... args) {
        return new SimpleCompileCommand(dir, dir.resolve(file), GCC,
                Stream.of(args).map(Argument::of).collect(ImmutableList.toImmutableList()));
    }

    private static void assertLanguage(Language language, Standard standard, AbstractCompileCommand cc) {
        assertEquals(language, cc.getLanguage());
        assertEquals(Optional.ofNullable(standard), cc.getStandard());
    }

    @Test
    void languageAndStandard() {
        // An explicit -x c++ wins over the .c extension, and both "-std=c99" and the split form
        // "-std c99" are understood.
        assertLanguage(Language.CPP, Standard.CPP17, command("a.c", "-x", "c++", "-std=c++17", "a.c"));
        assertLanguage(Language.C, Standard.C99, command("a.c", "-std", "c99", "a.c"));
        // A -std value alone fixes the language for an unknown extension, and c1x reads as C11.
        assertLanguage(Language.C, Standard.C11, command("a.txt", "-std=c1x", "a.txt"));
        // -ansi means C90 for C and C++98 for C++, and here it overrides the earlier -std=c11.
        assertLanguage(Language.C, Standard.C90, command("a.c", "-std=c11", "-ansi", "a.c"));
        assertLanguage(Language.CPP, Standard.CPP98, command("a.cpp", "-ansi", "a.cpp"));
        // With no -std, the defaults are GNU17 for C and GNU++14 for C++. -stdlib does not count
        // as a standard.
        assertLanguage(Language.CPP, Standard.GNUPP14, command("a.cpp", "-stdlib=libc++", "a.cpp"));
        // A .h file counts as C and an upper-case .C file as C++.
        assertLanguage(Language.C, Standard.GNU17, command("a.h", "a.h"));
        assertLanguage(Language.CPP, Standard.GNUPP14, command("x.C", "x.C"));
        assertLanguage(Language.OTHER, null, command("a.txt", "a.txt"));
        // An unknown standard throws only once the standard is asked for. A -std with nothing
        // after it throws even from getLanguage.
        assertThrows(IllegalStateException.class, () -> command("a.c", "-std=c55", "a.c").getStandard());
        assertThrows(IllegalStateException.class, () -> command("a.c", "-std").getLanguage());
    }

    @Test
    void macros() {
        // Worked cases: "-D A=b=c" splits at the first '=', a bare -DB means "1", -DC= gives an
        // empty value, and when -DD is repeated the last value, 2, wins.
        assertEquals(Map.of("A", "b=c", "B", "1", "C", "", "D", "2"),
                command("a.c", "-D", "A=b=c", "-DB", "-DC=", "-DD=1", "-DD=2", "a.c").getConstants());
        assertThrows(IllegalStateException.class, () -> command("a.c", "a.c", "-D").getConstants());
    }

    @Test
    void includePathAndResolution() {
        SimpleCompileCommand cc = command("src/a.c", "-Iq", "-I-", "-Iinc", "-iquote", "qq", "-isystem", "sys",
                "-idirafter", "after", "-iprefix", "/opt/", "-iwithprefix", "pre", "-isysroot", "/root",
                "-iwithsysroot", "usr/inc", "src/a.c");
        IncludePath path = cc.getIncludePath();
        // Quote searches go through -Iq and -iquote qq first, then the chevron path. The chevron
        // path is the -I folders after -I-, then -isystem, then -iwithsysroot joined to -isysroot
        // (/root/usr/inc), then -idirafter, then -iwithprefix joined to -iprefix (/opt/pre).
        assertEquals(ImmutableList.of(dir.resolve("q"), dir.resolve("qq"), dir.resolve("inc"), dir.resolve("sys"),
                Paths.get("/root/usr/inc"), dir.resolve("after"), Paths.get("/opt/pre")), path.getQuotesIncludePath());
        assertEquals(ImmutableList.of(dir.resolve("inc"), dir.resolve("sys"), Paths.get("/root/usr/inc"),
                dir.resolve("after"), Paths.get("/opt/pre")), path.getChevronsIncludePath());
        assertFalse(path.includeCurrentFolder());

        Path quoted = write(dir.resolve("q/x.h"));
        Path angled = write(dir.resolve("inc/y.h"));
        write(dir.resolve("src/here.h"));
        // x.h sits only in q, which quote searches use, so "<x.h>" finds nothing while "<y.h>"
        // finds inc/y.h.
        assertEquals(Set.of(quoted), cc.resolveInclude("\"x.h\""));
        assertEquals(Set.of(), cc.resolveInclude("<x.h>"));
        assertEquals(Set.of(angled), cc.resolveInclude("<y.h>"));
        // -I- also stops the search of the including file's folder.
        assertEquals(Set.of(), cc.resolveInclude("\"here.h\""));
        SimpleCompileCommand plain = command("src/a.c", "-I", "inc", "src/a.c");
        // Without -I-, a quoted name is searched first in the including file's folder, src, and
        // "../inc/y.h" resolves from there.
        assertEquals(Set.of(dir.resolve("src/here.h")), plain.resolveInclude("\"here.h\""));
        assertEquals(Set.of(angled), plain.resolveInclude("\"../inc/y.h\""));
        // A name with neither quotes nor chevrons is rejected.
        assertThrows(IllegalArgumentException.class, () -> plain.resolveInclude("y.h"));

        Path system = write(dir.resolve("system/z.h"));
        // The second argument supplies the system folders for a language and compiler. Here it
        // adds dir/system to the chevron search.
        assertEquals(Set.of(system),
                plain.resolveInclude("<z.h>", (language, compiler) -> ImmutableSet.of(dir.resolve("system"))));
    }

    @Test
    void gccSystemIncludes() {
        SystemIncludesCache cache = new SystemIncludesCache();
        for (Language language : new Language[] {Language.C, Language.CPP}) {
            ImmutableSet<Path> folders = cache.getSystemIncludes(language, GCC);
            assertFalse(folders.isEmpty());
            assertTrue(folders.stream().allMatch(f -> f.isAbsolute() && Files.isDirectory(f)), folders::toString);
        }
        // gcc lists more folders for C++ than for C.
        assertTrue(cache.getSystemIncludes(Language.CPP, GCC).size() > cache.getSystemIncludes(Language.C, GCC).size());
        Set<Path> stdio = command("a.c", "a.c").resolveInclude("<stdio.h>", cache);
        assertEquals(1, stdio.size());
        assertTrue(Files.isRegularFile(stdio.iterator().next()));
        assertTrue(command("a.cpp", "a.cpp").resolveInclude("<vector>", cache).size() == 1);
        // A last listed folder with no newline after it.
        Path compiler = write(dir.resolve("cc"), "#!/bin/sh", "printf 'search starts here:\\n " + dir + "'");
        // The script has to be executable so the cache can run it as a compiler.
        assertTrue(compiler.toFile().setExecutable(true));
        // Only the one indented line printed after "search starts here:" becomes a folder.
        assertEquals(Set.of(dir), cache.getSystemIncludes(Language.C, compiler));
    }
}

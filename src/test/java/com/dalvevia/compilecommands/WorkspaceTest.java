/*
 * Tests how #include directives are found, which files and standards CWorkspace takes from a
 * folder, the IncludesGraph built over those files, and the compile commands
 * BasicCompileCommandGenerator writes when there is no build. The shared tree holds a C source and
 * a C++ source, two headers under inc, an excluded gen folder and build files that name standards.
 */
package com.dalvevia.compilecommands;

import static com.dalvevia.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.compilecommands.AbstractCompileCommand.Argument;
import com.dalvevia.compilecommands.AbstractCompileCommand.Language;
import com.dalvevia.compilecommands.AbstractCompileCommand.Standard;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 to 8: #include directives, the workspace, its include graph, and generated commands. */
class WorkspaceTest {
    @TempDir
    Path dir;

    private CWorkspace workspace() {
        write(dir.resolve("main.c"), "#include \"util.h\"", "#include <stdio.h>", "int main(void) { return 0; }");
        write(dir.resolve("inc/util.h"), "#include \"deep/types.h\"");
        write(dir.resolve("inc/deep/types.h"), "typedef int t;");
        write(dir.resolve("lib.cpp"), "#include \"types.h\"");
        write(dir.resolve("gen/skip.c"), "#include \"util.h\"");
        // The workspace test expects C99 and C++17, so notes.txt mentioning c11 does not change
        // the result.
        write(dir.resolve("Makefile"), "CFLAGS=-std=c99", "CXXFLAGS=-std=c++17");
        write(dir.resolve("tools/build.sh"), "gcc -std=c99 -c main.c");
        write(dir.resolve("docs/notes.txt"), "once built with -std=c11");
        return new CWorkspace.Builder().excludes(p -> p.startsWith(dir.resolve("gen")))
                .withCharset(StandardCharsets.UTF_8).build(dir);
    }

    private static Map<String, ICCompilationUnit> byName(CWorkspace ws) {
        // Collectors.toMap throws on a repeated file name, so this helper only suits trees whose
        // file names are unique.
        return ws.getResources().stream().collect(Collectors.toMap(ICCompilationUnit::getFileName, cu -> cu));
    }

    private static Set<String> names(Set<ICCompilationUnit> units) {
        return units.stream().map(ICCompilationUnit::getFileName).collect(Collectors.toSet());
    }

    @Test
    void includesOfASource() {
        // The source covers leading spaces, a trailing comment, CRLF endings, an include inside a
        // block comment, a comment before the name, backslash continuations with LF and CRLF,
        // include text in a line comment, and a repeated <a.h>.
        String source = "#include <a.h>\n  #include \"b.h\" // why\r\n/* #include \"no.h\" */\n"
                + "#include /* c */ \"c.h\"\n#include \\\n \"d.h\"\r\n\t#include \\\r\n<e.h>\r\n"
                + "int x; // #include \"no2.h\"\n#include <a.h>\n";
        // Only real directives are kept, in the order they first appear, and the repeated <a.h>
        // appears once.
        assertEquals(ImmutableList.of("<a.h>", "\"b.h\"", "\"c.h\"", "\"d.h\"", "<e.h>"),
                HeaderCCGenerator.getIncludes(source));
        Path file = write(dir.resolve("a.c"), "#include \"x.h\"");
        assertEquals(ImmutableList.of("\"x.h\""), new CBasicCompilationUnit(file, null).getIncludes());
    }

    @Test
    void workspaceSourcesAndStandards() {
        CWorkspace ws = workspace();
        // gen/skip.c is excluded, and the Makefile, script and notes are not sources. Headers do
        // count.
        assertEquals(Set.of("main.c", "util.h", "types.h", "lib.cpp"), byName(ws).keySet());
        assertEquals(Standard.C99, ws.getCStd());
        assertEquals(Standard.CPP17, ws.getCppStd());
        assertEquals(dir.toAbsolutePath(), ws.getDirectory());

        CExtensionBasedLanguageProvider languages = CExtensionBasedLanguageProvider.SINGLETON;
        assertEquals(Language.C, languages.apply(Paths.get("a.h")));
        assertEquals(Language.CPP, languages.apply(Paths.get("a.hpp")));
        // A file with no extension has no language.
        assertNull(languages.apply(Paths.get("Makefile")));
        assertTrue(languages.isHeader(Paths.get("a.hpp")) && !languages.isHeader(Paths.get("a.c")));
    }

    @Test
    void includeGraphByFileNameAndByCompileCommand() {
        CWorkspace ws = workspace();
        Map<String, ICCompilationUnit> units = byName(ws);
        IncludesGraph graph = IncludesGraph.build(ws.getResources(), ws.getDirectory());
        // Without compile commands, includes are matched by file name. main.c sees util.h, and
        // through it types.h.
        assertEquals(Set.of("util.h", "types.h"), names(graph.getVisibleResources(units.get("main.c"))));
        assertEquals(Set.of("types.h"), names(graph.getVisibleResources(units.get("util.h"))));

        // Two headers named other.h: only the compile command's include path tells them apart.
        write(dir.resolve("a/other.h"));
        write(dir.resolve("b/other.h"));
        write(dir.resolve("x.c"), "#include \"other.h\"");
        // The compile command's -Ib selects b/other.h out of the two files named other.h.
        write(dir.resolve("compile_commands.json"), "[{\"directory\": \"" + dir + "\", \"command\": \"gcc -Ib -c x.c\","
                + " \"file\": \"x.c\"}]");
        ws = new CWorkspace.Builder().build(dir);
        // There are now two files named other.h, so units are keyed by path, which this test
        // compares with absolute path strings.
        units = ws.getResources().stream().collect(Collectors.toMap(cu -> cu.getRelativePath().toString(), cu -> cu));
        graph = IncludesGraph.build(ws.getResources(), ws.getDirectory());
        assertEquals(Set.of(units.get(dir.resolve("b/other.h").toString())),
                graph.getVisibleResources(units.get(dir.resolve("x.c").toString())));
        // lib.cpp has no compile command, so "types.h" still resolves by name.
        assertEquals(Set.of("types.h"), names(graph.getVisibleResources(units.get(dir.resolve("lib.cpp").toString()))));
    }

    @Test
    void generatesCommandsWithoutABuild() throws Exception {
        BasicCompileCommandGenerator generator = new BasicCompileCommandGenerator(Paths.get("/usr/bin/gcc"), workspace());
        generator.excludeHeaders();
        generator.addAdditionalInclude(Paths.get("/extra"));
        generator.generateFile();

        Map<Path, CompileCommandFromDTO> commands = CompileCommandFromDTO.loadToMap(dir.resolve("compile_commands.json"));
        // excludeHeaders leaves only main.c and lib.cpp.
        assertEquals(Set.of(dir.resolve("main.c"), dir.resolve("lib.cpp")), commands.keySet());
        CompileCommandFromDTO main = commands.get(dir.resolve("main.c"));
        List<String> args = main.getArguments().stream().map(Argument::toString).collect(Collectors.toList());
        // Arguments are laid out as -c, -x with the language, -std, then one -I for each workspace
        // folder that holds headers (in no fixed order), then the added includes, then gcc's own
        // folders, and the file last.
        assertEquals(List.of("-c", "-x", "c", "-std=c99"), args.subList(0, 4));
        assertEquals(Set.of("-I" + dir.resolve("inc"), "-I" + dir.resolve("inc/deep")), Set.copyOf(args.subList(4, 6)));
        assertEquals("-I/extra", args.get(6));
        assertTrue(args.size() > 8, "gcc's own folders follow");
        assertEquals(dir.resolve("main.c").toString(), args.get(args.size() - 1));
        assertEquals(Optional.of(Standard.C99), main.getStandard());
        // "types.h" resolves through the generated -I for inc/deep.
        assertEquals(Set.of(dir.resolve("inc/deep/types.h")), main.resolveInclude("\"types.h\""));
        CompileCommandFromDTO lib = commands.get(dir.resolve("lib.cpp"));
        assertEquals(Optional.of(Standard.CPP17), lib.getStandard());
        assertEquals(Language.CPP, lib.getLanguage());
    }

    @Test
    void generatorSettings() {
        Path other = Paths.get("/elsewhere");
        Function<Path, Path> moved = p -> other.resolve(dir.relativize(p));
        BasicCompileCommandGenerator generator = new BasicCompileCommandGenerator(Paths.get("/usr/bin/gcc"),
                workspace(), language -> ImmutableSet.of());
        // The predicate is true for units to exclude, so only main.c is kept.
        generator.setExclusionPredicate(cu -> !cu.getFileName().equals("main.c"));
        // Forcing C++ gives -x c++ and the workspace's C++ standard, c++17.
        generator.setLanguageProvider(cu -> Language.CPP);
        generator.setIncludePathTransformer(moved);
        // The include transformer moves the -I folders and the working path transformer moves the
        // file, both from dir to /elsewhere.
        generator.setWorkingPathTransformer(moved);
        generator.setCompiler(Paths.get("/usr/bin/clang"));

        List<SimpleCompileCommand> commands = generator.generate();
        assertEquals(1, commands.size());
        SimpleCompileCommand cc = commands.get(0);
        assertEquals(other.resolve("main.c"), cc.getFile());
        assertEquals(Paths.get("/usr/bin/clang"), cc.getCompiler());
        List<String> args = cc.getArguments().stream().map(Argument::toString).collect(Collectors.toList());
        assertEquals(List.of("-c", "-x", "c++", "-std=c++17"), args.subList(0, 4));
        assertEquals(Set.of("-I/elsewhere/inc", "-I/elsewhere/inc/deep"), Set.copyOf(args.subList(4, 6)));
        assertEquals(List.of("/elsewhere/main.c"), args.subList(6, args.size()));
    }
}

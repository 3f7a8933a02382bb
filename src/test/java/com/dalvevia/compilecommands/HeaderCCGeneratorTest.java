/*
 * Tests that HeaderCCGenerator gives each header reached from the listed sources a command merged
 * from the commands of those sources, and that it collects included files that lie outside the
 * root. a.c reaches inc/h.h by quotes and b.c reaches it by chevrons. h.h then includes h2.h and a
 * header in another folder.
 */
package com.dalvevia.compilecommands;

import static com.dalvevia.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevia.compilecommands.AbstractCompileCommand.Language;
import com.dalvevia.compilecommands.AbstractCompileCommand.Standard;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: commands for headers, from the sources that include them. */
class HeaderCCGeneratorTest {
    @TempDir
    Path dir;

    @Test
    void headersGetTheMergedCommandOfTheirIncluders() {
        Path root = dir.resolve("root");
        Path outside = dir.resolve("outside");
        Path external = write(outside.resolve("ext.h"));
        write(root.resolve("a.c"), "#include \"h.h\"", "#include <stdio.h>");
        write(root.resolve("b.c"), "#include <h.h>");
        Path header = write(root.resolve("inc/h.h"), "#include \"h2.h\"", "#include <ext.h>");
        Path header2 = write(root.resolve("inc/h2.h"));
        // Both commands share -std=c99, -DA=1, -Iinc and the outside folder. They differ in B, and
        // only b.c has -Iother.
        write(root.resolve("compile_commands.json"), "[",
                "{\"directory\": \"" + root + "\", \"command\": \"gcc -c -std=c99 -DA=1 -DB=2 -Iinc -I" + outside
                        + " a.c\", \"file\": \"a.c\"},",
                "{\"directory\": \"" + root + "\", \"command\": \"gcc -c -std=c99 -DA=1 -DB=3 -Iother -Iinc -I" + outside
                        + " b.c\", \"file\": \"b.c\"}",
                "]");

        HeaderCCGenerator generator = new HeaderCCGenerator(root);
        generator.generateCompileCommands4Headers(List.of(root.resolve("a.c"), root.resolve("b.c")));

        AbstractCompileCommand h = generator.getCcCache().getCompileCommand(header).get();
        assertEquals(Language.C, h.getLanguage());
        assertEquals(Optional.of(Standard.C99), h.getStandard());
        // Only macros equal in both includers are kept. B is 2 in one and 3 in the other, so only
        // A=1 remains.
        assertEquals(Map.of("A", "1"), h.getConstants());
        // The include path keeps the folders the includers have in common, in order, and other is
        // dropped.
        assertEquals(List.of(root.resolve("inc"), outside), h.getIncludePath().getChevronsIncludePath());
        // h2.h is reached only through h.h and still gets C99, so commands pass down the include
        // chain.
        assertEquals(Optional.of(Standard.C99), generator.getCcCache().getCompileCommand(header2).get().getStandard());
        // ext.h lies outside the root, and stdio.h comes from gcc's folders, so both are listed as
        // external.
        assertTrue(generator.getExternalIncludes().contains(external));
        assertTrue(generator.getExternalIncludes().stream().anyMatch(p -> p.endsWith("stdio.h")));

        generator.getCcCache().storeCompileCommands();
        Map<Path, CompileCommandFromDTO> stored = CompileCommandFromDTO.loadToMap(root.resolve("compile_commands.json"));
        // Storing writes the headers into the root JSON beside the two sources.
        assertEquals(Set.of(root.resolve("a.c"), root.resolve("b.c"), header, header2), stored.keySet());
        assertEquals(Optional.of(Standard.C99), stored.get(header).getStandard());
    }
}

import com.dalvevia.compilecommands.BasicCompileCommandGenerator;
import com.dalvevia.compilecommands.CWorkspace;
import com.dalvevia.compilecommands.CompileCommandFromDTO;
import com.dalvevia.compilecommands.HeaderCCGenerator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Example: writes compile_commands.json for a C/C++ folder that has no build, then gives its headers
 * the commands of the sources that include them, and prints the file.
 */
public class GenerateCompileCommands {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        CWorkspace workspace = new CWorkspace.Builder().withCharset(StandardCharsets.UTF_8).build(folder);
        System.out.println("Workspace " + workspace);

        BasicCompileCommandGenerator generator = new BasicCompileCommandGenerator(Paths.get("/usr/bin/gcc"), workspace);
        generator.excludeHeaders();
        generator.generateFile();
        Path compileCommands = folder.resolve("compile_commands.json");

        HeaderCCGenerator headers = new HeaderCCGenerator(folder);
        headers.generateCompileCommands4Headers(CompileCommandFromDTO.loadToMap(compileCommands).keySet());
        headers.getCcCache().storeCompileCommands();

        System.out.println("Wrote " + compileCommands + ":");
        System.out.println(Files.readString(compileCommands));
    }
}

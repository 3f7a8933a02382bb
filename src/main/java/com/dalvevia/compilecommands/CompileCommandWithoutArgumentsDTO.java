/*
 * The serialized form of a compile_commands.json entry, with only directory, command and file, so
 * Gson writes no arguments field. The DTO constructor folds a non-empty arguments list into one
 * command string; otherwise it keeps the command.
 */
package com.dalvevia.compilecommands;

import java.util.StringJoiner;

public class CompileCommandWithoutArgumentsDTO {
    public final String directory;
    public final String command;
    public final String file;

    public CompileCommandWithoutArgumentsDTO(String directory, String command, String file) {
        this.directory = directory;
        // A null command becomes "", so the field is always written.
        this.command = command == null ? "" : command;
        this.file = file;
    }

    public CompileCommandWithoutArgumentsDTO(CompileCommandDTO dto) {
        this.directory = dto.directory;
        if (dto.arguments != null && !dto.arguments.isEmpty()) {
            // Example: gcc, -c, a.c gives "gcc -c a.c". Arguments are joined as they are, without
            // quoting.
            StringJoiner sb = new StringJoiner(" ");
            for (String arg : dto.arguments) {
                sb.add(arg);
            }
            this.command = sb.toString();
        } else {
            // Unlike the other constructor, this can leave the command null.
            this.command = dto.command;
        }
        this.file = dto.file;
    }

    @Override
    public String toString() {
        return "CompileCommand [directory=" + directory + ", command=" + command + ", file=" + file + "]";
    }
}

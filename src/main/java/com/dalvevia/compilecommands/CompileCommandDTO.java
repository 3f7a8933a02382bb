/*
 * Mirrors one compile_commands.json entry as fields that Gson fills by reflection, and reads and
 * writes whole files of such entries. loadToList parses the file as a JSON array with lenient
 * Gson; a missing, unreadable or malformed file gives an empty list. loadToMap keys entries by
 * absolute source path. store writes entries back, with any arguments list folded into a command
 * string.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompileCommandDTO {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompileCommandDTO.class);
    /**
     * Any field may be null when the JSON entry lacks it.
     */
    public final String directory;
    public final String command;
    public final String file;
    public final List<String> arguments;

    public static List<CompileCommandDTO> loadToList(Path compileCommands) {
        // A missing file is not an error: it gives an empty list with nothing logged.
        if (!Files.exists(compileCommands)) {
            return ImmutableList.of();
        }
        try (Reader in = Files.newBufferedReader(compileCommands)) {
            // Lenient mode accepts some non-standard JSON, such as unquoted names.
            Gson gson = new GsonBuilder().setLenient().create();
            List<CompileCommandDTO> ccList = gson.fromJson(in, getType());
            // Gson returns null for empty input, which is mapped to an empty list here.
            return ccList == null ? ImmutableList.of() : ccList;
        } catch (IOException | JsonIOException e) {
            // Full stack trace at debug, and one short line at info.
            LOGGER.debug("Failed to read " + compileCommands + ". Ignoring it...", e);
            LOGGER.info("Failed to read " + compileCommands + ". Ignoring it...");
        } catch (JsonSyntaxException e) {
            LOGGER.debug("Failed to parse " + compileCommands + ". Ignoring it...", e);
            LOGGER.info("Failed to parse " + compileCommands + ". Ignoring it...");
        }
        return ImmutableList.of();
    }

    /**
     * Write failures from out propagate as Gson's JsonIOException; they are not caught here.
     */
    public static void store(List<CompileCommandDTO> compileCommands, Appendable out) {
        List<CompileCommandWithoutArgumentsDTO> toSerialize = new ArrayList<>();
        compileCommands.forEach(cc -> toSerialize.add(new CompileCommandWithoutArgumentsDTO(cc)));
        // Disabling HTML escaping keeps characters such as <, > and = literal in command strings.
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        Type type = new TypeToken<List<CompileCommandWithoutArgumentsDTO>>() {}.getType();
        gson.toJson(toSerialize, type, out);
    }

    /**
     * The anonymous TypeToken subclass captures the generic list type that Gson needs for element
     * binding.
     */
    private static Type getType() {
        return new TypeToken<List<CompileCommandDTO>>() {}.getType();
    }

    /**
     * Loads the compile commands, keyed by the absolute path of their file.
     *
     * @param compileCommands the JSON compile_commands.json file
     */
    public static ImmutableMap<Path, CompileCommandDTO> loadToMap(Path compileCommands) {

        List<CompileCommandDTO> ccList = loadToList(compileCommands);
        ImmutableMap.Builder<Path, CompileCommandDTO> builder = ImmutableMap.builder();

        for (CompileCommandDTO cc : ccList) {
            // Entries without a file are dropped silently.
            if (cc.file == null) {
                continue;
            }
            // Example: file "src/a.c" with directory "/work" gives "/work/src/a.c". Paths are not
            // normalized, so "/work/./a.c" and "/work/a.c" are different keys.
            Path filePath = Paths.get(cc.file);
            if (!filePath.isAbsolute()) {
                if (cc.directory != null) {
                    filePath = Paths.get(cc.directory).resolve(filePath);
                }
            }
            // Reached when the directory is null or itself relative.
            if (!filePath.isAbsolute()) {
                LOGGER.warn("Invalid compile_commands file " + compileCommands + ": paths are relative");
                continue;
            }

            // Of two entries resolving to the same path, the later one wins.
            builder.put(filePath, cc);
        }
        // A plain build() would throw on duplicate keys.
        return builder.buildKeepingLast();
    }

    public CompileCommandDTO(String directory, String command, String file, List<String> arguments) {
        this.directory = directory;
        // A null command leaves the arguments to be used, as in parsed instances.
        this.command = command;
        this.file = file;
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        // Shows whichever form the entry carries.
        if (command != null) {
            return "CompileCommand [directory=" + directory + ", command=" + command + ", file=" + file + "]";
        } else {
            return "CompileCommand [directory=" + directory + ", arguments=" + arguments + ", file=" + file + "]";
        }
    }
}

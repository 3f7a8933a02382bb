package com.dalvevia;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes the small trees the tests work on. */
public final class TestFiles {
    private TestFiles() { }

    /** Writes the lines joined with '\n', creating the parent folders; returns the file. */
    public static Path write(Path file, String... lines) {
        try {
            Files.createDirectories(file.getParent());
            return Files.writeString(file, String.join("\n", lines) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

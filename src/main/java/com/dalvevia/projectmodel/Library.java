package com.dalvevia.projectmodel;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A library file a module depends on, with the name its build knows it by.
 */
public class Library {
    private final String name;
    private final Path file;

    /**
     * Named after the file, e.g. "foo-1.0.jar".
     */
    public Library(Path file) {
        this(file.getFileName().toString(), file);
    }

    public Library(String name, Path file) {
        this.name = name;
        this.file = file;
    }

    public Path getFile() {
        return file;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, file);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Library)) {
            return false;
        }
        Library other = (Library) obj;
        return Objects.equals(name, other.name) && Objects.equals(file, other.file);
    }
}

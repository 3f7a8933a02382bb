/*
 * Collects library entries in a set, keeping only those whose file exists on disk at the moment
 * they are added.
 */
package com.dalvevia.projectmodel;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Libraries {
    private final Set<Library> libraries = new HashSet<>();

    public void add(Library lib) {
        // A library whose file is missing is skipped without error, and getLibraries returns this
        // backing set itself rather than a copy.
        if (lib.getFile().toFile().exists()) {
            this.libraries.add(lib);
        }
    }

    public void add(Path file) {
        this.add(new Library(file));
    }
    
    public Collection<Library> getLibraries() {
        return this.libraries; 
    }
}

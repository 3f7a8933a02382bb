/*
 * Finds build files by walking a directory tree breadth-first from the given root, since
 * directories are appended at the tail and popped from the head. A directory that holds any entry
 * accepted by the predicate contributes that entry and is not searched further, so build files
 * nested below an already found one are never reported. The returned list holds the matching
 * entries themselves, not their directories, and an I/O error while listing propagates to the
 * caller.
 */
package com.dalvevia.projectmodel.internal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BuildRoots {
    private BuildRoots() { }

    public static List<Path> getBuildRoots(final Path root, final Predicate<Path> isBuildFile) throws IOException {
        final Deque<Path> dirs = new ArrayDeque<>();
        dirs.add(root);
        final List<Path> roots = new ArrayList<>();
        while (!dirs.isEmpty()) {
            Path dir = dirs.pop();
            List<Path> subPath;
            try (Stream<Path> list = Files.list(dir)) {
                subPath = list.collect(Collectors.toList());
            }
            // When several entries of one directory match, findAny gives no guarantee about which
            // one is kept, and only that one is recorded.
            final Optional<Path> buildFile = subPath.stream().filter(isBuildFile).findAny();
            if (buildFile.isPresent()) {
                roots.add(buildFile.get());
            } else {
                for (Path path : subPath) {
                    if (Files.isDirectory(path)) {
                        dirs.add(path);
                    }
                }
            }
        }
        return roots;
    }
}

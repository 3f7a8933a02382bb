/*
 * Maps source files to their compile commands, grouped by the compile_commands.json file that
 * governs each folder. A lookup walks up from the source's folder toward root to find that file,
 * then loads and caches its entries as an immutable map. Edits through put or
 * removeNonExistingFile replace a loaded map with a mutable concurrent copy and mark the file in
 * modifiedFiles. storeCompileCommands later writes back only the marked files. An optional white
 * list limits which compile_commands.json files are used.
 */
package com.dalvevia.compilecommands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public final class CompileCommandsCache {
	private static final Logger LOGGER = LoggerFactory.getLogger(CompileCommandsCache.class);

	/**
	 * Keyed by compile_commands.json path. Each value starts as an ImmutableMap from loading and
	 * becomes a ConcurrentHashMap after its first edit; getFileContent and the compute blocks tell
	 * the two apart by type.
	 */
	private final ConcurrentHashMap<Path, Map<Path, AbstractCompileCommand>> compileCommandsCache;
	/**
	 * compile_commands.json paths whose cached entries have changed but are not yet written.
	 */
	private final Set<Path> modifiedFiles;
	/**
	 * Remembers the resolved file for each folder, so each folder walks up at most once.
	 */
	private final ConcurrentHashMap<Path, Path> folderToCCFile;
	/**
	 * One lock per folder. Entries are never removed, so lock and unlock always reach the same
	 * instance.
	 */
	private final ConcurrentHashMap<Path, ReentrantLock> locks;
	private final Path root;
	/**
	 * Empty accepts any readable compile_commands.json; present accepts only the listed paths.
	 */
	private final Optional<ImmutableSet<Path>> ccFilesWhiteList;

	public CompileCommandsCache(final Path root) {
		this(root, Optional.empty());
	}

	public CompileCommandsCache(final Path root, final Optional<Collection<Path>> ccFilesWhiteList) {
		this.root = root;
		this.compileCommandsCache = new ConcurrentHashMap<>();
		this.locks = new ConcurrentHashMap<>();
		this.folderToCCFile = new ConcurrentHashMap<>();
		this.modifiedFiles = Collections.synchronizedSet(new HashSet<>());
		// Copied, so later changes to the caller's collection do not affect filtering.
		this.ccFilesWhiteList = ccFilesWhiteList.map(ImmutableSet::copyOf);
	}

	public Optional<AbstractCompileCommand> getCompileCommand(final Path file) {
		// A relative path, a non-regular file or a path outside root throws
		// IllegalArgumentException.
		Preconditions.checkArgument(file.isAbsolute());
		Preconditions.checkArgument(Files.isRegularFile(file));
		Preconditions.checkArgument(file.startsWith(root));

		final Path parent = file.getParent();
		final Map<Path, ? extends AbstractCompileCommand> compileCommands = getCompileCommands(parent);

		// A null result means the governing file has no entry for this source, which gives an
		// empty Optional.
		return Optional.ofNullable(compileCommands.get(file));
	}

	private Map<Path, ? extends AbstractCompileCommand> getCompileCommands(final Path folder) {
		// Each file is loaded at most once; later calls reuse the cached map, including an edited
		// copy.
		return compileCommandsCache.computeIfAbsent(getCompileCommandsFile(folder),
				path -> ImmutableMap.copyOf(CompileCommandFromDTO.loadToMap(path)));
	}

	public void loadCompileCommand(final Path ccFile) {
		if (Files.isRegularFile(ccFile) && Files.isReadable(ccFile)
				&& (!ccFilesWhiteList.isPresent() || ccFilesWhiteList.get().contains(ccFile))) {
			// Missing, unreadable or non-whitelisted files are skipped, and an already cached file
			// is not reloaded, so pending edits survive.
			compileCommandsCache.computeIfAbsent(ccFile, p -> ImmutableMap.copyOf(CompileCommandFromDTO.loadToMap(p)));
		}
	}

	public Collection<Path> getKnownSources() {
		final LinkedHashSet<Path> sources = new LinkedHashSet<>();
		// The set drops sources listed by several files and keeps first-seen order.
		compileCommandsCache.values().stream().map(Map::keySet).forEach(sources::addAll);
		return sources;
	}

	public Collection<Path> getKnownCCFiles() {
		// A live read-only view, so it reflects later loads.
		return Collections.unmodifiableSet(compileCommandsCache.keySet());
	}

	public Collection<AbstractCompileCommand> getFileContent(final Path path) {
		final Map<Path, AbstractCompileCommand> v = compileCommandsCache.get(path);
		// An immutable map is returned as is; a mutable one is wrapped below so callers cannot
		// edit the cache.
		if (v instanceof ImmutableMap) {
			return v.values();
		}
		if (v == null) {
			return ImmutableList.of();
		}
		return Collections.unmodifiableCollection(v.values());
	}

	// Walks up from the folder towards root until a usable compile_commands.json is found
	private Path getCompileCommandsFile(final Path folder) {
		locks.computeIfAbsent(folder, p -> new ReentrantLock()).lock();
		try {
			Path ccFile = folderToCCFile.get(folder);
			if (ccFile != null) {
				return ccFile;
			}
			ccFile = folder.resolve("compile_commands.json");
			if (!Files.isRegularFile(ccFile) || !Files.isReadable(ccFile)
					|| (ccFilesWhiteList.isPresent() && !ccFilesWhiteList.get().contains(ccFile))) {
				// Example: with root /r, a folder /r/a/b without a usable file, and a usable
				// /r/a/compile_commands.json, the walk resolves to that file and caches it for
				// both folders.
				final Path parent = folder.getParent();
				// The walk stops at root. If nothing usable is found, the unusable candidate in
				// this folder is returned.
				if (parent != null && parent.startsWith(root)) {
					ccFile = getCompileCommandsFile(parent);
				}
			}
			// The result is stored even when it is that fallback, so this folder's files are not
			// checked again.
			folderToCCFile.put(folder, ccFile);
			return ccFile;
		} finally {
			locks.computeIfAbsent(folder, p -> new ReentrantLock()).unlock();
		}
	}

	public boolean removeNonExistingFile() {
		// A read-only pass that collects, for each cached file, the entries whose source is no
		// longer a regular file. Files with no such entries are dropped.
		final Map<Path, List<Path>> missingFiles = compileCommandsCache.entrySet().parallelStream().map(e -> {

			final Path ccFile = e.getKey();
			final List<Path> srcFiles = e.getValue().keySet().parallelStream().filter(p -> !Files.isRegularFile(p))
					.collect(Collectors.toList());
			return new AbstractMap.SimpleEntry<>(ccFile, srcFiles);

		}).filter(e -> !e.getValue().isEmpty()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

		for (final Map.Entry<Path, List<Path>> ccFileWithMissings : missingFiles.entrySet()) {
			final Path ccFile = ccFileWithMissings.getKey();
			final List<Path> missings = ccFileWithMissings.getValue();
			// compute swaps the map atomically. An immutable map is first copied into a
			// ConcurrentHashMap so the entries can be removed.
			compileCommandsCache.compute(ccFile, (p, prev) -> {
				final ConcurrentHashMap<Path, AbstractCompileCommand> map;
				if (prev instanceof ConcurrentHashMap) {
					map = (ConcurrentHashMap<Path, AbstractCompileCommand>) prev;
				} else {
					map = new ConcurrentHashMap<>(prev);
				}
				missings.forEach(map::remove);
				return map;
			});
			modifiedFiles.add(ccFile);
		}
		// True when at least one entry was removed.
		return !missingFiles.isEmpty();
	}

	public void put(final AbstractCompileCommand cc) {
		// The source path itself is passed, so the first probe resolves beneath it. When that
		// probe is not a usable file, the walk continues from the source's folder.
		final Path ccFile = getCompileCommandsFile(cc.getFile());
		compileCommandsCache.compute(ccFile, (key, prev) -> {
			final ConcurrentHashMap<Path, AbstractCompileCommand> map;
			if (prev instanceof ConcurrentHashMap) {
				map = (ConcurrentHashMap<Path, AbstractCompileCommand>) prev;
			} else {
				map = new ConcurrentHashMap<>(prev);
			}
			// Replaces any earlier command for the same source.
			map.put(cc.getFile(), cc);
			return map;
		});

		modifiedFiles.add(ccFile);
	}

	public void storeCompileCommands() {
		final Set<Path> copy;
		// A synchronized set needs its own monitor for a copy-then-clear step. Paths added after
		// the clear, or whose write fails, stay marked and are written by the next call.
		synchronized (modifiedFiles) {
			copy = new HashSet<>(modifiedFiles);
			modifiedFiles.clear();
		}

		// Only the marked files are written, each with its current map.
		compileCommandsCache.entrySet().parallelStream().filter(e -> copy.contains(e.getKey()))
				.forEach(this::storeCompileCommands);
	}

	private void storeCompileCommands(final Map.Entry<Path, Map<Path, AbstractCompileCommand>> ccFile) {
		final Path ccFilePath = ccFile.getKey();
		final List<CompileCommandDTO> fileContent = ccFile.getValue().values().stream()
				.map(AbstractCompileCommand::toDTO).collect(Collectors.toList());
		// Overwrites the whole file with every entry of that map.
		try (BufferedWriter out = Files.newBufferedWriter(ccFilePath, StandardCharsets.UTF_8)) {
			CompileCommandDTO.store(fileContent, out);
		} catch (final IOException e) {
			LOGGER.error("Failed to open file {} to store/append new compile commands", ccFilePath, e);
			// Marked again, so the next call retries it.
			modifiedFiles.add(ccFilePath);
		}
	}

	@Override
	public String toString() {
		final List<AbstractCompileCommand> collect = compileCommandsCache.values().stream()
				.flatMap(m -> m.values().stream()).collect(Collectors.toList());
		return collect.toString();
	}
}

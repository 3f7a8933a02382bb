/*
 * Represents one source file on disk, with its path made absolute once at construction against the
 * current working directory. Its include list is read lazily: the first getIncludes reads the
 * whole file in the given charset, parses it with HeaderCCGenerator.getIncludes, and caches the
 * result. setIncludes presets or replaces that list, and a later getIncludes then never reads the
 * file.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class CBasicCompilationUnit implements ICCompilationUnit {

	/**
	 * Null until parsed or set.
	 */
	private ImmutableList<String> includes;
	private final Path fullPath;
	private final Path absolutePath;
	private final Charset charset;
	
	public CBasicCompilationUnit(Path fullRelativePath, Charset charset) {
		this.fullPath = fullRelativePath;
		this.absolutePath = fullRelativePath.toAbsolutePath();
		this.charset = charset;
	}

	@Override
	public ImmutableList<String> getIncludes() {
		if (this.includes == null) {
			try {
				String source = FileUtils.readFileToString(fullPath.toFile(), charset);
				this.includes = HeaderCCGenerator.getIncludes(source);	
			} catch (IOException e) {
				// The IOException is wrapped unchecked because the interface method declares none.
				throw new RuntimeException("Unable to read file content", e);
			}
		}
		return includes;
	}

	@Override
	public Path getAbsolutePath() {
		return absolutePath;
	}

	@Override
	public void setIncludes(ImmutableList<String> includes) {
		this.includes = includes;
	}
	
	@Override
	public Path getRelativePath() {
		return fullPath;
	}

	@Override
	public String getFileName() {
		return this.fullPath.getFileName().toString();
	}

	@Override
	public String toString() {
		return fullPath.toString();
	}

}

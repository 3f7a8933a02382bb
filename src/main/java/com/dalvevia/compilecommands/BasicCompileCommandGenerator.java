/*
 * Produces one compile command for each workspace compilation unit that the exclusion predicate
 * does not reject, and can write them to compile_commands.json. A unit's include folders are built
 * in order: the parent directory of each resource the include graph makes visible to it, passed
 * through the include path transformer, then the additional folders, then the system folders of
 * its language. Both the system folders and the include graph are fixed in the constructor. The
 * setters affect only generate calls made after them.
 */
package com.dalvevia.compilecommands;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.dalvevia.compilecommands.AbstractCompileCommand.Language;
import com.dalvevia.compilecommands.AbstractCompileCommand.Standard;
import com.dalvevia.compilecommands.CLIIncludePathExtractor.IncludePath;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class BasicCompileCommandGenerator {
	/**
	 * Can be changed by setCompiler, but the system folders were already fetched with the compiler
	 * given to the constructor.
	 */
	private Path compiler;
	private final IncludesGraph graph;
	private final CWorkspace workspace;
	private final ImmutableSet<Path> cSystemIncludes;
	private final ImmutableSet<Path> cppSystemIncludes;

	
	/**
	 * By default decides the language from the extension of the unit's relative path.
	 */
	private Function<ICCompilationUnit, Language> languageProvider;
	private Function<Path, Path> includePathTransformer = p-> p;
	private Function<Path, Path> workingPathTransformer = p-> p;
	private Predicate<ICCompilationUnit> exclusionPredicate = Predicates.alwaysFalse();
	/**
	 * Appended after the graph folders and never passed through includePathTransformer.
	 */
	private final List<Path> additionalIncludes = new ArrayList<>();

	/**
	 * The SystemIncludesCache belongs to this generator alone and is queried with the
	 * constructor's compiler.
	 */
	public BasicCompileCommandGenerator(Path compiler, CWorkspace ws) {
		this(compiler, ws, new Function<AbstractCompileCommand.Language, ImmutableSet<Path>>() {
			private final SystemIncludesCache includes = new SystemIncludesCache();

			@Override
			public ImmutableSet<Path> apply(Language language) {
				return includes.getSystemIncludes(language, compiler);
			}
		});
	}

	public BasicCompileCommandGenerator(Path compiler, CWorkspace ws,
			Function<Language, ImmutableSet<Path>> systemIncludesProvider) {
		this.compiler = compiler;
		this.workspace = ws;
		// Both languages are queried right away, so system folders are looked up even when the
		// workspace holds only one language.
		this.cSystemIncludes = systemIncludesProvider.apply(Language.C);
		this.cppSystemIncludes = systemIncludesProvider.apply(Language.CPP);
		this.graph = IncludesGraph.build(ws.getResources(), ws.getDirectory());
		this.languageProvider = new Function<ICCompilationUnit, Language>() {
			@Override
			public Language apply(ICCompilationUnit cu) {
				return CExtensionBasedLanguageProvider.SINGLETON.apply(cu.getRelativePath());
			}
		};
	}

	public void addAdditionalInclude(Path additionalIncludedDir) {
		additionalIncludes.add(additionalIncludedDir);
	}

	public void setIncludePathTransformer(Function<Path, Path> pathTransformer) {
		this.includePathTransformer = pathTransformer;
	}
	public void setWorkingPathTransformer(Function<Path, Path> workingPathTransformer) {
		this.workingPathTransformer = workingPathTransformer;
	}

	/**
	 * Replaces any predicate set earlier, and setExclusionPredicate later replaces this one.
	 */
	public void excludeHeaders() {
		setExclusionPredicate(new Predicate<ICCompilationUnit>() {
			@Override
			public boolean test(ICCompilationUnit cu) {
				return CExtensionBasedLanguageProvider.SINGLETON.isHeader(cu.getRelativePath());
			}
		});
	}
	
	public void setExclusionPredicate(Predicate<ICCompilationUnit> exclusionPredicate) {
		this.exclusionPredicate = exclusionPredicate;
	}

	public void setLanguageProvider(Function<ICCompilationUnit, Language> languageProvider) {
		this.languageProvider = languageProvider;
	}

	
	/**
	 * Keeps the workspace's order and rebuilds every command on each call.
	 */
	public List<SimpleCompileCommand> generate() {
		List<SimpleCompileCommand> commands = new ArrayList<>();
		for (ICCompilationUnit cu: workspace.getResources()) {
			if (!exclusionPredicate.test(cu))
				commands.add(build(cu));
		}
		return commands;
	}

	/**
	 * Creates or overwrites compile_commands.json in UTF-8, since newBufferedWriter truncates by
	 * default.
	 */
	public void generateFile(Path outputDirectory) throws IOException {
		Path outputFile = outputDirectory.resolve("compile_commands.json");
		List<CompileCommandDTO> content = generate().stream().map(cc -> cc.toDTO()).collect(Collectors.toList());
		try (BufferedWriter out = Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8)) {
			CompileCommandDTO.store(content, out);
		}
	}
	
	public void generateFile() throws IOException {
		generateFile(workspace.getDirectory());
	}
	
	public IncludesGraph getGraph() {
		return graph;
	}
	public void setCompiler(Path compiler) {
		this.compiler = compiler;
	}
	
	/**
	 * The LinkedHashSet merges folders shared by several headers before the transformer runs.
	 * Additional and system folders are added without that check, so they can repeat a graph
	 * folder.
	 */
	private SimpleCompileCommand build(ICCompilationUnit resource) {
		Set<ICCompilationUnit> included = graph.getVisibleResources(resource);
        Set<Path> includedPaths = new LinkedHashSet<>();
		for (ICCompilationUnit includedFile : included) {

			Path directory = includedFile.getAbsolutePath().getParent();

			includedPaths.add(directory);
		}

		List<Path> includedPathList = new ArrayList<>();
		for(Path i: includedPaths)
				includedPathList.add(includePathTransformer.apply(i));
		for (Path additionalInclude: additionalIncludes)
			includedPathList.add(additionalInclude);

		Language language = language(resource);
		Optional<Standard> std;
		// Any language other than C, OTHER included, gets the workspace C++ standard and the C++
		// system folders.
		if (language == Language.C) {
			std = Optional.of(workspace.getCStd());
			includedPathList.addAll(this.cSystemIncludes);
		} else {
			std = Optional.of(workspace.getCppStd());
			includedPathList.addAll(this.cppSystemIncludes);
		}
		ImmutableList<Path> includePaths = ImmutableList.copyOf(includedPathList);
		// The same list serves quoted and angle includes, and the source file's own folder is
		// searched first. The macro map is always empty.
		IncludePath includePath = new IncludePath(includePaths, includePaths, true);
		Map<String, String> constants = new HashMap<>();
		return HeaderCCGenerator.newCompileCommand(this.compiler,
                workingPathTransformer.apply(resource.getAbsolutePath()),
				language, std, constants,
				includePath);
	}

	private Language language(ICCompilationUnit cu) {
		return languageProvider.apply(cu);
	}
}

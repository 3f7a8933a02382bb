/*
 * Builds a read-only graph of which compilation units each unit reaches through "#include", then
 * answers lookups against it. build adds every unit as a vertex and picks an include resolver per
 * unit: the unit's compile command when one is found, otherwise a file-name match against the
 * other units. It then walks each unit's includes breadth-first, linking the starting unit to
 * every unit it reaches. Finally it closes the graph transitively and wraps it so it cannot be
 * changed. getVisibleResources then reads the outgoing edges of a unit.
 */
package com.dalvevia.compilecommands;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jgrapht.alg.TransitiveClosure;
import org.jgrapht.graph.AsUnmodifiableGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A graph of "#include" (file inclusion) relations between compilation unit files.
 */
public class IncludesGraph {
  private static final Logger LOGGER = LoggerFactory.getLogger(IncludesGraph.class);

  /**
   * One vertex per unit given to build; an edge from A to B means B is reachable from A through
   * one or more resolved includes.
   */
  private final AsUnmodifiableGraph<ICCompilationUnit, DefaultEdge> graph;

  public static IncludesGraph build(List<ICCompilationUnit> resources, Path projectRoot) {
    CompileCommandsCache ccCache = new CompileCommandsCache(projectRoot);
    final SimpleDirectedGraph<ICCompilationUnit, DefaultEdge> graph =
        new SimpleDirectedGraph<ICCompilationUnit, DefaultEdge>(DefaultEdge.class);

    // Keyed by absolute path, so a resolved include counts only when its path equals a unit's
    // absolute path exactly.
    HashMap<Path, ICCompilationUnit> resourcesMap = new HashMap<>();
    for (ICCompilationUnit resource : resources) {
      resourcesMap.put(resource.getAbsolutePath(), resource);
      graph.addVertex(resource);
    }
    Map<String, List<ICCompilationUnit>> resourcesByName = resourcesByNameMap(resources);

    for (Map.Entry<Path, ICCompilationUnit> entry : resourcesMap.entrySet()) {
      ICCompilationUnit resource = entry.getValue();
      Path resourcePath = entry.getKey();
      // The starting unit's compile command, or its absence, picks one resolver, which is then
      // applied to every include met during that unit's traversal, nested headers included.
      Optional<AbstractCompileCommand> compileCommandOpt = ccCache.getCompileCommand(resourcePath);
      Function<String, Set<Path>> includeResolver;
      if (compileCommandOpt.isPresent()) {
        // Use compile command to resolve "#include" file when possible
        AbstractCompileCommand compileCommand = compileCommandOpt.get();
        includeResolver = t -> compileCommand.resolveInclude(t);
      } else {
        // Logged only for units that actually have includes, since the others need no resolver.
        if (!resource.getIncludes().isEmpty()) {
          LOGGER.trace("No compile command found for file {}: includes will be discovered if possible",
                       resource.getAbsolutePath());
        }
        // Use a simple (and limited) logic for resolving "#include" files
        // WARN: this algorithm may return wrong dependency graph in case of ambiguity
        includeResolver = t -> {
          // Candidates are judged against the starting unit, whose directory breaks ties, and
          // matches are mapped back to absolute paths so both resolvers return the same type.
          Set<ICCompilationUnit> discovered = basicIncludeDiscovery(resource, t, resourcesByName);
          return discovered.stream().map(r ->r.getAbsolutePath()).collect(Collectors.toSet());
        };

      }
      fillIncludeGraph(graph, resourcesMap, includeResolver, resource);
    }

    // After this, whenever A→B and B→C exist, A→C exists too, so a unit's outgoing edges cover
    // everything it transitively includes.
    TransitiveClosure.INSTANCE.closeSimpleDirectedGraph(graph);
    return new IncludesGraph(new AsUnmodifiableGraph<>(graph));
  }

  /**
   * Traverses includes from one starting unit and adds an edge from that unit to each known unit
   * reached, however deep.
   */
  private static void fillIncludeGraph(SimpleDirectedGraph<ICCompilationUnit, DefaultEdge> graph,
                                       HashMap<Path, ICCompilationUnit> resourcesMap,
                                       Function<String, Set<Path>> includeResolver,
                                       ICCompilationUnit resource) {
    // Breadth-first analysis of #include dependencies
    Set<ICCompilationUnit> done = new HashSet<>();
    // Seeding done with the starting unit makes an include cycle back to it be ignored, so the
    // graph is never asked for a self-loop, which SimpleDirectedGraph rejects.
    done.add(resource);
    ArrayDeque<ICCompilationUnit> todo = new ArrayDeque<>();
    todo.add(resource);
    while(!todo.isEmpty()) {
      ICCompilationUnit currRes = todo.poll();

      for (String includeArg : currRes.getIncludes()) {
        Set<Path> includedPaths;
        try {
          // A resolver failure with IllegalArgumentException is treated as resolving to nothing,
          // so the traversal goes on with the next include.
          includedPaths = includeResolver.apply(includeArg);
        } catch (IllegalArgumentException e) {
          LOGGER.warn("Cannot resolve #include {} found in {}", includeArg, currRes.getRelativePath());
          includedPaths = ImmutableSet.of();
        }
        for (Path includedPath : includedPaths) {
          // Check if the included file is part of known compilation units
          ICCompilationUnit includedResource = resourcesMap.get(includedPath);
          if (includedResource != null) {
            // done.add returns false for a unit already reached, so each unit is queued and linked
            // once per starting unit even across cycles or diamond includes; edges always start at
            // the starting unit, not at currRes.
            if (done.add(includedResource)) {
              todo.add(includedResource);
              graph.addEdge(resource, includedResource);
            }
          } else {
            // Paths outside the known units are dropped and not traversed further.
            LOGGER.trace("Found included file {} (from {}), but it is not an CompilationUnit",
                         includedPath, currRes.getRelativePath());
          }
        }
      }
    }
  }

  /**
   * Groups units by bare file name, keeping input order within each group; that order later
   * decides ties in findInResourceDirectory.
   */
  private static Map<String, List<ICCompilationUnit>> resourcesByNameMap(List<ICCompilationUnit> resources) {
    Map<String, List<ICCompilationUnit>> map = new HashMap<>();
    for(ICCompilationUnit resource : resources) {
      map.computeIfAbsent(resource.getFileName(), n -> new ArrayList<>()).add(resource);
    }
    return map;
  }

  private static Set<ICCompilationUnit> basicIncludeDiscovery(ICCompilationUnit from,
                                                             String includeArg,
                                                             Map<String, List<ICCompilationUnit>> resourcesByName) {
    Set<ICCompilationUnit> discovered = new HashSet<>();
      // Strips quotes and angle brackets, e.g. "<sys/foo.h>" becomes sys/foo.h, looked up by its
      // file name foo.h.
      String included = includeArg.replace("\"", "")
                                  .replace("<", "")
                                  .replace(">", "");
      Path path = Paths.get(included);
      String fileName = path.getFileName().toString();
      List<ICCompilationUnit> potentials = new ArrayList<>();
      List<ICCompilationUnit> resourcesForFile = resourcesByName.get(fileName);
      if (resourcesForFile != null) {
        for (ICCompilationUnit candidate : resourcesForFile) {
          // Path.endsWith compares whole name elements: a/sys/foo.h matches sys/foo.h but
          // a/xsys/foo.h does not.
          if (candidate.getRelativePath().endsWith(included)) {
            potentials.add(candidate);
          }
        }
      }
      // With two or more matches, the first one under the including unit's directory is kept; if
      // none is there, the ambiguity stays.
      if (potentials.size() > 1) {
        // Prefer a candidate located under the directory of the including file
        Optional<ICCompilationUnit> inDirectory = findInResourceDirectory(from, potentials);
        if (inDirectory.isPresent()) {
          potentials = ImmutableList.of(inDirectory.get());
        }
      }
      // Only a single remaining candidate is accepted; zero or several yield an empty set, so
      // ambiguous includes add no edge.
      if (potentials.size() == 1) {
        // check potential includes
        ICCompilationUnit candidate = potentials.get(0);
        LOGGER.trace("Discovered include: {} for {} in {}",
                     candidate.getRelativePath(), includeArg, from.getRelativePath());
        discovered.add(candidate);
      } else if (includeArg.contains("<")) {
        LOGGER.trace("Unable to discover include for {} in {} ({} alternatives) : {}",
                     includeArg, from.getRelativePath(), potentials.size(), potentials);
      } else {
        LOGGER.trace("Unable to discover include for {} in {} ({} alternatives) : {}",
                     includeArg, from.getRelativePath(), potentials.size(), potentials);
      }
      return discovered;
  }

  /**
   * Returns the first candidate, in list order, whose relative path lies under the directory of
   * the given unit.
   */
  private static Optional<ICCompilationUnit> findInResourceDirectory(ICCompilationUnit resource,
                                                                   List<ICCompilationUnit> candidates) {
    Path fromPath = resource.getRelativePath();
    Path fromPathDir = fromPath.getParent();
    // A unit at the project root has no parent directory, so no candidate is preferred.
    if (fromPathDir != null) {
      for (ICCompilationUnit candidate : candidates) {
        Path cpath =  candidate.getRelativePath();
        // startsWith matches whole name elements, so candidates in subdirectories of that
        // directory also qualify.
        if (cpath.startsWith(fromPathDir)) {
          return Optional.of(candidate);
        }
      }
    }
    return Optional.empty();
  }

  private IncludesGraph(AsUnmodifiableGraph<ICCompilationUnit, DefaultEdge> graph) {
    this.graph = graph;
  }

  /**
   * Returns every unit transitively included by from, read from the closed graph's outgoing edges;
   * the vertices are exactly the units given to build.
   */
  public Set<ICCompilationUnit> getVisibleResources(ICCompilationUnit from) {
    return this.graph.outgoingEdgesOf(from).stream().map(graph::getEdgeTarget).collect(Collectors.toSet());
  }



}

package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedMultiGraph;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

/**
 * Offer general methods to use on graph.
 * 
 */
public class GraphUtils {

	/**
	 * From a list of edges, find the final key reached by following them, the edges
	 * being compared directly with the edges of the graph.
	 * @param original Node the path start from.
	 * @param edges Edges the path use
	 * @param graph Graph to find the path on
	 * @param edgeType used in the error message if path cannot be found
	 * @param keyType used in the error message if path cannot be found
	 * @param <K> Type of the keys of the graph
	 * @param <V> Type of the values of the graph
	 * @param <E> Type of the edges of the graph
	 * @return K the final node of the path
	 * @throws IllegalArgumentException if there is no path defined on the provided edges
	 */
	public static <K, V, E> K getKey(K original, List<E> edges, IDirectedMultiGraph<K, V, E> graph, String edgeType, String keyType) throws IllegalArgumentException {
		// The identity transformer makes the followed edges the graph's own edges, so each step
		// compares them directly with equals.
		return getKey(original, edges, graph, Function.identity(), edgeType, keyType);
	}

	/**
	 * From a list of edge relations, find the sequence of keys traversed by comparing
	 * the provided edge identifier with the edge itself.
	 * If the edge value and the edge identifier is different transformer function
	 * is needed.
	 * @param original Node the path start from.
	 * @param edges Edges the path use
	 * @param graph Graph to find the path on
	 * @param transformer function to scan more easily edge tprovidede
	 * @param edgeType used in debug mode if path cannot be found
	 * @param keyType used in debug mode if path cannot be found
	 * @param <K> Type of the keys of the graph
	 * @param <V> Type of the values of the graph
	 * @param <E> Type of the edges of the graph
	 * @param <EdgeToFollowT> Type of the edge to follow (E if identity transformer)
	 * @return K the final node of the path
	 * @throws IllegalArgumentException if there is on path defined on the provided edges
	 */
	public static <K, V, E, EdgeToFollowT> K getKey(K original, List<EdgeToFollowT> edges, IDirectedMultiGraph<K, V, E> graph, Function<E, EdgeToFollowT> transformer, String edgeType, String keyType) {
		// An empty edge list returns original unchanged, without checking that it is in the graph.
		K current = original;
		for (EdgeToFollowT edge : edges) {
			boolean found = false;
			Map<K, Collection<E>> reachablePairs = graph.getEdgesFrom(current);
			// The labeled break leaves both loops at the first match. If several targets have an
			// equal edge, the first one in the map's iteration order is followed and the others
			// are never tried.
			loopEdgesReachable:
			for (Entry<K, Collection<E>> reachablePair : reachablePairs.entrySet()) {
				for (E reachableEdge : reachablePair.getValue()) {
					// Getting the provided edge type
					if (transformer.apply(reachableEdge).equals(edge)) {
						found = true;
						current = reachablePair.getKey();
						break loopEdgesReachable;
					}
				}
			}
			
			if (!found) {
				// A missing node and a missing edge get different messages. A node whose value is
				// null is reported as missing.
				if (graph.get(current) == null) {
					throw new IllegalArgumentException("There is no " + keyType + " '" + current + "' in graph. Availables " + keyType + " are : " + graph.keySet() + ".");
				} else {
					// The available edges are listed after passing through the transformer, so
					// they appear in the same form as the requested edge, e.g. "a, b".
					StringBuilder availableEdgesBuilder = new StringBuilder();
					boolean first = true;
					for (Entry<K, Collection<E>> reachablePair : reachablePairs.entrySet()) {
						for (E reachableEdge : reachablePair.getValue()) {
							if (!first) {
								availableEdgesBuilder.append(", ");
							}
							availableEdgesBuilder.append(transformer.apply(reachableEdge));
							first = false;
						}
					}
					throw new IllegalArgumentException("There is no " + edgeType + " '" + edge + "' starting from " + keyType + " '" + current + "'. Availables " + edgeType + " are: " + availableEdgesBuilder + ".");
				}
			}
		}
		return current;
	}
	
	/**
	 * From a list of edge relations, find the sequence of keys traversed by comparing
	 * the provided edge identifier with the edge itself if the edge value and
	 * the edge identifier is different transformer function is needed.
	 * Current implementation doesn't take in consideration multi-edges.
	 * @param original Node the path start from.
	 * @param edges Edges the path use
	 * @param graph Graph to find the path on
	 * @param transformer function to scan more easily edge tprovidede
	 * @param <K> Type of the keys of the graph
	 * @param <V> Type of the values of the graph
	 * @param <E> Type of the edges of the graph
	 * @param <EdgeToFollowT> Type of the edge to follow (E if identity transformer)
	 * @return K the final node of the path or null if there is no path.
	 */
	public static <K, V, E, EdgeToFollowT> K getKey(K original, List<EdgeToFollowT> edges, IDirectedGraph<K, V, E> graph, Function<E, EdgeToFollowT> transformer) {
		// Each edge costs one recursion level and one subList view, so very long paths use stack
		// depth in proportion.
		Iterator<EdgeToFollowT> iterator = edges.iterator();
		if (iterator.hasNext()) {
			EdgeToFollowT edgeToFind = iterator.next();
			Map<K, E> reachablePairs = graph.getEdgesFrom(original);
			for (Entry<K, E> reachablePair : reachablePairs.entrySet()) {
				// Getting the provided edge type
				if (transformer.apply(reachablePair.getValue()).equals(edgeToFind)) {
					// Follow the remaining edges from the reached node
					return getKey(reachablePair.getKey(), edges.subList(1, edges.size()), graph, transformer);
				}
			}
			// No edge leaving this node matches the requested edge.
			return null;
		} else {
			// All edges are consumed, so the node reached so far is the answer; an empty list
			// returns original.
			return original;
		}
	}
	
	/**
	 * Transform all the vertices and edges of the provided graph to take a transformer
	 * as argument.
	 * @param input Graph to transform
	 * @param verticeTransformer Transform the vertices into another
	 * @param edgeTransformer Transform the edges into another
	 * @param <K> Type of the keys of the graph
	 * @param <V> Type of the values of the graph
	 * @param <OutputVerticeT> Type of the output vertices
	 * @param <E> Type of the edges of the graph
	 * @param <OutputEdgeT> Type of the output edges
	 * @return a new IDirectedGraph of the input graph value mapped through transformer function
	 */
	public static <K, V, OutputVerticeT, E, OutputEdgeT> IDirectedGraph<K, OutputVerticeT, OutputEdgeT> transformValues(final IDirectedGraph<K, V, E> input, Function<V, OutputVerticeT> verticeTransformer, Function<E, OutputEdgeT> edgeTransformer) {
		final IDirectedGraph<K, OutputVerticeT, OutputEdgeT> graph = new DirectedGraph<>();
		// Add all vertices
		for (Entry<K, V> pair : input.entrySet()) {
			// Every vertex is added before any edge, so setEdge always finds both endpoints.
			graph.addNode(pair.getKey(), verticeTransformer.apply(pair.getValue()));
		}
		// Add all edges
		for (K fr : input.keySet()) {
			for (Entry<K, E> pair : input.getEdgesFrom(fr).entrySet()) {
				final K to = pair.getKey();
				// Keys are reused as they are; only values and edges go through the transformers.
				graph.setEdge(fr, to, edgeTransformer.apply(pair.getValue()));
			}
		}
		return graph;
	}
	
	/**
	 * Transform all the vertices and edges of the provided IDirectedMultiGraph graph to take a transformer
	 * as argument.
	 * @param input Graph to transform
	 * @param verticeTransformer Transform the vertices into another
	 * @param edgeTransformer Transform the edges into another
	 * @param <K> Type of the keys of the graph
	 * @param <V> Type of the values of the graph
	 * @param <OutputVerticeT> Type of the output vertices
	 * @param <E> Type of the edges of the graph
	 * @param <OutputEdgeT> Type of the output edges
	 * @return a new IDirectedMultiGraph of the input graph mapped through transformer function
	 */
	public static <K, V, OutputVerticeT, E, OutputEdgeT> IDirectedMultiGraph<K, OutputVerticeT, OutputEdgeT> transformValues(final IDirectedMultiGraph<K, V, E> input, Function<V, OutputVerticeT> verticeTransformer, Function<E, OutputEdgeT> edgeTransformer) {
		final IDirectedMultiGraph<K, OutputVerticeT, OutputEdgeT> graph = new DirectedMultiGraph<>();
		// Add all vertices
		for (Entry<K, V> pair : input.entrySet()) {
			graph.addNode(pair.getKey(), verticeTransformer.apply(pair.getValue()));
		}
		// Add all edges
		for (K fr : input.keySet()) {
			for (Entry<K, Collection<E>> pair : input.getEdgesFrom(fr).entrySet()) {
				final K to = pair.getKey();
				// Transformed edges that become equal collapse into one, e.g. two edges both
				// mapped to "x" leave a single "x" between the pair.
				final Set<OutputEdgeT> edges = new HashSet<>();
				for (E e : pair.getValue()) {
					edges.add(edgeTransformer.apply(e));
				}
				// Every source and target pair that had edges in the input gets one set, even if a
				// transformer returns null for every edge in it.
				graph.setEdge(fr, to, edges);
			}
		}
		return graph;
	}
	
	
}

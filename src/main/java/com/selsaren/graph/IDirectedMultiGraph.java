package com.selsaren.graph;

import java.util.Collection;

/**
 * A directed graph with any number of edges from a node to another: the edge between two nodes of the
 * underlying {@link IDirectedGraph} is the collection of their edges.
 *
 * @param <K> the type used to reference Graph entities
 * @param <V> the type of the Graph entities
 * @param <E> the type of the edges of the graph
 */
public interface IDirectedMultiGraph<K, V, E> extends IDirectedGraph<K, V, Collection<E>> {

	/**
	 * Adds an edge between two existing nodes.
	 *
	 * @param from the key of the source node
	 * @param to the key of the target node
	 * @param edge the edge
	 */
	void addEdge(K from, K to, E edge);

	/**
	 * @return all the single edges of the graph
	 */
	Collection<E> getSingleEdges();

}

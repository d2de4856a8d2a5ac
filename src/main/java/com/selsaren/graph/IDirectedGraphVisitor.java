package com.selsaren.graph;

import com.selsaren.graph.impl.VisitException;

/**
 * A visitor of the nodes of a {@link IDirectedGraph}.
 *
 * @param <K> the type used to reference Graph entities
 * @param <V> the type of the Graph entities
 * @param <E> the type of the edges of the graph
 */
public interface IDirectedGraphVisitor<K, V, E> {

	/**
	 * The direction of a visit.
	 */
	enum VisitDirection {
		/** From the nodes without incoming edges, along the edges */
		DIRECT,
		/** From the nodes without outgoing edges, against the edges */
		INDIRECT
	}

	/**
	 * Visits a node.
	 *
	 * @param key the key of the node
	 * @param value the node
	 * @throws VisitException to stop the visit
	 */
	void visit(K key, V value) throws VisitException;

}

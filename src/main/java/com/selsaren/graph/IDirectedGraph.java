package com.selsaren.graph;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A directed graph: a map of its nodes by key, with at most one edge from a node to another.
 *
 * @param <K> the type used to reference Graph entities
 * @param <V> the type of the Graph entities
 * @param <E> the type of the edges of the graph
 */
public interface IDirectedGraph<K, V, E> extends Map<K, V> {

	/**
	 * Adds a node.
	 *
	 * @param key the key of the node
	 * @param value the node
	 */
	void addNode(K key, V value);

	/**
	 * Sets the edge between two existing nodes.
	 *
	 * @param from the key of the source node
	 * @param to the key of the target node
	 * @param edge the edge
	 * @return the edge it replaces, or <code>null</code>
	 */
	E setEdge(K from, K to, E edge);

	/**
	 * Removes the edge between two nodes, if any.
	 *
	 * @param from the key of the source node
	 * @param to the key of the target node
	 */
	void removeEdge(K from, K to);

	/**
	 * @param from the key of the source node
	 * @param to the key of the target node
	 * @return <code>true</code> if there is an edge between the nodes
	 */
	boolean hasEdge(K from, K to);

	/**
	 * @param from the key of the source node
	 * @param to the key of the target node
	 * @return the edge between the nodes, or <code>null</code>
	 */
	E getEdge(K from, K to);

	/**
	 * @param from the key of a node
	 * @return the edges leaving the node, by target node
	 */
	Map<K, E> getEdgesFrom(K from);

	/**
	 * @param to the key of a node
	 * @return the edges reaching the node, by source node
	 */
	Map<K, E> getEdgesTo(K to);

	/**
	 * @return all the edges of the graph
	 */
	Collection<E> getEdges();

	/**
	 * @param from the key of a node
	 * @param edge an edge leaving that node
	 * @return the target of the edge, or <code>null</code>
	 */
	K getTo(K from, E edge);

	/**
	 * Moves a node and its edges to another key.
	 *
	 * @param existingKey the key of the node
	 * @param newKey its new key, not used yet
	 */
	void moveKey(K existingKey, K newKey);

	/**
	 * @param included keys of nodes
	 * @return these keys and the keys of all the nodes they can be reached from
	 */
	Set<K> getReachers(Set<K> included);

	/**
	 * @param included keys of nodes
	 * @return the keys of all the nodes reached from these nodes
	 */
	Set<K> getReached(Set<K> included);

	/**
	 * @param filter the filter of the edges to keep
	 * @return a copy of the graph with the same nodes, and only the edges matching the filter
	 */
	IDirectedGraph<K, V, E> filterEdges(Predicate<E> filter);

	/**
	 * @return <code>true</code> if the graph has no cycle
	 */
	boolean isAcyclic();

}

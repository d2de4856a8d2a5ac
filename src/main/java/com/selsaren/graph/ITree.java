package com.selsaren.graph;

import java.util.Collection;

/**
 * A tree: a directed graph with a root, where every other node has exactly one parent.
 *
 * @param <K> the type used to reference the nodes
 * @param <V> the type of the nodes
 * @param <E> the type of the edges
 */
public interface ITree<K, V, E> extends IDirectedGraph<K, V, E> {

	/**
	 * @return the key of the root, <code>null</code> for an empty tree
	 */
	K getRoot();

	/**
	 * @param node the key of a node
	 * @return the keys of its children
	 */
	Collection<K> getChildren(K node);

	/**
	 * @param node the key of a node
	 * @return the key of its parent, <code>null</code> for the root
	 */
	K getParent(K node);

	/**
	 * Adds a child to a node.
	 *
	 * @param parent the key of the parent
	 * @param node the key of the child
	 * @param value the child
	 * @param edge the edge from the parent to the child
	 */
	void addChild(K parent, K node, V value, E edge);

	/**
	 * Replaces a node and its descendants by a subtree, whose root takes the key of the node.
	 *
	 * @param node the key of the node
	 * @param subtree the subtree
	 */
	void replaceSubtree(K node, ITree<K, V, E> subtree);

}

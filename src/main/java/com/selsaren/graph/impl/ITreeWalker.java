package com.selsaren.graph.impl;

import com.selsaren.graph.ITree;

/**
 * The constract of a tree walker.
 *
 */
public interface ITreeWalker<K, V, E, C> {

	/**
	 * Walk on a tree.
	 * @param tree the tree on witch walk.
	 * @param visitor the object wich will visit the tree.
	 */
	public void walk(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor);

}

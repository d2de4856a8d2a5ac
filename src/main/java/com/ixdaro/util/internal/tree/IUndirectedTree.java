package com.ixdaro.util.internal.tree;

import java.util.List;

/**
 * A tree whose nodes know both their parent and their children.
 *
 * @param <N> the type of the nodes
 */
public interface IUndirectedTree<N extends IUndirectedTree.INode<N>> {

	/**
	 * Returns the root of the tree.
	 *
	 * @return the root
	 */
	N getRoot();

	/**
	 * Replaces a node of the tree by another node at the same place.
	 *
	 * @param oldNode the node to replace
	 * @param newNode the node replacing it
	 */
	void replaceNode(N oldNode, N newNode);

	/**
	 * A node of an {@link IUndirectedTree}.
	 *
	 * @param <N> the type of the nodes
	 */
	interface INode<N extends INode<N>> {

		/**
		 * Returns the parent of the node.
		 *
		 * @return the parent, or {@code null} for the root
		 */
		N getParent();

		/**
		 * Returns the children of the node.
		 *
		 * @return the children, empty for a leaf
		 */
		List<N> getChildren();
	}
}

package com.selsaren.graph.impl;

import com.selsaren.graph.ITree;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Walks a tree from its root in breadth first order: the root, then its children, then their children...
 * <p>
 * The walk stops when the visitor returns <code>false</code> or throws a {@link VisitException}.
 */
public class BfsTreeWalker<K, V, E, C> implements ITreeWalker<K, V, E, C> {

	@Override
	public void walk(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
		// An empty tree is not visited, and no context is created for it.
		if (tree.getRoot() == null) {
			return;
		}
		final C context = visitor.createContext(tree);
		final Queue<K> queue = new ArrayDeque<>();
		queue.offer(tree.getRoot());
		try {
			while (!queue.isEmpty()) {
				final K node = queue.poll();
				// Returning false ends the walk, and nodes still queued are never visited.
				if (!visitor.visit(node, context)) {
					return;
				}
				queue.addAll(tree.getChildren(node));
			}
		} catch (VisitException e) {
			// The visitor broke the walk.
		}
	}

}

package com.selsaren.graph.impl;

import com.selsaren.graph.ITree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Walks a tree from its root in depth first order: a node, then the subtree of each of its children in turn.
 * <p>
 * The walk stops when the visitor returns <code>false</code> or throws a {@link VisitException}.
 */
public class DfsTreeWalker<K, V, E, C> implements ITreeWalker<K, V, E, C> {

	@Override
	public void walk(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
		// An empty tree is not visited and gets no context.
		if (tree.getRoot() == null) {
			return;
		}
		final C context = visitor.createContext(tree);
		final Deque<K> stack = new ArrayDeque<>();
		stack.push(tree.getRoot());
		try {
			while (!stack.isEmpty()) {
				final K node = stack.pop();
				// Returning false ends the walk, and the nodes still on the stack are skipped.
				if (!visitor.visit(node, context)) {
					return;
				}
				// Pushed in reverse order so that the first child is visited first.
				final List<K> children = new ArrayList<>(tree.getChildren(node));
				// With children a, b, c, the pushes are c, b, a, so a is popped next.
				for (int i = children.size() - 1; i >= 0; --i) {
					stack.push(children.get(i));
				}
			}
		} catch (VisitException e) {
			// The visitor broke the walk.
		}
	}

}

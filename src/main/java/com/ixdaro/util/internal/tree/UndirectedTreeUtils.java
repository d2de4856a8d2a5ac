package com.ixdaro.util.internal.tree;

import com.selsaren.graph.impl.ITreeVisitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks and string representation of {@link IUndirectedTree undirected trees}.
 * <p>
 * The walks give the tree to {@link ITreeVisitor#createContext(Object...)} and stop as soon as
 * the visitor returns {@code false}. The children of a node are read after the node has been
 * visited, so a visitor may replace the node it visits.
 */
public final class UndirectedTreeUtils {

	private UndirectedTreeUtils() {
		// Static helpers only
	}

	/**
	 * Walks a tree in depth-first order, from its root, each node before its children.
	 *
	 * @param tree the tree
	 * @param visitor the visitor
	 * @param <N> the type of the nodes
	 * @param <C> the type of the context of the visitor
	 */
	public static <N extends IUndirectedTree.INode<N>, C> void walkDfs(
			final IUndirectedTree<N> tree,
			final ITreeVisitor<N, C> visitor) {
		// The tree is passed as the only argument of the varargs createContext.
		final C context = visitor.createContext(tree);
		final Deque<N> toVisit = new ArrayDeque<>();
		toVisit.push(tree.getRoot());
		while (!toVisit.isEmpty()) {
			final N node = toVisit.pop();
			if (!visitor.visit(node, context)) {
				return;
			}
			// Copied so the node's own list is left untouched; pushing in reverse makes the first
			// child the next one popped.
			final List<N> children = new ArrayList<>(node.getChildren());
			Collections.reverse(children);
			children.forEach(toVisit::push);
		}
	}

	/**
	 * Walks a tree in breadth-first order, from its root.
	 *
	 * @param tree the tree
	 * @param visitor the visitor
	 * @param <N> the type of the nodes
	 * @param <C> the type of the context of the visitor
	 */
	public static <N extends IUndirectedTree.INode<N>, C> void walkBfs(
			final IUndirectedTree<N> tree,
			final ITreeVisitor<N, C> visitor) {
		final C context = visitor.createContext(tree);
		final Deque<N> toVisit = new ArrayDeque<>();
		toVisit.offer(tree.getRoot());
		while (!toVisit.isEmpty()) {
			final N node = toVisit.poll();
			if (!visitor.visit(node, context)) {
				return;
			}
			// A FIFO queue visits the tree level by level, each level from its first to its last
			// child.
			node.getChildren().forEach(toVisit::offer);
		}
	}

	/**
	 * Walks a tree from its leaves: a node is visited once all its children have been visited, so
	 * the root comes last.
	 *
	 * @param tree the tree
	 * @param visitor the visitor
	 * @param <N> the type of the nodes
	 * @param <C> the type of the context of the visitor
	 */
	public static <N extends IUndirectedTree.INode<N>, C> void walkFromLeaves(
			final IUndirectedTree<N> tree,
			final ITreeVisitor<N, C> visitor) {
		final C context = visitor.createContext(tree);
		// The walk starts from every leaf at once, the leftmost leaf first.
		final Deque<N> toVisit = new ArrayDeque<>(getLeaves(tree.getRoot()));
		// Number of visited children of each parent, by identity.
		final Map<N, Integer> visitedChildren = new IdentityHashMap<>();
		while (!toVisit.isEmpty()) {
			final N node = toVisit.poll();
			if (!visitor.visit(node, context)) {
				return;
			}
			final N parent = node.getParent();
			if (parent != null) {
				final int count = visitedChildren.merge(parent, 1, Integer::sum);
				// Counting by identity, a parent is queued exactly once, when the last of its
				// children has been visited.
				if (count == parent.getChildren().size()) {
					toVisit.offer(parent);
				}
			}
		}
	}

	/**
	 * Returns the leaves under a node, in depth-first order.
	 */
	private static <N extends IUndirectedTree.INode<N>> List<N> getLeaves(final N root) {
		final List<N> leaves = new ArrayList<>();
		final Deque<N> toVisit = new ArrayDeque<>();
		toVisit.push(root);
		while (!toVisit.isEmpty()) {
			final N node = toVisit.pop();
			final List<N> children = node.getChildren();
			if (children.isEmpty()) {
				leaves.add(node);
			} else {
				// Pushing in reverse pops the first child first, so leaves come out left to right.
				for (int i = children.size() - 1; i >= 0; i--) {
					toVisit.push(children.get(i));
				}
			}
		}
		return leaves;
	}

	/**
	 * Returns a representation of a tree with one line per node, drawn with box characters.
	 *
	 * @param tree the tree
	 * @return the representation
	 */
	public static String getStringRepresentation(final IUndirectedTree<?> tree) {
		final StringBuilder sb = new StringBuilder();
		print(sb, "", true, tree.getRoot());
		return sb.toString();
	}

	private static void print(
			final StringBuilder sb,
			final String prefix,
			final boolean isTail,
			final IUndirectedTree.INode<?> node) {
		// The last child is drawn with └── and others with ├──; the root is drawn as a last child.
		sb.append(prefix).append(isTail ? "└── " : "├── ").append(node).append(System.lineSeparator());
		final List<? extends IUndirectedTree.INode<?>> children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			// Under a last child the prefix is blank, otherwise a bar continues down to the later
			// siblings.
			print(sb, prefix + (isTail ? "    " : "│   "), i == children.size() - 1, children.get(i));
		}
	}
}

package com.selsaren.graph.impl;

import com.selsaren.graph.ITree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a set of utils methods to use on trees.
 *
 */
public class TreeUtils {

	/**
	 * Walk on a tree with DFS order by starting at the root.
	 * We need to specify the types of a tree because K is the only one used in this function.
	 * @param tree the tree on witch walk.
	 * @param visitor the walker
	 */
	public static <K, V, E, C> void walkDfs(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
		new DfsTreeWalker<K, V, E, C>().walk(tree, visitor);
	}

	/**
	 * Walk on a tree with BFS order by starting at the root.
	 * We need to specify the types of a tree because K is the only one used in this function.
	 * @param tree the tree on witch walk.
	 * @param visitor the walker
	 */
	public static <K, V, E, C> void walkBfs(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
		new BfsTreeWalker<K, V, E, C>().walk(tree, visitor);
	}

	/**
	 * Walk on a tree starting with leaves and reach root when every children has been visited.
	 * The start nodes are leaves.
	 * We need to specify the types of a tree because K is the only one used in this function.
	 * @param tree the tree on witch walk.
	 * @param visitor the walker
	 */
	public static <K, V, E, C> void walkFromLeaves(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
		// The tree is the only argument given to createContext.
		final C context = visitor.createContext(tree);
		final Deque<K> toVisit = new ArrayDeque<>(getLeaves(tree));
		final Set<K> alreadyVisited = new HashSet<>();
		// A parent is queued only when every one of its children has been visited, so each node
		// comes after its whole subtree. The root's children are counted under a null key, which
		// is never queued.
		final Map<K, AtomicInteger> countVisitByChildren = new HashMap<>(); // Visit number of times of a child for a parent.
		while (true) {
			// ArrayDeque holds no nulls, so null here only means the queue is empty.
			final K n = toVisit.poll(); // remember leaves (nodes with no children)
			if (n == null) {
				return;
			}
			// A false result from the visitor stops the walk at once.
			if (!visitor.visit(n, context)) {
				return;
			}
			final K parent = tree.getParent(n);
			final int count = countVisitByChildren.computeIfAbsent(parent, k -> new AtomicInteger(0)).incrementAndGet();
			// alreadyVisited keeps a parent from being queued twice.
			if (parent != null && count == tree.getChildren(parent).size() && alreadyVisited.add(parent)) {
				toVisit.offer(parent);
			}
		}
	}

	/**
	 * Create a list that contains all the leaves of the tree.
	 * @param <K> the type of keys.
	 * @param <V> the type of values.
	 * @param <E> the type of edges.
	 * @param tree the tree on witch the leaves will be
	 * @return a new instance of the lleaves collection.
	 */
	public static <K, V, E> List<K> getLeaves(ITree<K, V, E> tree) {
		final List<K> leaves = new ArrayList<>();
		TreeUtils.walkDfs(tree, new ITreeVisitor<K, Void>() {

			@Override
			public boolean visit(K node, Void ctx) {
				final Collection<K> children = tree.getChildren(node);
				// Null and empty children both mark a leaf.
				if (children == null || children.isEmpty()) {
					leaves.add(node);
				}
				return true; // need to visit every node
			}

			@Override
			public Void createContext(Object... args) {
				return null; // we need nothing to keep a context, the list will be updated.
			}
		});
		return leaves;
	}

}

package com.selsaren.graph.impl;

import com.selsaren.graph.ITree;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * This is an implementation of {@link ITree}.
 * 
 */
public class Tree<K, V, E> extends DirectedGraph<K, V, E> implements ITree<K, V, E> {

	/**
	 * A fixed serialVersionUID keeps serialized trees readable after recompiling.
	 */
	private static final long serialVersionUID = 50800L;

	// The tree working is like a directed graph and a map from k to its parents.
	protected K root;
	/**
	 * Every non-root node has an entry, and put accepts only keys present here or the root.
	 */
	protected Map<K, K> parents; // (child, parent)

	public Tree(K rootKey, V rootValue) {
		this.root = rootKey;
		this.parents = new HashMap<>(); // no parents for the root
		// root is assigned first, so this put passes the root check.
		this.put(rootKey, rootValue);
	}

	@Override
	public K getRoot() {
		return this.root;
	}

	@Override
	public Collection<K> getChildren(K node) {
		return this.getEdgesFrom(node).keySet();
	}

	@Override
	public K getParent(K keyIn) {
		return this.parents.get(keyIn);
	}

	@Override
	public V put(K key, V value) {
		// Before adding an element, need to check if root == null to add the root
		// Checking if the key given == the key root or if the tree contains the key
		// then adding the key
		if (key == this.root || key.equals(this.root) || this.parents.containsKey(key)) {
			return super.put(key, value);
		}
		else {
			// After clear, or after the root is removed, the first parentless put becomes the new
			// root.
			if (this.root == null) { // if tree empty
				this.root = key;
				return super.put(key, value);
			} else {
				throw new UnsupportedOperationException("Cannot add a node with no parent in a tree.");
			}
		}
	}

	@Override
	public void addNode(K key, V value) {
		this.put(key, value);
	}

	@Override
	public void addChild(K parent, K node, V value, E edge) {
		// Need to set the parent first, the put method need a checking of the parents content.
		this.parents.put(node, parent);
		this.put(node, value);
		// super.setEdge is used because this class's setEdge refuses new edges.
		super.setEdge(parent, node, edge);
	}

	@Override
	public E setEdge(K from, K to, E edge) {
		final E previous = this.getEdge(from, to);
		// Edges can only be replaced, never created: a new edge would give a node a second parent.
		if (previous == null) {
			if (edge != null) {
				throw new UnsupportedOperationException("Cannot add edge in a tree, a node can have only one parent.");
			} else {
				return null;
			}
		} else {
			if (edge == null) {
				// Clearing an existing edge detaches and removes the whole subtree under to.
				this.remove(to);
				return previous;
			} else {
				return super.setEdge(from, to, edge);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		final V result = this.get(key);
		// Removes grand children and edges before removing parent and edge.
		final Set<K> reached = this.getReached(Collections.singleton((K) key));
		for (K desc: reached) {
			// Descendants leave the parents map too, so they cannot be re-added later without a
			// parent.
			super.remove(desc);
			this.parents.remove(desc);
		}
		super.remove(key);
		if (key == this.root || key.equals(this.root)) {
			// A tree whose root is removed becomes empty of a root, and the next parentless put
			// sets a new one.
			this.root = null;
		}
		return result;
	}

	@Override
	public void clear() {
		super.clear();
		this.parents.clear();
		this.root = null;
	}

	@Override
	public Tree<K, V, E> clone() {
		final Tree<K, V, E> result = this.newInstance();
		final Queue<K> queue = new LinkedList<>();
		// The walk is breadth first, so each parent is already in result when addChild links its
		// child. Values and edges are shared, not copied.
		queue.offer(this.root);
		while (!queue.isEmpty()) {
			final K parent = queue.poll();
			for (K child: this.getChildren(parent)) {
				queue.offer(child);
				result.addChild(parent, child, this.get(child), this.getEdge(parent, child));
			}
		}
		return result;
	}

	/**
	 * Create a new instance from the root.
	 * @return an instance holding only the root.
	 */
	protected Tree<K, V, E> newInstance() {
		// Subclasses can override this so that clone keeps their own type.
		return new Tree<K, V, E>(this.root, this.get(this.root));
	}

	/**
	 * Print the tree in stdout.
	 */
	public void print() {
		System.out.println(this.getStringRepresentation());
	}

	protected void print(StringBuilder sb, String prefix, boolean isTail, K parent) {
		sb.append(prefix).append(isTail ? "└── " : "├── ").append(parent).append(":").append(this.get(parent)).append(System.lineSeparator());
		final Collection<K> children = this.getChildren(parent);
		int i = 0;
		K tail = null;
		for (K child: children) {
			// All children except the last are drawn with "├──". The last is held back and drawn
			// with "└──", and its descendants get blank indentation.
			if (i < children.size() - 1) {
				this.print(sb, prefix + (isTail ? "    " : "│   "), false, child);
			} else {
				tail = child;
			}
			i++;
		}
		if (tail != null) {
			print(sb, prefix + (isTail ? "    " : "│   "), true, tail);
		}
	}

	/**
	 * Return a string representation of the tree.
	 * @return a string representation of the tree that can be displayed in a terminal.
	 */
	public String getStringRepresentation() {
		final StringBuilder sb = new StringBuilder();
		print(sb, "", true, this.getRoot());
		return sb.toString();
	}

	@Override
	public void replaceSubtree(K node, ITree<K, V, E> subtree) {
		if (!this.containsKey(node)) {
			throw new RuntimeException("The node " + node + " is not in subtree.");
		}
		final K subTreeRoot = subtree.getRoot();
		// Replacing the root rebuilds the tree: the node key stays and takes the subtree root's
		// value.
		if (node == this.root || node.equals(this.root)) {
			this.clear(); // this root is redefined to be subtree root
			this.put(node, subtree.get(subTreeRoot));
			this.copySubTree(node, subtree, subTreeRoot);
		} else {
			final K parent = this.getParent(node);
			// The parent and edge are read before remove, because remove drops the node together
			// with its descendants.
			final E edge = this.getEdge(parent, node);
			this.remove(node);
			this.addChild(parent, node, subtree.get(subTreeRoot), edge);
			this.copySubTree(node, subtree, subTreeRoot);
		}
	}
	
	/**
	 * Copy the descendants of the subtree root below the given node.
	 * The children of the subtree root are attached to the given node key instead of the subtree root key.
	 * @param node the node replacing the subtree root.
	 * @param subtree the subtree to use for the copy.
	 * @param subTreeRoot the root of the subtree.
	 */
	protected void copySubTree(K node, ITree<K, V, E> subtree, K subTreeRoot) {
		final Queue<K> queue = new LinkedList<>();
		queue.offer(subTreeRoot);
		while (!queue.isEmpty()) {
			final K e = queue.poll();
			for (K child: subtree.getChildren(e)) {
				queue.offer(child);
				// if the root of the subtree is visited its neighbors are linked to the new node key (the root is replaced)
				final K parentNode = e.equals(subTreeRoot) ? node : e;
				this.addChild(parentNode, child, subtree.get(child), subtree.getEdge(e, child));
			}
		}
	}

	@Override
	public String toString() {
		return "Tree [nodes=" + this.nodesByClass + ", edgesFrom=" + this.edgesFrom + ", edgesTo=" + this.edgesTo + ", root=" + this.root + ", parents=" + this.parents
		        + "]";
	}

}

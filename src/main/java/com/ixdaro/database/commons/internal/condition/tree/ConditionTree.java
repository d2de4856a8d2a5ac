package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.util.internal.tree.IUndirectedTree;
import com.ixdaro.util.internal.tree.UndirectedTreeUtils;

/**
 * A tree representing an {@link ICondition} of the API. It uses the type {@link ConditionNode}.
 */
public class ConditionTree implements IUndirectedTree<ConditionNode> {

	/** The root {@link ConditionNode} of this tree. */
	private ConditionNode root;

	/**
	 * Replace a node ({@code oldNode}) by another node ({@code newNode}).
	 *
	 * <p>Both nodes must be located at the same place of the tree, meaning their parents are the
	 * same. If {@code oldNode} and {@code newNode} have the same parent, {@code newNode} replaces
	 * {@code oldNode} at its position in the list of children of the parent, otherwise the internal
	 * state of the parent is undefined.
	 *
	 * <p>If {@code oldNode} has the role of root in the tree, its parent has to be null. And, as
	 * {@code newNode} inherits the parent of {@code oldNode} (which must be null) it must have a
	 * null parent too since they must be located at the same place in the tree.
	 *
	 * <p>If {@code oldNode} is a {@link LogicalNode}, it takes the children of {@code newNode} as
	 * substitute children and is killed.
	 *
	 * @param oldNode The original node, need to have the same parent as {@code newNode}.
	 * @param newNode The new node, need to have the same parent as {@code oldNode}.
	 */
	@Override
	public void replaceNode(final ConditionNode oldNode, final ConditionNode newNode) {
		// Both nodes must already hang under the same parent; only assertions check this, so
		// without them a mismatch goes unnoticed.
		assert oldNode.getParent() == newNode.getParent();

		// A null parent marks the root, so the root reference itself is swapped instead of a child
		// slot.
		if (null == newNode.getParent()) {
			assert this.root == oldNode;
			this.root = newNode;
		} else {
			oldNode.getParent().replaceChild(oldNode, newNode);
		}

		// Leaves and custom nodes have no children to hand over, so nothing more is needed for
		// them.
		if (!(oldNode instanceof LogicalNode)) {
			return;
		}
		final LogicalNode oldLogicalNode = (LogicalNode) oldNode;
		// Substitutes are added before the kill so that, once dead, the old node reports the new
		// node's children.
		oldLogicalNode.addSubstituteChildren(newNode.getChildren());

		// Killing twice throws, so each logical node can be replaced only once.
		oldLogicalNode.kill();
	}

	/**
	 * Return a string representation of this tree.
	 *
	 * @return The string representation of the tree.
	 */
	@Override
	public String toString() {
		return UndirectedTreeUtils.getStringRepresentation(this);
	}

	/**
	 * Constructor.
	 *
	 * @param root The root of this tree.
	 */
	public ConditionTree(final ConditionNode root) {
		this.root = root;

	}

	/** {@inheritDoc} */
	@Override
	public ConditionNode getRoot() {
		return this.root;
	}
}

package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.util.internal.tree.IUndirectedTree;

/**
 * Node of a {@link ConditionTree}.
 */
public abstract class ConditionNode implements IUndirectedTree.INode<ConditionNode> {

	/** The parent of this node. */
	private final LogicalNode parent;
	/**
	 * A key used to compare two ConditionNodes. Two ConditionNodes with the same key can substitute
	 * themselves.
	 */
	private final IConditionNodeKey nodeKey;

	/**
	 * Constructor.
	 *
	 * @param parent The parent of this node.
	 * @param nodeKey The key used to compare two ConditionNode.
	 */
	ConditionNode(final LogicalNode parent, final IConditionNodeKey nodeKey) {
		// Parent and key are final: moving a node under another parent means spawning a copy,
		// never mutating this one.
		this.parent = parent;
		this.nodeKey = nodeKey;
	}

	@Override
	public LogicalNode getParent() {
		return this.parent;
	}

	/**
	 * Spawn a new node equal to this node but with a different {@link #parent}.
	 *
	 * <p>The new {@link #parent} should accept {@code this} as a child otherwise undefined behaviour
	 * will occur.
	 *
	 * @param newParent the new parent of this node and the future parent of the spawn copy.
	 * @return A node equal to this node but with a new {@link #parent}
	 */
	public abstract ConditionNode spawnCopy(final LogicalNode newParent);

	/**
	 * Return the {@link IConditionNodeKey} used to compare two {@link ConditionNode}s.
	 *
	 * @return The {@link IConditionNodeKey} of this node.
	 */
	public IConditionNodeKey getNodeKey() {
		// Keys, not node identity, decide whether two nodes can substitute each other, so two
		// distinct objects may share an equal key.
		return this.nodeKey;
	}
}

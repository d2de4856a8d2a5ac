package com.ixdaro.database.commons.internal.condition.tree;

import lombok.EqualsAndHashCode;

/**
 * An {@link ALeafNode} that is always evaluated to true. It is created from an {@link ICondition}
 * in case of {@link LeafOperation#TRUE}.
 */
public class TrueLeafNode extends ALeafNode {

	/**
	 * Constructor.
	 *
	 * @param parent The parent of this node.
	 */
	public TrueLeafNode(final LogicalNode parent) {
		// Every true node shares one key, so all true nodes are interchangeable.
		super(parent, LeafOperation.TRUE, TrueNodeKey.TRUE_NODE_KEY);
	}

	@Override
	public String toString() {
		return LeafOperation.TRUE.name();
	}

	@Override
	public ConditionNode spawnCopy(final LogicalNode newParent) {
		return new TrueLeafNode(newParent);
	}

	/**
	 * Key shared by all true nodes, since they all have exactly the same meaning.
	 */
	@EqualsAndHashCode(callSuper = true)
	private static final class TrueNodeKey extends ALeafNode.LeafNodeKey {
		/**
		 * Single shared instance that isTrueNode compares against.
		 */
		private static final TrueNodeKey TRUE_NODE_KEY = new TrueNodeKey();

		private TrueNodeKey() {
			super(LeafOperation.TRUE);
		}
	}

	/**
	 * Return true if the given {@link ConditionNode} is a {@link TrueLeafNode}.
	 *
	 * @param node The {@link ConditionNode} to compare.
	 * @return true if the node is a true node.
	 */
	public static boolean isTrueNode(final ConditionNode node) {
		// Compares by key, not by type.
		return node.getNodeKey().equals(TrueNodeKey.TRUE_NODE_KEY);
	}
}

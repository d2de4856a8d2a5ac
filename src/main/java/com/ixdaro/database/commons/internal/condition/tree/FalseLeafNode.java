package com.ixdaro.database.commons.internal.condition.tree;

import lombok.EqualsAndHashCode;

/**
 * An {@link ALeafNode} that is always evaluated to false.
 */
public class FalseLeafNode extends ALeafNode {

	/**
	 * Constructor.
	 *
	 * @param parent The parent of this node.
	 */
	public FalseLeafNode(final LogicalNode parent) {
		// Every false node shares one key, so all false nodes are interchangeable.
		super(parent, LeafOperation.FALSE, FalseNodeKey.FALSE_NODE_KEY);
	}

	@Override
	public String toString() {
		return LeafOperation.FALSE.name();
	}

	@Override
	public ConditionNode spawnCopy(final LogicalNode newParent) {
		return new FalseLeafNode(newParent);
	}

	/**
	 * Key shared by all false nodes, since they all have exactly the same meaning.
	 */
	@EqualsAndHashCode(callSuper = true)
	private static final class FalseNodeKey extends ALeafNode.LeafNodeKey {
		/**
		 * Single shared instance that isFalseNode compares against.
		 */
		private static final FalseNodeKey FALSE_NODE_KEY = new FalseNodeKey();

		private FalseNodeKey() {
			super(LeafOperation.FALSE);
		}
	}

	/**
	 * Return true if the given {@link ConditionNode} is a {@link FalseLeafNode}.
	 *
	 * @param node The {@link ConditionNode} to compare.
	 * @return true if the node is a false node.
	 */
	public static boolean isFalseNode(final ConditionNode node) {
		// Compares by key, not by type.
		return node.getNodeKey().equals(FalseNodeKey.FALSE_NODE_KEY);
	}
}

package com.ixdaro.database.commons.internal.condition.tree;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * A leaf node where the condition is independent of the {@link DatastoreSchema}, it can be a {@link
 * TrueLeafNode} or a {@link FalseLeafNode}. In any other case a leaf node is a {@link
 * ALeafNodeToEvaluate}.
 */
public abstract class ALeafNode extends ConditionNode {

	/** The {@link LeafOperation} of this node. */
	private final LeafOperation operator;

	/**
	 * Constructor.
	 *
	 * @param parent The parent of this node.
	 * @param operator The {@link LeafOperation} of this node.
	 * @param nodeKey The {@link IConditionNodeKey} to use.
	 */
	ALeafNode(final LogicalNode parent, final LeafOperation operator, final LeafNodeKey nodeKey) {
		// The key is built by the subclass and passed in, so equality of nodes is decided by the
		// key rather than by the node's own fields.
		super(parent, nodeKey);
		this.operator = operator;
	}

	@Override
	public List<ConditionNode> getChildren() {
		// A leaf never has children, and the shared empty list is immutable, so callers cannot add
		// to it.
		return Collections.emptyList();
	}

	/**
	 * Return the {@link LeafOperation} of this node.
	 *
	 * @return The {@link LeafOperation} of this node.
	 */
	public LeafOperation getOperator() {
		return this.operator;
	}

	/**
	 * Equality covers only the operator, so every leaf of the same operation with this key type
	 * compares equal; subclasses extend it to tell nodes apart.
	 */
	@EqualsAndHashCode
	protected static class LeafNodeKey implements IConditionNodeKey {
		private final LeafOperation operator;

		protected LeafNodeKey(final LeafOperation operator) {
			this.operator = operator;
		}
	}

}

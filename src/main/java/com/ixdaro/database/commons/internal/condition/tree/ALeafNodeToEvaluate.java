package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;

/**
 * A leaf of a condition tree testing the value of a field.
 */
public abstract class ALeafNodeToEvaluate extends ALeafNode {

	/** The tested field. */
	private final FieldPath field;

	/**
	 * Constructor.
	 *
	 * @param parent   the parent node
	 * @param operator the operation of this leaf
	 * @param field    the tested field
	 * @param nodeKey  the key of this leaf
	 */
	protected ALeafNodeToEvaluate(
			final LogicalNode parent,
			final LeafOperation operator,
			final FieldPath field,
			final LeafNodeToEvaluateKey nodeKey) {
		// The superclass gets only the operator and the key. The tested field is kept here.
		super(parent, operator, nodeKey);
		this.field = field;
	}

	/**
	 * @return the tested field
	 */
	public FieldPath getField() {
		return this.field;
	}
}

package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;

import lombok.EqualsAndHashCode;

/**
 * Key of a leaf node testing a field: two leaves with equal keys test the same field in the same way.
 */
@EqualsAndHashCode(callSuper = true)
public class LeafNodeToEvaluateKey extends ALeafNode.LeafNodeKey {

	/** The tested field. */
	private final FieldPath field;

	/**
	 * Constructor.
	 *
	 * @param operator the operation of the leaf
	 * @param field    the tested field
	 */
	protected LeafNodeToEvaluateKey(final LeafOperation operator, final FieldPath field) {
		// callSuper = true makes the operator part of equality, so two leaves on the same field
		// with different operators get different keys.
		super(operator);
		this.field = field;
	}
}

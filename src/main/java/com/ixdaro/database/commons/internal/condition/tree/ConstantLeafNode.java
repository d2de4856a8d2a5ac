package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;

import java.util.Collection;

import lombok.EqualsAndHashCode;

/**
 * An {@link ALeafNodeToEvaluate} where the {@link LeafOperation} is a binary operation and the
 * operand is not a {@link com.selsaren.condition.parameter.impl.ConditionParameter ConditionParameter}.
 * Hence the equivalent of an {@link IConstantCondition}.
 */
public class ConstantLeafNode extends ALeafNodeToEvaluate {

	/** The value against which the field is tested. */
	final Object operand;

	/**
	 * The size of the operand, used only if the operator is {@link LeafOperation#IN}, 1 otherwise.
	 */
	final int operandSize;

	/**
	 * Constructor.
	 *
	 * @param constantCondition The condition to translate.
	 */
	public ConstantLeafNode(final IConstantCondition constantCondition) {
		// Only the first field path is kept; the node starts with a null parent and is attached by
		// a later spawnCopy.
		this(
				constantCondition.getFieldPaths().get(0),
				ConditionTreeUtils.implementationCodeToLeafOperation(
						constantCondition.getImplementationCode()),
				constantCondition.getOperand(),
				null);
	}

	/**
	 * Constructor.
	 *
	 * @param fieldPath Name of the field to compare.
	 * @param operator The {@link LeafOperation} of this node.
	 * @param operand The value against which the field is tested.
	 * @param parent The parent of this node.
	 */
	public ConstantLeafNode(
			final FieldPath fieldPath,
			final LeafOperation operator,
			final Object operand,
			final LogicalNode parent) {
		// The key includes the operand, so two nodes on the same field and operator but with
		// different operands are not interchangeable.
		super(parent, operator, fieldPath, new ConstantLeafNodeKey(operator, fieldPath, operand));
		this.operand = operand;
		// With IN the operand must be a Collection or the cast fails; for example an operand of
		// three values gives a size of 3. A null operand on IN throws.
		if (this.getOperator().equals(LeafOperation.IN)) {
			this.operandSize = ((Collection<?>) this.operand).size();
		} else {
			this.operandSize = 1;
		}
	}

	/**
	 * Return the string of this node under the format: "<my field> <my operator> <my operand>"
	 * (separated by spaces).
	 *
	 * @return The string description of this node.
	 */
	@Override
	public String toString() {
		// A null operand makes this throw.
		return String.join(" ", this.getField().toString(), this.getOperator().name(), operand.toString());
	}

	/** {@inheritDoc} */
	@Override
	public ConstantLeafNode spawnCopy(final LogicalNode newParent) {
		// The operand object is shared with the copy, not duplicated.
		return new ConstantLeafNode(this.getField(), this.getOperator(), this.operand, newParent);
	}

	/**
	 * Return the operand of this node.
	 *
	 * @return The operand of this node.
	 */
	public Object getOperand() {
		return this.operand;
	}

	/**
	 * Return the size of the operand of this node.
	 *
	 * @return The operand size of this node.
	 */
	public int getOperandSize() {
		return this.operandSize;
	}

	/**
	 * Equality adds the operand to the operator and field compared by the parent key.
	 */
	@EqualsAndHashCode(callSuper = true)
	private static final class ConstantLeafNodeKey extends LeafNodeToEvaluateKey {
		private final Object operand;

		private ConstantLeafNodeKey(
				final LeafOperation operator, final FieldPath field, final Object operand) {
			super(operator, field);
			this.operand = operand;
		}
	}
}

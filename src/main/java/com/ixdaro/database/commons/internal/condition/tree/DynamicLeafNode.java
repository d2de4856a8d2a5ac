package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.IDynamicCondition;

import lombok.EqualsAndHashCode;

/**
 * An {@link ALeafNodeToEvaluate} where the {@link LeafOperation} is a binary operation and the
 * operand is a {@link com.selsaren.condition.parameter.impl.ConditionParameter ConditionParameter}.
 * Hence the equivalent of an {@link IDynamicCondition}.
 */
public class DynamicLeafNode extends ALeafNodeToEvaluate {

	/**
	 * Name of the {@link com.selsaren.condition.parameter.impl.ConditionParameter
	 * ConditionParameter} of this node.
	 */
	final String parameterName;

	/**
	 * Constructor.
	 *
	 * @param dynamicCondition The condition to translate.
	 */
	DynamicLeafNode(final IDynamicCondition dynamicCondition) {
		// Only the first field path is kept; the node starts with no parent and is attached later
		// by spawnCopy.
		this(
				ConditionTreeUtils.implementationCodeToLeafOperation(dynamicCondition.getImplementationCode()),
				dynamicCondition.getFieldPaths().get(0),
				dynamicCondition.getParameterName(),
				null);
	}

	/**
	 * Constructor.
	 *
	 * @param operator The {@link LeafOperation} apply to field as an operator.
	 * @param field The field to compare.
	 * @param parameterName Name of the {@link com.selsaren.condition.parameter.impl.ConditionParameter
	 *     ConditionParameter} of this node.
	 * @param parent Its parent.
	 */
	public DynamicLeafNode(
			final LeafOperation operator,
			final FieldPath field,
			final String parameterName,
			final LogicalNode parent) {
		// The key includes the parameter name, so the same field and operator bound to different
		// parameters are not interchangeable.
		super(parent, operator, field, new DynamicLeafNodeKey(operator, field, parameterName));
		this.parameterName = parameterName;
	}

	/**
	 * Return the string representing this node under the following form "<my field> <my operator> <my
	 * parameter name>" (separated by a space character).
	 *
	 * @return The string description of this node.
	 */
	@Override
	public String toString() {
		// The parameter name is printed, not its value, since the value is not known at this
		// point.
		return String.join(" ", this.getField().toString(), this.getOperator().name(), parameterName);
	}

	@Override
	public DynamicLeafNode spawnCopy(final LogicalNode newParent) {
		// Name, operator and field are reused as they are, so the copy has an equal key.
		return new DynamicLeafNode(this.getOperator(), this.getField(), parameterName, newParent);
	}

	/**
	 * Return the name of the parameter used in this node.
	 *
	 * @return The name of the parameter.
	 */
	public String getParameterName() {
		return this.parameterName;
	}

	/**
	 * Equality adds the parameter name to the operator and field compared by the parent key.
	 */
	@EqualsAndHashCode(callSuper = true)
	private static final class DynamicLeafNodeKey extends LeafNodeToEvaluateKey {
		private final String parameterName;

		private DynamicLeafNodeKey(
				final LeafOperation operator, final FieldPath field, final String parameterName) {
			super(operator, field);
			this.parameterName = parameterName;
		}
	}
}

package com.ixdaro.database.commons.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.ConstantCondition;
import com.ixdaro.database.commons.internal.condition.DynamicCondition;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.condition.IDynamicCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Utils to use a {@link ConditionTree}. */
public class ConditionTreeUtils {

	/** Default constructor. */
	private ConditionTreeUtils() {}

	/**
	 * Translate an {@link ImplementationCode} into a {@link LeafOperation}. Only {@link
	 * ImplementationCode} for leaf operations are accepted. Other implementation code will throw an
	 * {@link IllegalArgumentException}.
	 *
	 * @param code The {@link ImplementationCode} to convert.
	 * @return The equivalent {@link LeafOperation}.
	 */
	static LeafOperation implementationCodeToLeafOperation(final ImplementationCode code) {
		// Only leaf operations are mapped; TRUE, FALSE and the boolean codes fall to the default
		// and throw. Keep in step with LeafOperation.getImplementationCode.
		switch (code) {
		case IN:
			return LeafOperation.IN;
		case G:
			return LeafOperation.GREATER;
		case L:
			return LeafOperation.LESS;
		case GE:
			return LeafOperation.GREATER_OR_EQUAL;
		case LE:
			return LeafOperation.LESS_OR_EQUAL;
		case LIKE:
			return LeafOperation.LIKE;
		case CONTAINS_IGNORE_CASE:
			return LeafOperation.CONTAINS_IGNORE_CASE;
		case EQ:
			return LeafOperation.EQUAL;
		default:
			throw new IllegalArgumentException(
					"The implementation code " + code.name() + " is not a leaf operation");
		}
	}

	/**
	 * Map a {@link ICondition} to an {@link ConditionTree}. The root of the {@link
	 * ConditionTree} is the root node of the {@link ICondition}.
	 *
	 * @param condition the condition to convert.
	 * @return the {@link ConditionTree} representing the condition.
	 */
	@SuppressWarnings("deprecation")
	public static ConditionTree createConditionTree(final ICondition condition) {
		return new ConditionTree(createConditionNode(condition));
	}

	/**
	 * Create a {@link ConditionNode} from an {@link ICondition}. Notice only base conditions from the
	 * {@link IBaseCondition conditioning API} are unfolded as a standard {@link ICondition condition}
	 * tree. Other conditions are wrapped in a {@link CustomConditionNode} and kept as a single leaf
	 * node, so {@link ConditionTreeUtils#mapTreeToCondition} returns them unchanged.
	 *
	 * @param condition the {@link ICondition} to map to a {@link ConditionNode}.
	 * @return a {@link ConditionNode} representing the {@link ICondition}.
	 */
	static ConditionNode createConditionNode(final ICondition condition) {
		// Anything that is not a base condition is kept whole as a single leaf, so its inner
		// structure is never unfolded.
		if (condition instanceof IBaseCondition) {
			return createBaseConditionNode((IBaseCondition) condition);
		} else {
			// leaf node
			return new CustomConditionNode(null, condition);
		}
	}

	/**
	 * Create a {@link ConditionNode} from an {@link IBaseCondition}. If the condition is a boolean
	 * ({@link IBaseCondition#getSubConditions()} not empty) it will be transformed in a {@link
	 * LogicalNode}. Otherwise it will be transformed in a {@link TrueLeafNode}, {@link
	 * FalseLeafNode}, {@link DynamicLeafNode} or {@link ConstantLeafNode}.
	 *
	 * @param condition the {@link IBaseCondition} to map to a {@link ConditionNode}.
	 * @return a {@link ConditionNode} representing the {@link IBaseCondition}.
	 */
	static ConditionNode createBaseConditionNode(final IBaseCondition condition) {
		// Having sub-conditions, not the implementation code, decides whether the node is logical;
		// a boolean code with no sub-conditions goes to createLeafNode.
		if (condition.getSubConditions().length > 0) {
			// this is a logical node
			final List<ConditionNode> logicalNodeChildren =
					Arrays.stream(condition.getSubConditions())
							.map(ConditionTreeUtils::createConditionNode)
							.collect(Collectors.toList());
			// Children are built with a null parent; the LogicalNode constructor respawns them
			// with itself as parent.
			return new LogicalNode(
					null,
					ConditionTreeUtils.implementationCodeToBooleanOperator(
							condition.getImplementationCode()),
					logicalNodeChildren);
		} else {
			// it's a leaf node
			return createLeafNode(condition);
		}
	}

	/**
	 * Cast an {@link ImplementationCode} to a {@link BooleanOperator} if it is a boolean operator.
	 * Otherwise throw an {@link IllegalArgumentException}.
	 *
	 * @param code the code to cast to a {@link BooleanOperator}.
	 * @return the {@link BooleanOperator} corresponding to the {@link ImplementationCode}.
	 */
	static BooleanOperator implementationCodeToBooleanOperator(final ImplementationCode code) {
		switch (code) {
		case OR:
			return BooleanOperator.OR;
		case AND:
			return BooleanOperator.AND;
		case NOT:
			return BooleanOperator.NOT;
		default:
			throw new IllegalArgumentException(
					"The implementation code " + code.name() + " is not a boolean operator");
		}
	}

	/**
	 * Transform an {@link IBaseCondition} (which is a leaf because it has no sub-conditions) as an
	 * {@link ALeafNode}. The created node can be a {@link TrueLeafNode}, {@link FalseLeafNode}, {@link
	 * DynamicLeafNode} or {@link ConstantLeafNode}.
	 *
	 * @param baseCondition the condition to transform in an {@link ALeafNode}. It has to have no
	 *     {@link IBaseCondition#getSubConditions() sub-conditions}.
	 * @return an {@link ALeafNode} translating the {@link IBaseCondition}.
	 */
	static ALeafNode createLeafNode(final IBaseCondition baseCondition) {
		// TRUE and FALSE are checked first because they carry no field or operand; every other
		// code is cast to a constant or dynamic condition, and the cast throws if the condition is
		// neither.
		switch (baseCondition.getImplementationCode()) {
		case TRUE:
			return new TrueLeafNode(null);
		case FALSE:
			return new FalseLeafNode(null);
		default:
			// The constant flag alone selects the cast, so it must match the condition's actual
			// interface.
			if (baseCondition.hasConstantOperand()) {
				final IConstantCondition constantCondition = (IConstantCondition) baseCondition;
				return new ConstantLeafNode(constantCondition);
			} else {
				final IDynamicCondition dynamicCondition = (IDynamicCondition) baseCondition;
				return new DynamicLeafNode(dynamicCondition);
			}
		}
	}

	/**
	 * Recreate the initial {@link ICondition} used to generate the {@link ConditionTree}. Notice as
	 * explain in {@link ConditionTreeUtils#createConditionNode} equality is kept with the input
	 * {@link ICondition} at this granularity. But sub-nodes may be different since leaf nodes are
	 * created as {@link ConstantCondition}, {@link DynamicCondition} or keep the {@link
	 * CustomConditionNode} as a single leaf node.
	 *
	 * @param tree The {@link ConditionTree} to map to an {@link ICondition}.
	 * @return The {@link ICondition} starting from the root node of the {@link ConditionTree}
	 */
	@SuppressWarnings("deprecation")
	public static ICondition mapTreeToCondition(final ConditionTree tree) {
		return mapConditionNodeToCondition(tree.getRoot());
	}

	/**
	 * Recreate the {@link ICondition} corresponding to a {@link ConditionNode}.
	 *
	 * @param node The {@link ConditionNode} to convert in an {@link ICondition}.
	 * @return An {@link ICondition} corresponding to the {@link ConditionNode}.
	 */
	@SuppressWarnings("deprecation")
	private static ICondition mapConditionNodeToCondition(final ConditionNode node) {
		// Leaf nodes are tested before logical and custom nodes; any other node type throws.
		if (node instanceof ALeafNode) {
			return mapLeafNodeToCondition((ALeafNode) node);
		} else if (node instanceof LogicalNode) {
			return mapLogicalNodeToCondition((LogicalNode) node);
		} else if (node instanceof CustomConditionNode) {
			final CustomConditionNode customConditionNode = (CustomConditionNode) node;
			return customConditionNode.getCustomCondition();
		} else {
			throw new IllegalArgumentException(
					"The node implementation " + node.getClass() + " is not supported.");
		}
	}

	/**
	 * Recreate the {@link ICondition} corresponding to a {@link ALeafNode}.
	 *
	 * @param node The {@link ALeafNode} to convert in an {@link ICondition}.
	 * @return An {@link ICondition} corresponding to the {@link ALeafNode}.
	 */
	@SuppressWarnings("deprecation")
	private static ICondition mapLeafNodeToCondition(final ALeafNode node) {
		if (node instanceof TrueLeafNode) {
			return BaseConditions.TRUE;
		} else if (node instanceof FalseLeafNode) {
			return BaseConditions.FALSE;
		} else if (node instanceof ConstantLeafNode) {
			final ConstantLeafNode constantNode = (ConstantLeafNode) node;
			// Only the first field path survives the round trip, since the leaf node keeps one
			// field.
			return new ConstantCondition(
					List.of(constantNode.getField()),
					BaseConditions.NO_SC,
					constantNode.getOperand(),
					constantNode.getOperator().getImplementationCode());
		} else if (node instanceof DynamicLeafNode) {
			final DynamicLeafNode dynamicNode = (DynamicLeafNode) node;
			return new DynamicCondition(
					List.of(dynamicNode.getField()),
					dynamicNode.getOperator().getImplementationCode(),
					dynamicNode.getParameterName());
		}
		throw new IllegalArgumentException(
				"The node implementation " + node.getClass() + " is not supported.");
	}

	/**
	 * Recreate the {@link ICondition} corresponding to a {@link LogicalNode}.
	 *
	 * @param node The {@link LogicalNode} to convert in an {@link ICondition}.
	 * @return An {@link ICondition} corresponding to the {@link LogicalNode}.
	 */
	private static ICondition mapLogicalNodeToCondition(final LogicalNode node) {
		// Children are converted recursively first, because the fields of this condition are
		// gathered from them.
		@SuppressWarnings("deprecation")
		final ICondition[] children =
				node.getChildren().stream()
						.map(ConditionTreeUtils::mapConditionNodeToCondition)
						.toArray(ICondition[]::new);
		// Fields are merged in child order without duplicates; for example children on fields a, b
		// and a give the list a, b.
		final List<FieldPath> evaluationFields =
				Arrays.stream(children)
						.flatMap(child -> child.getFieldPaths().stream())
						.distinct()
						.collect(Collectors.toList());
		// The result is always a ConstantCondition, even when a child is dynamic.
		return new ConstantCondition(
				evaluationFields, children, BaseConditions.NO_OP, node.getOperator().getImplementationCode());
	}

	/**
	 * Return true if the given node is a leaf node with a constant operand, that is a {@link
	 * ConstantLeafNode}.
	 *
	 * @param node The node to test.
	 * @return <code>true</code> if the node is a leaf with constant operand.
	 */
	public static boolean isLeafWithConstantOperand(final ConditionNode node) {
		return node instanceof ConstantLeafNode;
	}

	/**
	 * Return the {@link BooleanOperator} opposed to the one give. <b>OR</b> becomes <b>AND</b> and
	 * inversely.
	 *
	 * @param operator should an operator <b>OR</b> or <b>AND</b>.
	 * @return the opposite {@link BooleanOperator}.
	 */
	public static BooleanOperator switchOrAndOperator(final BooleanOperator operator) {
		// NOT has no dual and throws, as any other operator would.
		switch (operator) {
		case OR:
			return BooleanOperator.AND;
		case AND:
			return BooleanOperator.OR;
		default:
			throw new IllegalArgumentException("The operator " + operator.name() + " is not AND or OR");
		}
	}
}

package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.commons.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.commons.internal.condition.tree.LeafOperation;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.Types;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Ensures the operand of a {@link ConstantLeafNode} is of the correct type. For instance it will
 * convert a {@link Long} operand into an {@link Integer} when applying the {@link ConstantLeafNode}
 * to an integer column.
 */
public class TypeAlignmentVisitor extends AConditionTreeVisitor {

	/** Entity resolver. */
	private final IDatabaseSchemaEntityResolver entityResolver;

	/** Base table name. */
	private final String baseTableName;

	/**
	 * Constructor.
	 *
	 * @param entityResolver The database schema entity resolver
	 * @param baseTableName The name of the base table
	 */
	public TypeAlignmentVisitor(
			final IDatabaseSchemaEntityResolver entityResolver,
			final String baseTableName) {
		// These two settings come from the base visitor and decide how the tree is walked and
		// rewritten. The conversions below do not depend on visit order.
		this.transformationMode = TransformationMode.InOneVisit;
		this.graphVisitType = GraphVisitType.DFS;
		this.entityResolver = entityResolver;
		this.baseTableName = baseTableName;
	}

	@Override
	protected ConditionNode visitAndGetNewNode(
			final ConditionNode node,
			final ConditionTree context) {
		// Use-case: converting the operand of a constant leaf node
		if (!ConditionTreeUtils.isLeafWithConstantOperand(node)) {
			return null;
		}
		final ConstantLeafNode oldCondition = (ConstantLeafNode) node;

		// The field name of the leaf is resolved against the base table, so the field must be
		// reachable from that table.
		final ReachableField reachableField = new ReachableField(this.baseTableName,
				oldCondition.getField());
		try {
			final Object castedOperand = checkAndMaybeCastOperand(oldCondition.getOperand(),
					reachableField);
			// Only the operand changes. The field, the operator and the parent are carried over
			// from the old leaf.
			final ConstantLeafNode newCondition =
					new ConstantLeafNode(oldCondition.getField(), oldCondition.getOperator(),
							castedOperand, oldCondition.getParent());

			// This runs after the cast, so an operand of the wrong type is reported first. It
			// checks the original operand, and a null operand passes.
			checkOperandIsString(oldCondition);
			return newCondition;
		} catch (final Exception e) {
			// Every failure here, including the LIKE check, reaches the caller as an
			// IllegalArgumentException that names the leaf and field and keeps the cause.
			throw new IllegalArgumentException(
					"Incompatible operand found for the condition " + oldCondition + " with field "
							+ reachableField, e);
		}
	}

	/**
	 * Checks and maybe cast the given {@link ConstantLeafNode} operand to a class compatible with
	 * the database.
	 */
	private Object checkAndMaybeCastOperand(final Object operand,
			final ReachableField reachableField) {
		final IDataTableField tableField = this.entityResolver.getField(reachableField);
		// Array columns skip all checks, so their operand is returned exactly as given.
		if (tableField.getType().isArray()) {
			return operand;
		}
		// Content type codes: 48 int, 64 long, 80 float, 96 double, 128 object, 144 string
		switch (Types.getContentType(tableField.getType().getDataType())) {
		case 48:
			return checkAndCastToInt(operand, reachableField);
		case 64:
			return checkAndCastToLong(operand, reachableField);
		case 144:
			return checkString(operand, reachableField);
		case 96:
			return checkAndCastToDouble(operand, reachableField);
		case 80:
			return checkAndCastToFloat(operand, reachableField);
		case 128:
			return checkObject(operand, reachableField, tableField.getType().getDataClass());
		default:
			// There is no need to check or cast the type of other columns.
			return operand;
		}
	}

	/** Exception thrown when the operand type is wrong. */
	private static RuntimeException onWrongType(
			final Class<?> operandClass,
			final Class<?> fieldClass,
			final ReachableField field) {
		return new IxdaRoRuntimeException(
				"Found the incompatible " + operandClass + " for a condition with field class "
						+ fieldClass);
	}

	/**
	 * Make sure the sub-operand in the list is compatible with the database.
	 */
	private static Collection<?> checkAndMaybeCastCollection(
			final Collection<?> operand,
			final UnaryOperator<Object> checkOperandElement,
			final ReachableField field) {
		// transform the collection operand into a list or a set, keeping its kind
		final Object list;
		// Only List and Set operands are accepted, and each keeps its kind. A List keeps its order
		// and duplicates. In a Set, elements that become equal after conversion merge into one.
		if (operand instanceof List) {
			list = operand.stream().map(checkOperandElement).collect(Collectors.toList());
		} else if (operand instanceof Set) {
			list = operand.stream().map(checkOperandElement).collect(Collectors.toSet());
		} else {
			// Any other collection type, such as a queue, is rejected here.
			throw new IxdaRoRuntimeException("Illegal collection type " + operand.getClass());
		}
		return (Collection<?>) list;
	}

	/** Cast {@code operand} to an {@link Integer}. */
	private static Object checkAndCastToInt(
			final Object operand,
			final ReachableField field) {
		if (operand == null) {
			return null;
		} else if (operand instanceof Integer) {
			return operand;
		} else if (operand instanceof Long) {
			// A Long outside the int range is rejected rather than narrowed.
			return Math.toIntExact((Long) operand);
		} else if (operand instanceof Collection<?>) {
			// Each element goes through the same rules, so a null element stays null and a nested
			// List or Set is handled recursively.
			return checkAndMaybeCastCollection((Collection<?>) operand,
					o -> checkAndCastToInt(o, field), field);
		} else {
			throw onWrongType(operand.getClass(), Integer.class, field);
		}
	}

	/** Cast {@code operand} to a {@link Long}. */
	private static Object checkAndCastToLong(
			final Object operand,
			final ReachableField field) {
		if (operand == null) {
			return null;
		} else if (operand instanceof Integer) {
			return ((Integer) operand).longValue();
		} else if (operand instanceof Long) {
			return operand;
		} else if (operand instanceof Collection<?>) {
			return checkAndMaybeCastCollection((Collection<?>) operand,
					o -> checkAndCastToLong(o, field), field);
		} else {
			throw onWrongType(operand.getClass(), Long.class, field);
		}
	}

	/** Check that {@code operand} is of type {@link String}. */
	private static Object checkString(
			final Object operand,
			final ReachableField field) {
		if (operand == null) {
			return null;
		} else if (operand instanceof String) {
			return operand;
		} else if (operand instanceof Collection<?>) {
			return checkAndMaybeCastCollection((Collection<?>) operand,
					o -> checkString(o, field), field);
		} else {
			throw onWrongType(operand.getClass(), String.class, field);
		}
	}

	/** Check that {@code operand} is of type {@link Number}. */
	private static Object checkDecimal(
			final Object operand,
			final ReachableField field) {
		if (operand == null) {
			return null;
		} else if (operand instanceof Number) {
			return operand;
		} else if (operand instanceof Collection<?>) {
			return checkAndMaybeCastCollection((Collection<?>) operand,
					o -> checkDecimal(o, field), field);
		} else {
			throw onWrongType(operand.getClass(), Number.class, field);
		}
	}

	/** Cast {@code operand} to a {@link Float}. */
	private static Object checkAndCastToFloat(
			final Object operand,
			final ReachableField field) {
		if (operand == null) {
			return null;
		} else if (operand instanceof Number) {
			// Any Number is accepted and converted, including Integer, Long and Double values.
			return ((Number) operand).floatValue();
		} else if (operand instanceof Collection<?>) {
			return checkAndMaybeCastCollection((Collection<?>) operand,
					o -> checkAndCastToFloat(o, field), field);
		} else {
			throw onWrongType(operand.getClass(), Number.class, field);
		}
	}

	/** Cast {@code operand} to a {@link Double}. */
	private static Object checkAndCastToDouble(
			final Object operand,
			final ReachableField field) {
		if (operand == null) {
			return null;
		} else if (operand instanceof Number) {
			return ((Number) operand).doubleValue();
		} else if (operand instanceof Collection<?>) {
			return checkAndMaybeCastCollection((Collection<?>) operand,
					o -> checkAndCastToDouble(o, field), field);
		} else {
			throw onWrongType(operand.getClass(), Number.class, field);
		}
	}

	/** Check that {@code operand} is an instance of the field data class. */
	private static Object checkObject(
			final Object operand,
			final ReachableField field,
			final Class<?> fieldDataClass) {
		if (operand == null) {
			return null;
		} else if (fieldDataClass.isAssignableFrom(operand.getClass())) {
			return operand;
		} else if (operand instanceof Collection<?>) {
			return checkAndMaybeCastCollection((Collection<?>) operand,
					o -> checkObject(o, field, fieldDataClass), field);
		} else {
			throw onWrongType(operand.getClass(), fieldDataClass, field);
		}
	}

	/**
	 * LIKE and CONTAINS_IGNORE_CASE accept a single String or null only. A collection operand is
	 * rejected, even when every element is a String.
	 */
	private static void checkOperandIsString(final ConstantLeafNode condition) {
		if (condition.getOperator().equals(LeafOperation.LIKE) || condition.getOperator()
				.equals(LeafOperation.CONTAINS_IGNORE_CASE)) {
			final Object operand = condition.getOperand();
			if (operand != null && !(operand instanceof String)) {
				throw new IxdaRoRuntimeException(
						"A " + condition.getOperator().name() + " condition should have an operand of type String, but found "
								+ operand.getClass());
			}
		}
	}

	@Override
	public ConditionTree createContext(final Object... args) {
		// The first argument must be the ConditionTree. An empty argument array or an argument of
		// another type fails here.
		return (ConditionTree) args[0];
	}
}

package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IDynamicCondition;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.store.ExtendedContentType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Util class for condition compilers.
 *
 */
public class ConditionCompilerUtils {

	/** List of {@link ExtendedContentType} supported for "contains" condition */
	public static final List<ExtendedContentType> CONTAINS_SUPPORTED_TYPES = List
			.of(ExtendedContentType.STRING, ExtendedContentType.LONG, ExtendedContentType.INTEGER);

	/**
	 * Private so the class is only used through its static helpers.
	 */
	private ConditionCompilerUtils() {
		// Utility class
	}

	/**
	 * Ensures the {@code operand} is a {@link Collection} and returns it.
	 *
	 * @param operand the operand object
	 * @return the {@code operand} object
	 */
	public static Collection<?> ensureInOperandIsCollection(Object operand) {
		// Any non-Collection operand, arrays included, is rejected, so callers can iterate the
		// result without knowing its concrete type.
		if (!(operand instanceof Collection)) {
			throw new IxdaRoRuntimeException(
					"Can only apply IN filter on Collection but received " + operand.getClass());
		}
		// The same instance is returned, not a copy, and the element type stays unchecked.
		return (Collection<?>) operand;
	}

	/**
	 * Ensures the {@code condition} has as many fields as {@code expectedLength}
	 */
	public static void ensureFieldsSize(ICondition condition, int expectedLength) {
		// The match must be exact: both fewer and more field paths than expected are rejected.
		if (condition.getFieldPaths().size() != expectedLength) {
			throw new IllegalArgumentException(
					"Condition must have " + expectedLength + " fields but has " + condition
							.getFieldPaths()
							.size());
		}
	}

	/**
	 * Ensures the {@code condition} has as many sub-condition as {@code expectedLength}
	 */
	public static void ensureSubConditionsSize(IBaseCondition condition, int expectedLength) {
		// Same exact-count rule as for field paths, applied to the sub-condition array.
		if (condition.getSubConditions().length != expectedLength) {
			throw new IllegalArgumentException(
					"Condition must have " + expectedLength + " sub conditions but has "
							+ condition.getSubConditions().length);
		}
	}

	/**
	 * Returns {@code true} if the {@code operand} leads to at least one null value being looked
	 * for. The {@code field} gives the type of the column being looked at - in case it is
	 * not nullable, we seek a value equal to the default value which is treated as a null value
	 * internally.
	 *
	 * @param field the field being looked at
	 * @param operand the {@link Collection} containing all the values being sought in the column
	 * @return {@code true} if the {@code operand} leads to at least one null value being looked
	 * 		for
	 */
	public static boolean needNullCheck(IDataTableField field, Collection<?> operand) {
		// Uses a stream scan rather than contains(null), because immutable collections such as
		// those from List.of throw on contains(null).
		final boolean operandContainedNull = operand.stream().anyMatch(Objects::isNull);
		// A non-nullable column stores its default value in place of null, so seeking the default
		// also hits the null rows. For example, if an integer column's default is 0, then IN {0,
		// 3} needs the null check.
		final boolean defaultAndNonNullable =
				!field.getType().isNullable() && operand.contains(
						field.getType().getDefaultValue());
		return operandContainedNull || defaultAndNonNullable;
	}

	/**
	 * Returns {@code true} if the {@code operand} leads to at least one null value being looked
	 * for. The {@code field} gives the type of the column being looked at - in case it is
	 * not nullable, we seek a value equal to the default value which is treated as a null value
	 * internally.
	 *
	 * @param field the field being looked at
	 * @param operand the value being sought in the column
	 * @return {@code true} if the {@code operand} leads to at least one null value being looked
	 * 		for
	 */
	public static boolean needNullCheck(IDataTableField field, Object operand) {
		// Unlike the collection form, a null operand alone returns false here; only an exact match
		// with the default of a non-nullable type counts.
		return !field.getType().isNullable() && field.getType().getDefaultValue().equals(operand);
	}

	/**
	 * Returns {@code true} if the {@code operand} leads to at least one null value being looked
	 * for, WHEN USING A "CONTAINS" FILTER. The {@code field} gives the type of the column being
	 * looked at.
	 * <p>
	 * For a non-nullable field, a null check is needed when the string form of the default value
	 * contains the string form of the operand, ignoring case. For instance, if the default value of
	 * an integer column is 0 and there is a contains filter with "5" as value, there is no need to
	 * add a null check.
	 * </p>
	 *
	 * @param field the field being looked at
	 * @param operand the value being sought in the column
	 * @return {@code true} if the {@code operand} leads to at least one null value being looked
	 * 		for when using a contains filter.
	 */
	public static boolean needNullCheckForContains(IDataTableField field, Object operand) {
		// With no operand or no default value there is nothing to compare, so no null check is
		// added.
		if (operand == null || field.getType().getDefaultValue() == null) {
			return false;
		}
		// Lower-casing both sides makes the match case-insensitive. With default 0, the operand
		// "5" gives false and "0" gives true; an empty-string operand is contained in any default,
		// so it gives true for a non-nullable field.
		return !field.getType().isNullable() && field
				.getType()
				.getDefaultValue()
				.toString()
				.toLowerCase()
				.contains(operand
						.toString()
						.toLowerCase());
	}

	/**
	 * Validates if the set of parameters provided to execute a prepared query contains all the
	 * conditions parameter names.
	 *
	 * @param condition The search condition used to load data.
	 * @param parameters The set of parameters (name, value) linked to the condition to execute.
	 * @throws IllegalArgumentException if the set of parameters does not contain all the conditions
	 * 		parameter names.
	 */
	public static void validatePreparedQueriesNamedParameters(
			final ICondition condition,
			final Map<String, Object> parameters) {
		final Set<String> conditionNamedParameters = getNamedParametersSet(condition);
		// containsAll is the cheap check; the list of missing names is only built on failure, and
		// its order follows the HashSet, so it is not stable.
		if (!parameters.keySet().containsAll(conditionNamedParameters)) {
			final List<String> missingParameters = conditionNamedParameters
					.stream()
					.filter(parameterName -> !parameters.containsKey(parameterName))
					.collect(Collectors.toUnmodifiableList());
			throw new IllegalArgumentException(
					"Missing required parameters to execute the query ("
							+ condition
							+ "). Missing parameter(s) : "
							+ missingParameters);
		}
	}

	/**
	 * Returns an {@link UnsupportedOperationException} for the 'contains' condition not allowed for
	 * specified field type.
	 *
	 * @param fieldName the name of the field on which apply 'contains' condition
	 * @param fieldContentType the content type of the field
	 *
	 * @return the {@link UnsupportedOperationException}
	 */
	public static UnsupportedOperationException getContainsConditionNotAllowed(
			String fieldName,
			ExtendedContentType fieldContentType) {
		// Returned rather than thrown, so the caller writes the throw and the compiler sees the
		// branch end.
		return new UnsupportedOperationException(
				"'Contains' condition is not allowed for the field "
						+ fieldName
						+ " of type "
						+ fieldContentType
						+ ". 'Contains' condition is only allowed for fields with type in "
						+ CONTAINS_SUPPORTED_TYPES);
	}

	/**
	 * Returns a set of named parameters for the conditions.
	 *
	 * @param condition The search condition used to load data.
	 * @return the set of named parameters for the conditions.
	 */
	public static Set<String> getNamedParametersSet(final ICondition condition) {
		// A set, so a parameter name used by several dynamic sub-conditions is reported once.
		final Set<String> result = new HashSet<>();
		getNamedParametersSet(result, condition);
		return result;
	}

	/**
	 * Populates a set of named parameters for the conditions.
	 *
	 * @param currentSet the current set of named parameters that will be updated
	 * @param condition The search condition used to load data.
	 */
	private static void getNamedParametersSet(
			final Set<String> currentSet,
			final ICondition condition) {
		// Only IBaseCondition nodes are walked; any other ICondition contributes no names.
		// Recursion depth equals the depth of the condition tree.
		if (condition instanceof IBaseCondition) {
			for (ICondition subCondition : ((IBaseCondition) condition).getSubConditions()) {
				getNamedParametersSet(currentSet, subCondition);
			}
			// A dynamic condition adds its own name after its children's, so names at every
			// nesting level are collected.
			if (condition instanceof IDynamicCondition) {
				currentSet.add(((IDynamicCondition) condition).getParameterName());
			}
		}
	}
}

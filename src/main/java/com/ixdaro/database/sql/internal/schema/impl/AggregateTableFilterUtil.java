package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.ConstantCondition;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.schema.IAggregateTableFilter;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AggregateTableFilterUtil {

	private AggregateTableFilterUtil() {}

	/**
	 * Transforms a {@link ICondition} to be compatible with an aggregate table.
	 * <p>
	 * This method assumes the condition is compatible under the given {@code fieldMapping}.
	 *
	 * @param condition    the condition to rewrite
	 * @param fieldMapping mapping between a field in the cube to its equivalent in an
	 *                     aggregate table.
	 *
	 * @return an equivalent filter that references concrete schema elements
	 */
	public static ICondition rewriteCondition(final ICondition condition, final Map<FieldPath, FieldPath> fieldMapping) {
		// Only constant conditions can be rewritten; any other kind throws, including when nested
		// as a sub-condition.
		if (condition instanceof IConstantCondition) {
			return rewriteConstantCondition((IConstantCondition) condition, fieldMapping);
		} else {
			throw new IllegalArgumentException("Unsupported condition to rewrite: " + condition);
		}
	}

	/**
	 * Check if a filter is more restrictive than an aggregate table.
	 *
	 * @param condition             filter to check
	 * @param aggregateTableFilters filters applied on the aggregate table
	 *
	 * @return whether the condition is stronger than the filter or not
	 */
	public static boolean isStricterThan(
			final ICondition condition,
			Map<FieldPath, IAggregateTableFilter> aggregateTableFilters) {
		// An aggregate table with no filters holds all rows, so any condition counts as stricter.
		if (aggregateTableFilters.isEmpty()) {
			return true;
		}
		// Every filtered field must be MATCHED. A condition that never touches a filtered field is
		// INDEPENDENT and therefore rejected.
		return aggregateTableFilters.entrySet().stream()
				.allMatch(entry -> isConditionStricterOnField(condition, entry.getKey(), entry.getValue())
						.equals(MatchingStatus.MATCHED));
	}

	/**
	 * Conversion method between a {@link IAggregateTableFilter} and its equivalent {@link ICondition}.
	 *
	 * @param field  corresponding field
	 * @param filter the filter to convert
	 *
	 * @return the filter in the form of a condition
	 */
	public static IBaseCondition toCondition(final FieldPath field, final IAggregateTableFilter filter) {
		switch (filter.getFilterType()) {
			case EQUAL:
				return BaseConditions.equal(field, filter.value());
			case IS_IN:
				return BaseConditions.in(field, (Collection<?>) filter.value());
			default:
				throw new UnsupportedOperationException("Unsupported filter to convert " + filter);
		}
	}

	private static ICondition rewriteConstantCondition(
			IConstantCondition condition,
			Map<FieldPath, FieldPath> fieldMapping) {
		// A field missing from the mapping becomes null in the new path list; callers are expected
		// to pass only compatible conditions.
		final List<FieldPath> newFields = condition.getFieldPaths().stream()
				.map(fieldMapping::get)
				.collect(Collectors.toUnmodifiableList());
		final List<ICondition> subConditions = Arrays.stream(condition.getSubConditions())
				.map(sub -> rewriteCondition(sub, fieldMapping))
				.collect(Collectors.toUnmodifiableList());
		return new ConstantCondition(newFields, subConditions, condition.getOperand(), condition.getImplementationCode());
	}

	private static MatchingStatus isConditionStricterOnField(
			ICondition condition,
			FieldPath fieldToCheck,
			IAggregateTableFilter aggregateTableFilter) {
		if (!(condition instanceof IConstantCondition)) {
			return MatchingStatus.INCOMPATIBLE;
		}

		final IConstantCondition constantCondition = (IConstantCondition) condition;
		switch (constantCondition.getImplementationCode()) {
			case EQ:
				return isEqualStricterThanFilter(constantCondition, fieldToCheck, aggregateTableFilter);
			case IN:
				return isIsInStricterThanFilter(constantCondition, fieldToCheck, aggregateTableFilter);
			case AND:
				final List<MatchingStatus> subMatches = Stream.of(constantCondition.getSubConditions())
						.map(sub -> isConditionStricterOnField(sub, fieldToCheck, aggregateTableFilter))
						.collect(Collectors.toUnmodifiableList());
				return MatchingStatus.merge(subMatches);
			default:
				// An operator other than EQ, IN or AND on the checked field cannot be proven
				// stricter, so it is incompatible. If it touches other fields only, it has no
				// bearing on this field.
				return condition.getFieldPaths().stream().anyMatch(field -> field.equals(fieldToCheck))
						? MatchingStatus.INCOMPATIBLE
						: MatchingStatus.INDEPENDENT;
		}
	}

	private static MatchingStatus isEqualStricterThanFilter(
			IConstantCondition condition,
			FieldPath fieldToCheck, IAggregateTableFilter aggregateTableFilter) {
		// EQ and IN conditions are read as having a single field path, the first one.
		final FieldPath field = condition.getFieldPaths().get(0);
		if (!field.equals(fieldToCheck)) {
			return MatchingStatus.INDEPENDENT;
		}

		return matchesEqValue(condition.getOperand(), aggregateTableFilter)
				? MatchingStatus.MATCHED : MatchingStatus.INCOMPATIBLE;
	}

	private static boolean matchesEqValue(Object operand, IAggregateTableFilter aggregateTableFilter) {
		switch (aggregateTableFilter.getFilterType()) {
			case EQUAL:
				return aggregateTableFilter.value().equals(operand);
			case IS_IN:
				final Collection<?> values = (Collection<?>) aggregateTableFilter.value();
				return values.contains(operand);
			default:
				return false;
		}
	}

	private static MatchingStatus isIsInStricterThanFilter(
			IConstantCondition condition,
			FieldPath fieldToCheck, IAggregateTableFilter aggregateTableFilter) {
		final FieldPath field = condition.getFieldPaths().get(0);
		if (!field.equals(fieldToCheck)) {
			return MatchingStatus.INDEPENDENT;
		}

		return matchesIsInValue((Collection<?>) condition.getOperand(), aggregateTableFilter)
				? MatchingStatus.MATCHED : MatchingStatus.INCOMPATIBLE;
	}

	private static boolean matchesIsInValue(Collection<?> operand, IAggregateTableFilter aggregateTableFilter) {
		switch (aggregateTableFilter.getFilterType()) {
			case EQUAL:
				// An IN matches an EQUAL filter only when it has the filter's value alone, e.g. IN
				// {5} against = 5. IN {5, 6} would let other rows through.
				return operand.size() == 1 && operand.contains(aggregateTableFilter.value());
			case IS_IN:
				final Collection<?> values = (Collection<?>) aggregateTableFilter.value();
				// Every value in the IN must be among the filter's values, e.g. IN {1,2} within
				// {1,2,3}.
				return values.containsAll(operand);
			default:
				return false;
		}
	}

	private enum MatchingStatus {
		MATCHED,
		INDEPENDENT,
		INCOMPATIBLE;

		/**
		 * One incompatible branch sinks an AND, and one matching branch is enough to restrict the
		 * field. An empty list gives INDEPENDENT.
		 */
		public static MatchingStatus merge(Collection<MatchingStatus> statuses) {
			if (statuses.contains(INCOMPATIBLE)) {
				return INCOMPATIBLE;
			} else if (statuses.contains(MATCHED)) {
				return MATCHED;
			} else {
				return INDEPENDENT;
			}
		}
	}

}

package com.ixdaro.database.internal.agg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.IMultiFieldAggregatedElement;
import com.selsaren.pivot.agg.impl.MultiFieldAggregatedElement;
import com.selsaren.pivot.agg.impl.SingleFieldAggregatedElement;
import com.selsaren.store.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Utility class to handle aggregations using construction shortcuts.
 */
public class AggregationUtil {

	private AggregationUtil() {
		// Not meant to be instantiated
	}

	/**
	 * Creates a new aggregation with the given output type.
	 *
	 * @param name              the name of the new aggregation
	 * @param field             the field to aggregate
	 * @param outputType        the type of the aggregation
	 * @param pluginKey         the plugin key
	 * @return the aggregated element
	 */
	public static SingleFieldAggregatedElement createAggregation(String name, FieldPath field, int outputType, String pluginKey) {
		return SingleFieldAggregatedElement.fromRegistry(
				name,
				DeprecatedDatabaseApi.getExpression(field), outputType, pluginKey);
	}

	/**
	 * Creates a new aggregation over several fields with the given output type.
	 *
	 * @param name              the name of the new aggregation
	 * @param fields            the fields to aggregate
	 * @param outputType        the type of the aggregation
	 * @param pluginKey         the plugin key
	 * @return the aggregated element
	 */
	public static IMultiFieldAggregatedElement createAggregation(String name, List<FieldPath> fields, int outputType, String pluginKey) {
		// A key with no registered function fails with this message; a registered function that is
		// not multi-source fails on the cast with ClassCastException.
		IMultiSourceAggregationFunction function = Objects.requireNonNull(
				(IMultiSourceAggregationFunction) IGenericAggregationFunction.getFunction(pluginKey),
				() -> "No user defined aggregation function with key " + pluginKey
		);

		return new MultiFieldAggregatedElement(
				name,
				fields.stream().map(DeprecatedDatabaseApi::getExpression).collect(Collectors.toUnmodifiableList()),
				outputType,
				function);
	}

	/**
	 * Creates a count aggregated element.
	 * @param name the name of the new aggregation.
	 * @return the aggregated element
	 */
	public static SingleFieldAggregatedElement count(String name) {
		// Counts the rows of the contributors column as a long.
		return createAggregation(name, FieldPath.of("contributors"), Types.TYPE_LONG, "COUNT");
	}

	/**
	 * @return the count aggregated element using the default contributors column
	 */
	public static SingleFieldAggregatedElement count() {
		// enrichWithContributorsCount looks for this exact name; changing it in one place only
		// would make it add a second count.
		return count("contributors.COUNT");
	}

	/**
	 * Resolves the {@link IFieldType} of the aggregation's output.
	 * @param aggregation the aggregation
	 * @return the field type
	 */
	public static IFieldType resolveOutputType(IAggregatedElement aggregation) {
		final int outputType = aggregation.getDataType();
		// The output type is always marked nullable before its class is resolved, whatever the
		// aggregation declared.
		final int nullableOutputType = Types.setNullable(outputType);
		return FieldType.nullable(
				nullableOutputType,
				Types.getTypeClass(nullableOutputType));
	}

	/**
	 * Checks that the provided list has the given number of fields for an aggregation input.
	 * @param fields list of field paths
	 * @param expected expected number of fields
	 * @throws IllegalArgumentException if the number of fields is not the expected one
	 */
	public static void ensureInputColumnCount(List<?> fields, int expected) {
		if (fields.size() != expected) {
			throw new IllegalArgumentException(
					"Aggregation must have exactly " + expected + " columns but " + fields.size() + " were provided");
		}
	}

	/**
	 * Checks that the provided list has the given number of fields for an aggregation resulting vector.
	 * @param fields list of vectors
	 * @param expected expected number of fields
	 * @throws IllegalStateException if the number of fields is not the expected one
	 */
	public static void ensureResultingColumnCount(List<IArrayReader> fields, int expected) {
		// Unlike the input check, a mismatch here is an internal state error, so it throws
		// IllegalStateException rather than IllegalArgumentException.
		if (fields.size() != expected) {
			throw new IllegalStateException(
					"Aggregation must have received " + expected + " columns but instead received " + fields.size());
		}
	}

	/**
	 * Takes a list of aggregations and returns the same list with a {@link #count()} aggregate added to it if no such aggregate is present.
	 * @param aggs initial aggregations
	 * @return the possibly enriched list of aggregations
	 */
	public static List<? extends IAggregatedElement> enrichWithContributorsCount(List<? extends IAggregatedElement> aggs) {
		// Detection is by name only: any aggregation named contributors.COUNT is taken as the
		// count, whatever its function.
		final boolean hasCount = aggs.stream().anyMatch(e -> e.getName().equals("contributors.COUNT"));
		if (hasCount) {
			// Returns the caller's list itself, so later changes to either are shared.
			return aggs;
		} else {
			// Copied so the caller's list, which may be unmodifiable, is never changed.
			final List<IAggregatedElement> enrichedAggs = new ArrayList<>(aggs);
			enrichedAggs.add(count());
			return enrichedAggs;
		}
	}
}

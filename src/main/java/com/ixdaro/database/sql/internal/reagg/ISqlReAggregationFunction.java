package com.ixdaro.database.sql.internal.reagg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.types.IPluginValue;

import java.util.List;

/**
 * Interface for re-aggregation functions of SQL pre-aggregates.
 * <p>
 * A SQL re-aggregation function is a plugin that can be used to apply a re-aggregation function on a SQL pre-aggregate (see function {@link #reAggregate(IAggregatedElement, List)}).
 * <p>
 * To register a new {@link ISqlReAggregationFunction}, just add an {@link IPlugin} that returns a list of re-aggregation functions.
 *
 * @see SqlReAggregationFunctionPlugin
 */
public interface ISqlReAggregationFunction extends IPluginValue {

	/**
	 * Re-aggregates the provided original aggregate on the provided pre-aggregated fields.
	 * <p>
	 * The provided pre-aggregated value fields are expected to have exactly {@link #getPreAggregationSize()} elements.
	 *
	 * @param originalAggregate        the aggregate to re-aggregate
	 * @param preAggregatedValueFields the fields (typically from an aggregate table)
	 *                                 which values can be used to re-aggregate the original aggregate
	 * @return the list of re-aggregated values
	 */
	List<IAggregatedElement> reAggregate(
			IAggregatedElement originalAggregate,
			List<FieldPath> preAggregatedValueFields
	);

	/**
	 * Returns the pre-aggregate values that need to be stored to re-aggregate a given original value.
	 * <p>
	 * For instance, let us assume that we have chosen to apply label "MyAvg" to pre-aggregate values of
	 * an aggregate table using SQL function "AVG". In order to re-aggregate the original aggregate
	 * "MyAvg" over dimension[] hierarchy, one needs to store two pre-aggregate values :
	 * <ul>
	 *     <li>{@code AGG_[MyAvg_dimension[]]_SUM}, which value is {@code SUM(field)}</li>
	 *     <li>{@code AGG_[MyAvg_dimension[]]_COUNT}, which value is {@code COUNT(*)}</li>
	 * </ul>
	 * The original aggregate scope is the same as the pre-aggregate scope: there is no notion
	 * of partial-order. Here, the returned list of aggregations is only provided for columns re-creation.
	 *
	 * @param schema       the {@link SqlDataSchema} to test the fields against
	 * @param originFields the fields to which the origin aggregate was applied (for {@code AGG_[MyAvg_dimension[]]}, the only origin field is {@code field})
	 * @param aliases      a list of names to give the pre-aggregate values ; the size of this list must match the result of {@link #getPreAggregationSize()} (in the example above, {@code AGG_[MyAvg_dimension[]]_SUM} and {@code AGG_[MyAvg_dimension[]]_COUNT})
	 * @return the aggregations of pre-aggregate values (in the example, {@code sum(field) as AGG_[MyAvg_dimension[]]_SUM} and {@code count(*) as AGG_[MyAvg_dimension[]]_COUNT})
	 */
	List<IAggregatedElement> getPreAggregations(
			SqlDataSchema schema,
			final List<ReachableField> originFields,
			final List<String> aliases
	);

	/**
	 * Returns the size of the re-aggregation (i.e. the size of the list returned by {@link #getPreAggregations(SqlDataSchema, List, List)}).
	 *
	 * @return the size of the resulting re-aggregation (i.e. the number of pre-aggregate values needed for this re-aggregation)
	 */
	int getPreAggregationSize();

	@Override
	default String description() {
		// The description is derived from the key, so for example key "AVG" gives "AVG
		// ReAggregation Function".
		return key() + " ReAggregation Function";
	}

}

package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

/**
 * Abstract implementation for simple re-aggregation functions.
 * <p>
 * Using this framework, the value stored in the aggregate table is pre-aggregated with the function
 * named by {@link #key()}.
 */
public abstract class ASimpleSingleFieldReAggregationFunction extends ASingleFieldReAggregationFunction {

	/**
	 * Constructor.
	 *
	 * @param pluginKey the {@link #key()} of this object
	 */
	protected ASimpleSingleFieldReAggregationFunction(final String pluginKey) {
		// The same key is used for pre-aggregation and re-aggregation, as for MIN or MAX where MIN
		// of MINs still gives the MIN.
		this(pluginKey, pluginKey);
	}

	/**
	 * Constructor.
	 *
	 * @param pluginKey                the {@link #key()} of this object
	 * @param reAggregationPluginKey   the key of the aggregation function to apply to this value to re-aggregate it
	 */
	protected ASimpleSingleFieldReAggregationFunction(final String pluginKey, final String reAggregationPluginKey) {
		super(pluginKey, reAggregationPluginKey);
	}

	@Override
	public List<IAggregatedElement> getPreAggregations(
			final SqlDataSchema schema,
			final List<ReachableField> originFields,
			final List<String> aliases
	) {
		// Only the first origin field is used; any others are ignored, and an empty list throws
		// IndexOutOfBoundsException.
		final ReachableField field = originFields.get(0);
		// The stored column keeps the schema type of the origin field, and the SQL function
		// applied is this object's own key.
		return List.of(AggregationUtil.createAggregation(aliases.get(0), field.toFieldPath(),
				ReAggregationUtil.getType(schema, field), key().toString()));
	}

}

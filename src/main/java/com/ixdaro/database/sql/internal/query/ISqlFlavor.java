package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.selsaren.pivot.agg.IAggregatedElement;

/**
 * Links an SQL dialect to how aggregations are turned into SQL aggregation functions.
 */
public interface ISqlFlavor {

	/** @return the {@link ISqlDialect} handled by this {@link ISqlFlavor}. */
	ISqlDialect sqlDialect();

	/**
	 * @param aggregatedElement the {@link IAggregatedElement} to get the SQL aggregation function of.
	 * @return the SQL {@link ISqlAggregationFunction} needed to aggregate the given
	 *     {@link IAggregatedElement}.
	 */
	ISqlAggregationFunction resolveAggregationFunction(final IAggregatedElement aggregatedElement);
}

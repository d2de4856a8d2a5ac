package com.ixdaro.database.sql.internal.agg.function;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

/**
 * An {@link ISqlAggregationFunction} represents an aggregation that can be used in a SQL query.
 *
 */
public interface ISqlAggregationFunction {

	/**
	 * Creates an {@link ISqlAggregation} that can be used in a SQL query to aggregate the given columns.
	 * @param fields        The raw data columns of the SQL table to be aggregated.
	 * @param outputType    The type of the aggregated measure.
	 * @return An {@link ISqlAggregation} to be used in a SQL query.
	 */
	ISqlAggregation createAggregation(List<ISqlFieldDescription> fields, IFieldType outputType);

	/**
	 * @return The plugin key for this aggregation.
	 */
	String key();
}

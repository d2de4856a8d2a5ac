/*
 * Provides the AVG aggregation function for each single-input column shape. Scalar, native-array
 * and unnested-array columns all map to the same AverageSqlAggregation, and only a vector spread
 * over several columns gets AverageVectorizedSqlAggregation.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.AverageSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.AverageVectorizedSqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * An aggregation function that computes the average of a set of values.
 *
 */
public class SqlAverageAggregationFunction extends ASingleInputSqlAggregationFunction {

	/**
	 * Returned by key() as this function's plugin key.
	 */
	public static final String PLUGIN_KEY = "AVG";

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	protected ISqlAggregation getScalarAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		return new AverageSqlAggregation(column, outputType);
	}

	@Override
	protected ISqlAggregation getNativeArrayAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		// The native-array case reuses the same aggregation class as the scalar case, with the
		// column description carrying its array type.
		return new AverageSqlAggregation(column, outputType);
	}

	@Override
	protected ISqlAggregation getMultiRowArrayAggregation(UnnestedVectorColumnFieldDescription column, IFieldType outputType) {
		return new AverageSqlAggregation(column, outputType);
	}

	@Override
	protected ISqlAggregation getMultiColumnArrayAggregation(IMultiColumnVectorFieldDescription column, IFieldType outputType) {
		// Multi-column vectors are the one case routed to a different aggregation class.
		return new AverageVectorizedSqlAggregation(column, outputType);
	}

}

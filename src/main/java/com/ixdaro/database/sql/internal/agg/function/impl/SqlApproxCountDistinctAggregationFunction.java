/*
 * Provides APPROX_COUNT_DISTINCT for scalar input columns only, producing an
 * ApproxCountDistinctAggregation. Array and vector inputs throw through the inherited no-vector
 * base class.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.ApproxCountDistinctAggregation;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

public class SqlApproxCountDistinctAggregationFunction extends ASingleInputNoVectorSupportSqlAggregationFunction {

	public static final String PLUGIN_KEY = "APPROX_COUNT_DISTINCT";

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	protected ISqlAggregation getScalarAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		return new ApproxCountDistinctAggregation(column, outputType);
	}
}

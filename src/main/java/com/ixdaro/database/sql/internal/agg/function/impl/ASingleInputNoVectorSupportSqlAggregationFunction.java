/*
 * Restricts single-input aggregation functions to scalar columns: the native-array, unnested-array
 * and multi-column vector cases all throw, so subclasses only supply key() and the scalar case.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;
import com.ixdaro.type.IFieldType;

public abstract class ASingleInputNoVectorSupportSqlAggregationFunction extends ASingleInputSqlAggregationFunction {
	@Override
	protected ISqlAggregation getMultiRowArrayAggregation(UnnestedVectorColumnFieldDescription column, IFieldType outputType) {
		// The thrown exception names this function's key() and the column's native data type, so
		// createAggregation fails for every array or vector input.
		throw unsupportedSourceType(key(), column.getType().getDataType());
	}

	@Override
	protected ISqlAggregation getNativeArrayAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		throw unsupportedSourceType(key(), column.getType().getDataType());
	}

	@Override
	protected ISqlAggregation getMultiColumnArrayAggregation(IMultiColumnVectorFieldDescription column, IFieldType outputType) {
		throw unsupportedSourceType(key(), column.getType().getDataType());
	}
}

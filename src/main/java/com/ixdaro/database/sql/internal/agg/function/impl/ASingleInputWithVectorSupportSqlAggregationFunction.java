/*
 * Builds each input shape of a single-input aggregation from two operators that subclasses
 * provide. The scalar operator serves scalar columns, unnested array columns and multi-column
 * vectors. The native-array operator is used only for a column holding an array on each row. Every
 * single-column case becomes a SingleInputSingleSqlColumnAggregation, and multi-column vectors
 * become a MultiColumnsVectorSqlAggregation.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.MultiColumnsVectorSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.SingleInputSingleSqlColumnAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Helper class for aggregations that accept exactly one input field and support vector fields.
 *
 */
public abstract class ASingleInputWithVectorSupportSqlAggregationFunction extends ASingleInputSqlAggregationFunction {

	@Override
	protected ISqlAggregation getScalarAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		return new SingleInputSingleSqlColumnAggregation(column, getScalarSqlOperator(), outputType);
	}

	@Override
	protected ISqlAggregation getNativeArrayAggregation(ISingleColumnFieldDescription column, IFieldType outputType) {
		return new SingleInputSingleSqlColumnAggregation(column, getNativeArraySqlOperator(), outputType);
	}

	@Override
	protected ISqlAggregation getMultiRowArrayAggregation(UnnestedVectorColumnFieldDescription column, IFieldType outputType) {
		// Unnesting turns each array element into its own row, so the plain scalar operator
		// applies here and the native-array one does not.
		return new SingleInputSingleSqlColumnAggregation(column, getScalarSqlOperator(), outputType);
	}

	@Override
	protected ISqlAggregation getMultiColumnArrayAggregation(
			final IMultiColumnVectorFieldDescription column,
			IFieldType outputType) {
		// The same scalar operator is handed over together with the whole group of vector columns.
		return new MultiColumnsVectorSqlAggregation(column, getScalarSqlOperator(), outputType);
	}

	protected abstract ISqlOperator getNativeArraySqlOperator();

	protected abstract ISqlOperator getScalarSqlOperator();
}

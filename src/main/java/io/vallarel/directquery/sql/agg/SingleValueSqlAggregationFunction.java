package io.vallarel.directquery.sql.agg;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.ASingleInputNoVectorSupportSqlAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.SingleInputSingleSqlColumnAggregation;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.agg.impl.SingleValueFunction;

/**
 * Computes in SQL the single value of a field: the value when all the rows share it, null otherwise.
 *
 * <p>Its key, that of the engine's {@link SingleValueFunction.OfSingleValues}, differs from the engine's SINGLE_VALUE
 * key, which DirectQuery rejects.
 */
public class SingleValueSqlAggregationFunction extends ASingleInputNoVectorSupportSqlAggregationFunction {

	/** Key of the function. */
	public static final String PLUGIN_KEY = SingleValueFunction.OfSingleValues.PLUGIN_KEY;

	/**
	 * Built once and shared by every aggregation this function creates.
	 */
	private static final ISqlOperator SINGLE_VALUE_SQL_OPERATOR =
			new SingleFieldSqlOperator(ISqlDialect::singleValueFunction);

	@Override
	public String key() {
		// Uses the key of SingleValueFunction.OfSingleValues, so DirectQuery resolves this
		// function instead of rejecting SINGLE_VALUE.
		return PLUGIN_KEY;
	}

	@Override
	protected ISqlAggregation getScalarAggregation(
			final ISingleColumnFieldDescription column,
			final IFieldType outputType) {
		return new SingleInputSingleSqlColumnAggregation(column, SINGLE_VALUE_SQL_OPERATOR, outputType);
	}
}

package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.SingleInputSingleSqlColumnAggregation;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/** Computes the product of the values for the given field. */
public class SqlMultiplyAggregationFunction
    extends ASingleInputNoVectorSupportSqlAggregationFunction {

  public static final String PLUGIN_KEY = "MULTIPLY";

  /**
   * Function applied to each tuple to generate the output of the aggregation.
   *
   * <p>This functions will be evaluated as {@code product(value)}.
   */
  private static final ISqlOperator MULTIPLY_SQL_FUNCTION =
      new SingleFieldSqlOperator(ISqlDialect::productFunction);

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  protected ISqlAggregation getScalarAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    // Only scalar columns reach this method, so vector inputs never reach the product expression.
    return new SingleInputSingleSqlColumnAggregation(column, MULTIPLY_SQL_FUNCTION, outputType);
  }
}

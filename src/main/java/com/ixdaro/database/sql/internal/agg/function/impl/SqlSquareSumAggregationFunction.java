package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.SingleInputSingleSqlColumnAggregation;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Sums the square of each input value.
 *
 * <p>This function computes {@code value1^2 + value2^2 ...}
 */
public class SqlSquareSumAggregationFunction
    extends ASingleInputNoVectorSupportSqlAggregationFunction {

  public static final String PLUGIN_KEY = "SQ_SUM";

  /**
   * Function applied to each tuple to generate the output of the aggregation.
   *
   * <p>This function computes {@code sum(value^2)}
   */
  public static final ISqlOperator SQUARE_SUM_SQL_FUNCTION =
      new SingleFieldSqlOperator(
          SqlDialectSingleFieldFunction.compose(ISqlDialect::sumFunction, ISqlDialect::squareFunction));

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  protected ISqlAggregation getScalarAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    // Only scalar columns reach this method; there is no vector variant for this function.
    return new SingleInputSingleSqlColumnAggregation(column, SQUARE_SUM_SQL_FUNCTION, outputType);
  }
}

package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

/**
 * Sums the absolute values of the field.
 *
 * <p>This function computes {@code abs(value1) + abs(value2) ...}
 */
public class SqlGrossSumAggregationFunction
    extends ASingleInputWithVectorSupportSqlAggregationFunction {

  public static final String PLUGIN_KEY = "GROSS_SUM";

  /**
   * Function applied to each tuple to generate the output of the aggregation.
   *
   * <p>This function computes {@code sum(abs(value))}
   */
  public static final ISqlOperator GROSS_SUM_SQL_FUNCTION =
      new SingleFieldSqlOperator(
          SqlDialectSingleFieldFunction.compose(ISqlDialect::sumFunction, ISqlDialect::absFunction));

  /**
   * Native arrays use a dialect-specific element-wise function instead of the composed scalar
   * expression.
   */
  private static final ISqlOperator GROSS_FOR_EACH_SQL_FUNCTION =
      new SingleFieldSqlOperator(ISqlDialect::grossNativeArrayFunction);

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  protected ISqlOperator getScalarSqlOperator() {
    return GROSS_SUM_SQL_FUNCTION;
  }

  @Override
  protected ISqlOperator getNativeArraySqlOperator() {
    return GROSS_FOR_EACH_SQL_FUNCTION;
  }
}

package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

/**
 * Sums the positive parts of the values of the field.
 *
 * <p>This function computes {@code SUM(POS(value))}
 */
public class SqlLongAggregationFunction extends ASingleInputWithVectorSupportSqlAggregationFunction {

  public static final String PLUGIN_KEY = "LONG";

  /**
   * Function applied to each tuple to generate the output of the aggregation.
   *
   * <p>This function computes {@code sum(POS(value))}
   */
  public static final ISqlOperator LONG_SQL_FUNCTION =
      new SingleFieldSqlOperator(
          SqlDialectSingleFieldFunction.compose(
              ISqlDialect::sumFunction, ISqlDialect::positivePartFunction));

  /**
   * Native arrays use the dialect's element-wise function instead of the composed scalar
   * expression.
   */
  private static final ISqlOperator LONG_FOR_EACH_SQL_FUNCTION =
      new SingleFieldSqlOperator(ISqlDialect::longNativeArrayFunction);

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  protected ISqlOperator getScalarSqlOperator() {
    return LONG_SQL_FUNCTION;
  }

  @Override
  protected ISqlOperator getNativeArraySqlOperator() {
    return LONG_FOR_EACH_SQL_FUNCTION;
  }
}

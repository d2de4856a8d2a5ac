package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

/**
 * Sums the negative parts of the values of the field.
 *
 * <p>This function computes {@code SUM(NEG(value))}
 */
public class SqlShortAggregationFunction
    extends ASingleInputWithVectorSupportSqlAggregationFunction {

  public static final String PLUGIN_KEY = "SHORT";

  /**
   * Function applied to each tuple to generate the output of the aggregation.
   *
   * <p>This functions will be evaluated as {@code sum(NEG(value))}.
   */
  public static final ISqlOperator SHORT_SQL_FUNCTION =
      new SingleFieldSqlOperator(
          SqlDialectSingleFieldFunction.compose(
              ISqlDialect::sumFunction, ISqlDialect::negativePartFunction));

  /**
   * Native arrays use the dialect's element-wise function.
   */
  private static final ISqlOperator SHORT_FOR_EACH_SQL_FUNCTION =
      new SingleFieldSqlOperator(ISqlDialect::shortNativeArrayFunction);

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  protected ISqlOperator getScalarSqlOperator() {
    return SHORT_SQL_FUNCTION;
  }

  @Override
  protected ISqlOperator getNativeArraySqlOperator() {
    return SHORT_FOR_EACH_SQL_FUNCTION;
  }
}

/*
 * Maps the MAX key to an aggregation that applies the SQL dialect's maximum function to one scalar
 * column.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.SingleInputSingleSqlColumnAggregation;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/** Computes the max of a field. */
public class SqlMaxAggregationFunction extends ASingleInputNoVectorSupportSqlAggregationFunction {

  public static final String PLUGIN_KEY = "MAX";

  /**
   * Shared operator reused by every aggregation this class creates; the dialect's maxFunction
   * decides the SQL text written for it.
   */
  public static final ISqlOperator MAX_SQL_OPERATOR =
      new SingleFieldSqlOperator(ISqlDialect::maxFunction);

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  protected ISqlAggregation getScalarAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    // The generic single-column aggregation is wired with the MAX operator, so the maximum comes
    // only from that operator.
    return new SingleInputSingleSqlColumnAggregation(column, MAX_SQL_OPERATOR, outputType);
  }
}

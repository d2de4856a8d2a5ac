/*
 * Maps the DISTINCT_COUNT key to a distinct count over one scalar column; only the scalar case is
 * overridden here.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.DistinctCountSqlAggregation;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Counts the number of distinct values of a field. E.g. {@code count([0, 1 , 1]) = count([0, 1])
 * == 2}
 */
public class SqlDistinctCountAggregationFunction
    extends ASingleInputNoVectorSupportSqlAggregationFunction {

  public static final String PLUGIN_KEY = "DISTINCT_COUNT";

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  protected ISqlAggregation getScalarAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    // The column and output type go straight to DistinctCountSqlAggregation, which builds the
    // distinct count.
    return new DistinctCountSqlAggregation(column, outputType);
  }
}

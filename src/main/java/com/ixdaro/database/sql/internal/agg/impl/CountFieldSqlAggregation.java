package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/**
 * Implementation of {@link ISqlAggregation} for "count(field)" aggregation. Computes the number of
 * rows having a non-{@code null} value in the column.
 */
public class CountFieldSqlAggregation extends SingleInputSingleSqlColumnAggregation {
  /**
   * Shared with the multi-column and multi-row variants, so they generate the same count function.
   */
  static final ISqlOperator COUNT_SQL_FUNCTION =
      new SingleFieldSqlOperator(ISqlDialect::countFunction);

  public CountFieldSqlAggregation(ISingleColumnFieldDescription column, final IFieldType outputType) {
    super(column, COUNT_SQL_FUNCTION, outputType);
  }
}

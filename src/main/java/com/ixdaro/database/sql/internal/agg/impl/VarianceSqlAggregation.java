package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the population variance of a measure from the sum of the values and the sum of the
 * squares of the deltas from the mean (m2).
 */
public class VarianceSqlAggregation extends AVarianceSqlAggregation {

  /** The expression for the sum of the squares of the deltas from the mean. */
  private static final ISqlOperator M2_SQL_FUNCTION =
      new SingleFieldSqlOperator(
          (sqlDialect, placeholder) -> {
            // Builds COUNT * VAR_POP(field). The population variance times the row count gives the
            // sum of squared deltas from the mean. For example, values 1 and 3 have mean 2 and
            // variance 1, so the result is 2 * 1 = 2, which equals 1² + 1².
            final List<ISqlPart> result = new ArrayList<>(sqlDialect.countRowsFunction());
            result.add(new SqlPartString(" * "));
            result.addAll(sqlDialect.varPopFunction(placeholder));
            return result;
          });

  /**
   * The column argument is not passed to the parent; only the sum and m2 operators and the output
   * type are.
   */
  public VarianceSqlAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    super(
        SqlSumAggregationFunction.SUM_SQL_FUNCTION,
        M2_SQL_FUNCTION,
        outputType);
  }
}

/*
 * Maps the SUM key to an aggregation for each kind of field description. Scalar columns and
 * unnested vector columns both use SumSqlAggregation. A native array column is summed element by
 * element through the dialect's native-array function, and a vector spread over several columns is
 * given the plain scalar sum operator.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.impl.MultiColumnsVectorSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.SingleInputSingleSqlColumnAggregation;
import com.ixdaro.database.sql.internal.agg.impl.SumSqlAggregation;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;
import com.ixdaro.type.IFieldType;

/** Sums the values of the field. */
public class SqlSumAggregationFunction extends ASingleInputSqlAggregationFunction {

  public static final String PLUGIN_KEY = "SUM";

  /**
   * Function applied to each tuple to generate the output of the aggregation.
   *
   * <p>This function computes {@code sum(value)}
   */
  public static final ISqlOperator SUM_SQL_FUNCTION =
      new SingleFieldSqlOperator(ISqlDialect::sumFunction);

  /** Function used to sum native vectors element by element. */
  public static final ISqlOperator SUM_FOR_EACH_SQL_FUNCTION =
      new SingleFieldSqlOperator(ISqlDialect::sumNativeArrayFunction);

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  protected ISqlAggregation getScalarAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    // Scalar columns use the dedicated SumSqlAggregation rather than the generic operator-based
    // aggregation.
    return new SumSqlAggregation(column, outputType);
  }

  @Override
  protected ISqlAggregation getNativeArrayAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    // A native array lives in one column, so the element-wise SUM_FOR_EACH_SQL_FUNCTION is used
    // instead of the scalar sum.
    return new SingleInputSingleSqlColumnAggregation(column, SUM_FOR_EACH_SQL_FUNCTION, outputType);
  }

  @Override
  protected ISqlAggregation getMultiRowArrayAggregation(
      final UnnestedVectorColumnFieldDescription column, final IFieldType outputType) {
    // Unnested vector columns reuse SumSqlAggregation, the same class as the scalar case.
    return new SumSqlAggregation(column, outputType);
  }

  @Override
  protected ISqlAggregation getMultiColumnArrayAggregation(
      final IMultiColumnVectorFieldDescription column, final IFieldType outputType) {
    // Here the scalar SUM_SQL_FUNCTION is passed, not the native-array one, since the vector's
    // values sit in several columns.
    return new MultiColumnsVectorSqlAggregation(column, SUM_SQL_FUNCTION, outputType);
  }
}

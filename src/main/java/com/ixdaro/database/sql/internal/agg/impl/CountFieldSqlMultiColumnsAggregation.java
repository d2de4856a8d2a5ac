/*
 * Counts the non-null values of a vector spread over several columns by counting only its first
 * column. The multi-column description is turned into a single-column one over the first external
 * column, so the inherited single-column count can be reused.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

public class CountFieldSqlMultiColumnsAggregation extends SingleInputSingleSqlColumnAggregation {
  private final IMultiColumnVectorFieldDescription column;

  public CountFieldSqlMultiColumnsAggregation(
      IMultiColumnVectorFieldDescription column, final IFieldType outputType) {
    super(
        extractSingleColumnFromMultiColumn(column),
        CountFieldSqlAggregation.COUNT_SQL_FUNCTION,
        outputType);
    this.column = column;
  }

  @Override
  public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
    // All vector columns must be supplied, but only the first is passed on, so a row is counted by
    // whether its first component column is non-null.
    AggregationUtil.ensureInputColumnCount(sqlFields, this.column.getExternalColumns().size());
    return super.getSqlAggregationElements(List.of(sqlFields.get(0)));
  }

  /**
   * Keeps the table, name and type of the vector but points at its first external column; the flag
   * and the two trailing values are set to false and null.
   */
  private static ISingleColumnFieldDescription extractSingleColumnFromMultiColumn(
      IMultiColumnVectorFieldDescription column) {
    return new SingleColumnFieldDescription(
        column.getTableName(),
        column.getName(),
        column.getExternalColumns().get(0),
        column.getType(),
        false,
        null,
        null);
  }
}

/*
 * Counts a field with the shared count operator while declaring the SQL result as an array of
 * longs, then reads each row's count back as the first element of that array.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;

import java.util.List;

public class CountFieldSqlMultiRowsAggregation extends ASqlAggregation {
  public CountFieldSqlMultiRowsAggregation(IFieldType outputType) {
    // The declared output type is the array form of the given type.
    super(FieldType.toArray(outputType));
  }

  @Override
  public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {

    return List.of(
        new SqlAggregationElement(
            StandardTypes.LONG_ARRAY,
            sqlFields,
            CountFieldSqlAggregation.COUNT_SQL_FUNCTION.toSqlExpressionProvider(sqlFields)));
  }

  @Override
  public IArrayReader transformResultingColumn(List<IArrayReader> columns) {

    // The first result column is used without checking the column count.
    return new ValueAtFirstIndexReader(columns.get(0));
  }

  /**
   * Exposes each row's vector as a single long taken from its first element.
   */
  private static class ValueAtFirstIndexReader implements IArrayReader {
    private final IArrayReader underlyingValues;

    @Override
    public boolean isNull(int position) {
      // A row is null when its vector is absent or empty, so readLong is meaningful only for
      // positions where isNull is false.
      return underlyingValues.readVector(position) == null
          || underlyingValues.readVector(position).size() == 0;
    }

    @Override
    public Object read(int position) {
      return readLong(position);
    }

    @Override
    public long readLong(int position) {
      // Reads element 0 of the row's vector; any other elements are ignored.
      return underlyingValues.readVector(position).readLong(0);
    }

    public ValueAtFirstIndexReader(IArrayReader underlyingValues) {
      this.underlyingValues = underlyingValues;
    }
  }
}

/*
 * Averages a vector stored across several SQL columns, one column per component. For each
 * component a SQL sum is emitted, followed by one shared row count. On the way back the
 * per-component sums are rebuilt into a double vector and divided by the count through the average
 * decorator. Putting the sums first and the count last is what lets transformResultingColumn find
 * the count at index vectorSize.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.impl.history.AAverageDecoratedArray;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.Types;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** An agg for computing the average of vectors stored in multiple columns */
@ToString(callSuper = true)
public class AverageVectorizedSqlAggregation extends ASqlAggregation {

  private final IMultiColumnVectorFieldDescription column;

  public AverageVectorizedSqlAggregation(
      final IMultiColumnVectorFieldDescription column, final IFieldType outputType) {
    super(outputType);
    this.column = column;
  }

  @Override
  public List<SqlAggregationElement> getSqlAggregationElements(List<SqlQueryTableField> sqlFields) {
    // The input must supply exactly one field per external column of the vector.
    AggregationUtil.ensureInputColumnCount(sqlFields, this.column.getExternalColumns().size());
    List<SqlAggregationElement> expressions = new ArrayList<>();
    // One SUM per component, each over its own column only; with 3 external columns this yields
    // sums at indexes 0 to 2.
    for (int i = 0; i < sqlFields.size(); i++) {
      var sqlColumn = sqlFields.get(i);
      IFieldType expectedType = getColumnTypes().get(i);
      expressions.add(
          new SqlAggregationElement(
              expectedType,
              List.of(sqlColumn),
              SqlSumAggregationFunction.SUM_SQL_FUNCTION.toSqlExpressionProvider(List.of(sqlColumn))));
    }
    // The count is appended after all sums, so it sits at index equal to the number of components.
    expressions.add(CountSqlAggregation.COUNT_EXPRESSION);
    return expressions;
  }

  /**
   * Returns one nullable-double type per component followed by a nullable long; the loop above
   * reads only the component entries.
   */
  private List<IFieldType> getColumnTypes() {
    List<IFieldType> fieldTypes =
        IntStream.range(0, this.column.getExternalColumns().size())
            .mapToObj(i -> StandardTypes.NULLABLE_DOUBLE)
            .collect(Collectors.toList());
    fieldTypes.add(StandardTypes.NULLABLE_LONG);
    return Collections.unmodifiableList(fieldTypes);
  }

  @Override
  public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
    final int vectorSize = this.column.getExternalColumns().size();
    AggregationUtil.ensureResultingColumnCount(columns, vectorSize + 1);
    // For a 3-component vector, columns 0 to 2 become the vector and column 3 is the count.
    final IArrayReader vector =
        new DoubleVectorArrayReader(new DoubleArrayReader(columns.subList(0, vectorSize)));
    final int type = Types.TYPE_DOUBLE_ARRAY;
    // The type is fixed to a double array because the components are rebuilt as doubles.
    return AAverageDecoratedArray.getAverageDecoratedArray(vector, columns.get(vectorSize), type);
  }
}

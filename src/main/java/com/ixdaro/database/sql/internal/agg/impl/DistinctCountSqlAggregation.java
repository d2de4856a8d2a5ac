/*
 * Implements distinct count by asking SQL for the distinct values of one column, returned as an
 * array per row, rather than a final number. Each array is then wrapped in a
 * DistinctCountFunction.History seeded with those values. The result is therefore handed on as a
 * set of values that the distinct-count function can continue from, not as a count.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.ixdaro.database.commons.internal.agg.impl.AReadOnlyDecoratedArray;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.agg.function.impl.SingleFieldSqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.impl.DistinctCountFunction;
import com.selsaren.chunk.IArrayReader;
import lombok.ToString;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ToString(callSuper = true)
public class DistinctCountSqlAggregation extends ASqlAggregation {

  /** The "DISTINCT" function. */
  private static final ISqlOperator DISTINCT_COUNT_SQL_FUNCTION =
      new SingleFieldSqlOperator(ISqlDialect::distinctValuesFunction);

  /** The column to aggregate. */
  private final ISingleColumnFieldDescription column;

  /**
   * Constructor.
   *
   * @param column the column to aggregate.
   * @param outputType the resulting count type.
   */
  public DistinctCountSqlAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    super(outputType);
    this.column = column;
  }

  @Override
  public List<SqlAggregationElement> getSqlAggregationElements(final List<SqlQueryTableField> sqlFields) {
    // Exactly one input column is accepted, since distinct values are gathered from a single
    // field.
    AggregationUtil.ensureInputColumnCount(sqlFields, 1);
    return List.of(
        new SqlAggregationElement(
            getResultType(), sqlFields, DISTINCT_COUNT_SQL_FUNCTION.toSqlExpressionProvider(sqlFields)));
  }

  /**
   * Returns the "distinctcount*" resulting type.
   *
   * @return the resulting field type.
   */
  private IFieldType getResultType() {
    final IFieldType aggregatedFieldType = this.column.getType();
    // The SQL result is the array form of the column type, because each group yields a list of
    // distinct values instead of one value.
    return FieldType.toArray(aggregatedFieldType);
  }

  @Override
  public IArrayReader transformResultingColumn(List<IArrayReader> columns) {
    AggregationUtil.ensureResultingColumnCount(columns, 1);
    // Each row of the single result column becomes a history object when it is read.
    return new DistinctCountDecoratedArray(columns.get(0));
  }

  /**
   * Decorated array for "distinctcount" aggregation.
   *
   * <p>Converts a list of elements to a list of {@link DistinctCountFunction.History}.
   */
  public static final class DistinctCountDecoratedArray extends AReadOnlyDecoratedArray<Object> {

    /** The aggregated values. */
    private final IArrayReader underlying;

    /**
     * Constructor.
     *
     * @param underlying the aggregated values.
     */
    public DistinctCountDecoratedArray(IArrayReader underlying) {
      this.underlying = underlying;
    }

    @Override
    public IHistory getDecoratedValue(int position) {
      // Reads the row's whole vector of distinct values as an object array before copying it into
      // a set.
      final Object[] data = this.underlying.readVector(position).toArray();

      // A HashSet collapses duplicates, so values [a, b, a] give a set of two; equality follows
      // each value's equals and hashCode.
      Set<Object> initialValues = new HashSet<>();
      Collections.addAll(initialValues, data);
      // Every read builds a new set and history, so repeated reads of a row do not share state.
      return new DistinctCountFunction.History(initialValues);
    }

    @Override
    public boolean isNull(final int position) {
      // Nullness comes straight from the underlying column; getDecoratedValue expects the row's
      // vector to be present.
      return this.underlying.isNull(position);
    }
  }
}

/*
 * Builds the SQL aggregation for a count from the number of fields in the query. No field yields a
 * shared row count, one field goes to the parent's createAggregation, and more fields are
 * rejected. The four overrides below supply the aggregation for each kind of field description,
 * with native array columns counted like scalar columns.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.CountFieldSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.CountFieldSqlMultiColumnsAggregation;
import com.ixdaro.database.sql.internal.agg.impl.CountFieldSqlMultiRowsAggregation;
import com.ixdaro.database.sql.internal.agg.impl.CountSqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.impl.UnnestedVectorColumnFieldDescription;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;

import java.util.List;

/**
 * Aggregation function that either:
 *
 * <ul>
 *   <li>counts the number of rows (no field given)
 *   <li>counts the number of rows where a given field is non-null (one field given).
 * </ul>
 */
public class SqlCountAggregationFunction extends ASingleInputSqlAggregationFunction {

  /**
   * Value returned by key() for this function.
   */
  public static final String PLUGIN_KEY = "COUNT";

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public ISqlAggregation createAggregation(
      final List<ISqlFieldDescription> fields, final IFieldType outputType) {
    // An empty list means counting rows, so the same CountSqlAggregation.INSTANCE is returned
    // every time and outputType is ignored.
    if (fields.isEmpty()) {
      return CountSqlAggregation.INSTANCE;
    } else if (fields.size() == 1) {
      return super.createAggregation(fields, outputType);
    } else {
      // Two or more fields, e.g. [a, b], fail here, and the message lists the fields that were
      // received.
      throw new IxdaRoRuntimeException(
          "Count can be performed either to get the number of rows in the table (0 field) or to get the number of non-null values for a given field (1 field)\n"
              + "Got instead the following fields: "
              + fields);
    }
  }

  @Override
  protected ISqlAggregation getScalarAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    return new CountFieldSqlAggregation(column, outputType);
  }

  @Override
  protected ISqlAggregation getNativeArrayAggregation(
      final ISingleColumnFieldDescription column, final IFieldType outputType) {
    // A native array column is counted exactly like a scalar column, with the same
    // CountFieldSqlAggregation.
    return new CountFieldSqlAggregation(column, outputType);
  }

  @Override
  protected ISqlAggregation getMultiRowArrayAggregation(
      final UnnestedVectorColumnFieldDescription column, final IFieldType outputType) {
    // Only outputType is passed on; the unnested column itself is not given to this aggregation.
    return new CountFieldSqlMultiRowsAggregation(outputType);
  }

  @Override
  protected ISqlAggregation getMultiColumnArrayAggregation(
      final IMultiColumnVectorFieldDescription column, final IFieldType outputType) {
    // The multi-column vector description is passed whole, together with the output type.
    return new CountFieldSqlMultiColumnsAggregation(column, outputType);
  }
}

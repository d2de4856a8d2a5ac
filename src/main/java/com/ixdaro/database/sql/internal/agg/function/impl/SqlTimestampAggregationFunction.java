/*
 * Maps the TIMESTAMP key to one shared timestamp aggregation.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.TimestampSqlAggregation;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.type.IFieldType;

import java.util.List;

/** Creates a timestamp aggregation, whatever the given fields. */
public class SqlTimestampAggregationFunction extends ASqlAggregationFunction {

  public static final String PLUGIN_KEY = "TIMESTAMP";

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public ISqlAggregation createAggregation(
      final List<ISqlFieldDescription> fields, final IFieldType outputType) {
    // Fields and outputType are ignored, so any field list, even an empty one, yields the same
    // TimestampSqlAggregation.INSTANCE.
    return TimestampSqlAggregation.INSTANCE;
  }
}

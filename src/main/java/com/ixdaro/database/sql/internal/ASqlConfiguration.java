/*
 * Holds the SQL dialect and a per-instance registry of aggregation functions keyed by each
 * function's key(). Each configuration starts from the shared default list, registered in list
 * order. Callers can then add, replace or remove entries, and subclasses read the live registry
 * through getAggregationFunctionMap, so later changes are visible to them.
 */
package com.ixdaro.database.sql.internal;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlApproxCountDistinctAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlAverageAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlCountAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlDistinctCountAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlGrossSumAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlLongAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlMaxAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlMinAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlMultiplyAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlShortAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSquareSumAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlTimestampAggregationFunction;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlVarianceAggregationFunction;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Base class for SQL configuration.
 *
 */
public abstract class ASqlConfiguration implements ISqlConfiguration {

  /** Default aggregated functions supported */
  private static final List<ISqlAggregationFunction> DEFAULT_FUNCTIONS =
      List.of(
          new SqlAverageAggregationFunction(),
          new SqlCountAggregationFunction(),
          new SqlSumAggregationFunction(),
          new SqlMultiplyAggregationFunction(),
          new SqlLongAggregationFunction(),
          new SqlShortAggregationFunction(),
          new SqlGrossSumAggregationFunction(),
          new SqlSquareSumAggregationFunction(),
          new SqlMaxAggregationFunction(),
          new SqlMinAggregationFunction(),
          new SqlDistinctCountAggregationFunction(),
          new SqlVarianceAggregationFunction("POP_STD"),
          new SqlVarianceAggregationFunction("SAMPLE_STD"),
          new SqlVarianceAggregationFunction("POP_VAR"),
          new SqlVarianceAggregationFunction("SAMPLE_VAR"),
          new SqlTimestampAggregationFunction(),
          new SqlApproxCountDistinctAggregationFunction());

  protected final ISqlDialect sqlDialect;

  /**
   * Registry of aggregation functions by key, held in a concurrent map so entries can be added or
   * removed while other threads read it. The default function objects are static and shared by
   * every configuration, but each instance owns its own map.
   */
  private final ConcurrentMap<String, ISqlAggregationFunction> aggregationFunctionMap =
      new ConcurrentHashMap<>();

  protected ASqlConfiguration(final ISqlDialect sqlDialect) {
    this.sqlDialect = sqlDialect;
    // Entries are put in list order, so if two default functions report the same key, the later
    // one replaces the earlier.
    DEFAULT_FUNCTIONS.forEach(aggFunc -> this.aggregationFunctionMap.put(aggFunc.key(), aggFunc));
  }

  @Override
  public void addAggregationFunction(final ISqlAggregationFunction aggregationFunction) {
    // A function whose key is already present, whether default or custom, replaces the existing
    // entry instead of sitting beside it.
    this.aggregationFunctionMap.put(aggregationFunction.key(), aggregationFunction);
  }

  @Override
  public void removeAggregationFunction(String aggregationKey) {
    // Removing an absent key leaves the map unchanged. Removing a default key drops it for this
    // configuration only.
    this.aggregationFunctionMap.remove(aggregationKey);
  }

  protected ConcurrentMap<String, ISqlAggregationFunction> getAggregationFunctionMap() {
    // Returns the live map, not a copy, so subclasses see later adds and removes and can change it
    // directly.
    return this.aggregationFunctionMap;
  }
}

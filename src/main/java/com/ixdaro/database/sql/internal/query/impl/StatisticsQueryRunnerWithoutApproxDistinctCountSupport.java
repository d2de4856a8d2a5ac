package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

/**
 * Class that overrides {@link #estimateColumnCardinality(StoreField)} for databases that do not
 * support an approximate distinct count SQL function: the estimation always fails.
 */
public class StatisticsQueryRunnerWithoutApproxDistinctCountSupport
    extends SqlStatisticsQueryRunner {

  public StatisticsQueryRunnerWithoutApproxDistinctCountSupport(ASqlDataVersion version) {
    super(version);
  }

  /**
   * Fails for every field, vector or not, without running any query; table size and table
   * statistics still come from the parent class.
   */
  @Override
  public long estimateColumnCardinality(StoreField tableField) {
    throw new CannotEstimateColumnCardinalityException("SQL function APPROX_DISTINCT_COUNT is not supported");
  }
}

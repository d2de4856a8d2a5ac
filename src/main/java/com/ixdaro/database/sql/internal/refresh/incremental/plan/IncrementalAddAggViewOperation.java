package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.internal.query.AggregateQuery;

import lombok.Value;

/**
 * Incremental refresh operation adding to an aggregate view the result of a query.
 */
@Value
public class IncrementalAddAggViewOperation implements IIncrementalRefreshOperation {

  /** Query giving the aggregates to add. */
  AggregateQuery query;
}

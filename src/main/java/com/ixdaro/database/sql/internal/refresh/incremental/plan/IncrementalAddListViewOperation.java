package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.api.query.ListQuery;

import lombok.Value;

/**
 * Incremental refresh operation adding to a list view the rows of a query.
 */
@Value
public class IncrementalAddListViewOperation implements IIncrementalRefreshOperation {

  /** Query giving the rows to add. */
  ListQuery query;
}

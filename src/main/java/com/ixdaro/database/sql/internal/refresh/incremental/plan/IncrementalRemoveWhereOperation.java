package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.selsaren.condition.ICondition;

import lombok.Value;

/**
 * Incremental refresh operation removing from a view the rows matching a condition.
 */
@Value
public class IncrementalRemoveWhereOperation implements IIncrementalRefreshOperation {

  /** Condition on the rows to remove. */
  ICondition condition;
}

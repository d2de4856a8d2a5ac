package com.ixdaro.database.internal.refresh.condition;

import com.ixdaro.database.api.experimental.refresh.condition.IColumnCondition;

import lombok.NonNull;
import lombok.Value;

/**
 * Internal column condition representing a negation of a condition.
 */
@Value
public class NotColumnConditionInternal implements IColumnCondition, IColumnConditionInternal {

  /**
   * The condition to negate.
   */
  @NonNull
  IColumnConditionInternal subCondition;

  @Override
  public String toString() {
    // Produces e.g. "NOT{false}". The sub-condition is wrapped in braces even when it is atomic.
    return "NOT{" + subCondition + "}";
  }
}

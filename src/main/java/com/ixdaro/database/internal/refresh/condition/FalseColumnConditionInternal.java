package com.ixdaro.database.internal.refresh.condition;

import com.ixdaro.database.api.experimental.refresh.condition.IColumnCondition;

import lombok.Value;

/**
 * Internal column condition representing the <em>false</em> condition.
 */
@Value
public class FalseColumnConditionInternal implements IColumnCondition, IColumnConditionInternal {
  /**
   * The unique instance of this class.
   */
  public static final FalseColumnConditionInternal INSTANCE = new FalseColumnConditionInternal();

  private FalseColumnConditionInternal() {}

  @Override
  public String toString() {
    // Printed form used when nested inside AND, OR or NOT strings.
    return "false";
  }
}

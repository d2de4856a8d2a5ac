package com.ixdaro.database.internal.refresh.condition;

import com.ixdaro.database.api.experimental.refresh.condition.IColumnCondition;

import lombok.Value;

/**
 * Internal column condition representing the <em>true</em> condition.
 */
@Value
public class TrueColumnConditionInternal implements IColumnCondition, IColumnConditionInternal {
  /**
   * The unique instance of this class.
   */
  public static final TrueColumnConditionInternal INSTANCE = new TrueColumnConditionInternal();

  /**
   * The private constructor keeps INSTANCE the only instance; the interface docs describe this
   * condition as removable during simplification.
   */
  private TrueColumnConditionInternal() {}

  @Override
  public String toString() {
    return "true";
  }
}

package com.ixdaro.database.internal.refresh.condition;

import com.ixdaro.database.api.experimental.refresh.condition.IColumnCondition;

/**
 * Internal column condition representing a condition on relative columns.
 */
public class RelativeColumnConditionInternal implements IColumnCondition, IColumnConditionInternal {

  /**
   * The unique instance of this class.
   */
  public static final RelativeColumnConditionInternal INSTANCE = new RelativeColumnConditionInternal();

  private RelativeColumnConditionInternal() {}

}

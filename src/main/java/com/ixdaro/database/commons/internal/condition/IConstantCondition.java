package com.ixdaro.database.commons.internal.condition;

/**
 * Wrapper of an {@link com.selsaren.condition.ICondition}.
 *
 * <p>It accounts for some implementation details, notably for the {@link ImplementationCode}, which
 * is not expected to be published.
 */
public interface IConstantCondition extends IBaseCondition {
  /**
   * Returns the value fixed when the condition was created; it may be null, a single value or a
   * collection.
   */
  Object getOperand();
}

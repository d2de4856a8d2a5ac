package com.ixdaro.database.commons.internal.condition;

import com.selsaren.condition.ICondition;

/**
 * Basic interface which accounts for some implementation details, notably for the
 * {@link ImplementationCode}, which is not expected to be published.
 */
public interface IBaseCondition extends ICondition {

  /**
   * @return a code which helps the internal implementation figure out the kind of {@link ICondition}
   * encapsulated by this wrapper.
   */
  ImplementationCode getImplementationCode();

  /**
   * @return {@code true} iff the operand is known at the time the condition is created.
   */
  boolean hasConstantOperand();

  /**
   * @return an array of sub conditions which can be empty.
   */
  ICondition[] getSubConditions();
}

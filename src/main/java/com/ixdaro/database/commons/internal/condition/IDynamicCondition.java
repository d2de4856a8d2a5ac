package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.annotations.DeprecatedApi;

/**
 * Interface used to avoid casting during internal processing of conditions.
 *
 */
public interface IDynamicCondition extends IBaseCondition {

  /**
   * Get the "abstract" parameter name.
   *
   * @return the parameter name
   */
  String getParameterName();

  /**
   * Get the parameter index.
   *
   * @deprecated This will be removed.
   * @return the parameter index
   */
  @DeprecatedApi(forRemoval = "6.1.0")
  @Deprecated(forRemoval = true)
  int getParameterIndex();
}

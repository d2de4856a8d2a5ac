/*
 * Declares six change kinds, with dirty-condition variants for adding and removing rows.
 */
package com.ixdaro.database.api.experimental.refresh;

public enum ChangeType {
  ADD_ROWS,
  ADD_ROWS_WITH_DIRTY_CONDITION,
  UPDATE_ROWS,
  REMOVE_ROWS,
  REMOVE_ROWS_WITH_DIRTY_CONDITION,
  MIXED_CHANGES
}

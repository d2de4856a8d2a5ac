package com.ixdaro.database.internal.schema;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.multiversion.IEpoch;

/**
 * Information on the database transaction that was applied
 * with resulting epoch id.
 */
public interface IDatabaseTransactionInformation extends ITransactionInformation {

  /**
   * Returns the database transaction id. Prefer {@link #getId()}.
   *
   * @return the database transaction id
   */
  @DeprecatedApi(
    forRemoval = "6.1.0", rationale = "Use IDatabaseTransactionInformation#getId() instead")
  default long getDatabaseTransactionId() {
    // Alias kept for callers of the old name; it always returns getId().
    return this.getId();
  }

  /**
   * Returns the resulting epoch.
   *
   * @return the resulting epoch
   */
  IEpoch getEpoch();

}

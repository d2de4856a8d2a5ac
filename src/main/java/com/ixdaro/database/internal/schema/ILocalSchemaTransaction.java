package com.ixdaro.database.internal.schema;

/**
 * Interface for an {@link IStructuralSchemaTransaction} local to the branch it was created on.
 */
public interface ILocalSchemaTransaction {

  /**
   * Gets the branch local {@link IStructuralSchemaTransaction transaction}.
   *
   * @return the local transaction for this branch.
   */
  IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> getLocalSchemaTransaction();

}

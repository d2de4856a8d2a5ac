package com.ixdaro.database.internal.schema;

import com.ixdaro.mvcc.internal.structure.IEpochMapper;

import java.util.Map;

/** Result of a successful {@link IStructuralSchemaTransaction structure transaction}. */
public final class StructuralTransactionResult {

  /** Old versions on which the structure changes were made. */
  private final Map<String, ? extends IInternalDatabaseVersion> oldVersions;
  /**
   * All the {@link IInternalDatabaseVersion new versions} on which the topology change was performed.
   */
  private final Map<String, ? extends IInternalDatabaseVersion> newVersions;
  /** The epoch mapper corresponding to the transaction. */
  private final IEpochMapper epochMapper;

  /**
   * @param oldVersions input versions.
   * @param newVersions updated versions.
   * @param epochMapper mapping between the old and the new versions.
   */
  public StructuralTransactionResult(
      Map<String, ? extends IInternalDatabaseVersion> oldVersions,
      Map<String, ? extends IInternalDatabaseVersion> newVersions,
      IEpochMapper epochMapper) {
    // The maps are stored as given, without copying, so later changes by the caller show through
    // the getters.
    this.oldVersions = oldVersions;
    this.newVersions = newVersions;
    this.epochMapper = epochMapper;
  }

  /**
   * @return a map indexed by the branch on which a schema change was performed, associated to
   * the previous version for that branch.
   */
  public Map<String, ? extends IInternalDatabaseVersion> getOldVersions() {
    // This returns the stored map itself, so callers can see or cause changes to it.
    return this.oldVersions;
  }

  /**
   * @return a map indexed by the branch on which a schema change was performed, associated to
   * the next version for that branch.
   */
  public Map<String, ? extends IInternalDatabaseVersion> getNewVersions() {
    return this.newVersions;
  }

  /** Gets the epoch mapper corresponding to the transaction. */
  public IEpochMapper getEpochMapper() {
    // This mapper relates the epochs of the old versions to those of the new versions.
    return this.epochMapper;
  }
}

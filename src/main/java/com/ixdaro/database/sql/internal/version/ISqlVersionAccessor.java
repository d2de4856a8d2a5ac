package com.ixdaro.database.sql.internal.version;

import com.ixdaro.database.internal.refresh.IUnpublishedVersionHandler;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.selsaren.multiversion.IEpoch;

/** Version accessor for a sql database. */
public interface ISqlVersionAccessor<V extends ASqlDataVersion>
    extends IVersionAccessor, IUnpublishedVersionHandler<V> {

  @Override
  V getHead(String branch);

  @Override
  default V getMasterHead() {
    // Defaults the master head to a head lookup on the master branch name, so implementations only
    // need to provide getHead.
    return this.getHead(IEpoch.MASTER_BRANCH_NAME);
  }

  @Override
  V getVersion(long epoch);

  /**
   * Updates the schema.
   *
   * <p>This should create a new set of versions on which the provided schema is applied.
   *
   * @param newSchema The new schema
   * @param epochMapper The epoch mapper from the previous epochs to the epochs on the new schema
   */
  void updateSchema(SqlDataSchema newSchema, IEpochMapper epochMapper);

  /**
   * Creates the epoch only and publishes no version; use createNewUnpublishedVersion to get a
   * version bound to that epoch.
   */
  IEpoch createNewEpoch(String branchName);

  @Override
  UnpublishedVersion<V> createNewUnpublishedVersion(String branch);

  /**
   * Publishes a new version.
   *
   * @param version The version to be published
   */
  @Override
  void publishNewVersion(UnpublishedVersion<V> version);
}

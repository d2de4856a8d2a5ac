package com.ixdaro.database.api;

import com.ixdaro.database.api.query.IDataStreamer;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;

import java.util.Map;

/**
 * Class holding the schema of the underlying database.
 *
 * <p>It provides tools and information to understand and navigate the data model, as well as query
 * the database.
 *
 * <p>Instances of this class are versioned.
 */
public interface IDatabase {

  /** Get the entity resolver of this product version. */
  IDatabaseSchemaEntityResolver getEntityResolver();

  /** Get the query manager for this database. */
  IQueryManager getQueryManager();

  /** Get a {@link IDataStreamer}. */
  IDataStreamer getDataStreamer();

  /** Get the heads of all the branches. */
  Map<String, IDatabaseVersion> getHeads();

  /** Get the head of the supplied branch. */
  IDatabaseVersion getHead(String branchName) throws UnknownBranchException;

  /** Get the head of the master branch. */
  default IDatabaseVersion getMasterHead() {
    // Propagates UnknownBranchException if no master branch exists.
    return this.getHead(IEpoch.MASTER_BRANCH_NAME);
  }
}

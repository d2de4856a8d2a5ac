package com.ixdaro.database.api;

import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.selsaren.multiversion.IVersion;

/**
 * Product version of an {@link IDatabase} at a specific time.
 *
 * <p>Instances are immutable.
 */
public interface IDatabaseVersion extends IVersion {

  /** Get the entity resolver of this product version. */
  IDatabaseSchemaEntityResolver getEntityResolver();

  /**
   * Get the query runner of this database version. Any query ran using the query runner will target
   * this version.
   *
   * @return the query runner for this database version
   */
  IQueryRunner getQueryRunner();

  /**
   * Get the query manager. Any query ran using the query runner will target this version.
   *
   * @return the query manager for this database version
   */
  IQueryManager getQueryManager();
}

package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

/**
 * Internal interface for a database version.
 *
 */
public interface IInternalDatabaseVersion extends IDatabaseVersion {

  /**
   * The id comes from the schema held by this version's entity resolver, so two versions built on
   * the same schema report the same id.
   */
  default DatabaseId getDatabaseId() {
    return this.getEntityResolver().getSchema().getDatabaseId();
  }

  /**
   * Narrowed from the public return type so internal callers reach the internal query manager
   * without a cast.
   */
  @Override
  IInternalQueryManager getQueryManager();

  /**
   * Narrowed for the same reason as the query manager, giving internal callers the internal runner
   * directly.
   */
  @Override
  IInternalQueryRunner getQueryRunner();

  /** Marks this version so it is not garbage collected until it is {@link #unmark()}. */
  void mark();

  /** Unmarks this version so it could be garbage collected. */
  void unmark();

  /**
   * Gets a statistic for the memory used by the specified table, if it is in-memory.
   *
   * @param tableName the name of the in-memory table.
   * @return a statistic quantifying the memory occupied by the specified table for this version. A
   *     priori, unmanaged heap is not taken into account since it's not possible to attribute it to
   *     a single table.
   */
  IMemoryStatistic getMemoryStatisticsForTable(String tableName);
}

package com.ixdaro.database.internal.schema;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

import java.util.List;

/**
 * Interface of an active database that implements internal methods and is therefore able to evolve.
 *
 */
@InternalApi(since = "6.0.0")
public interface IInternalDatabase extends IMemoryMonitored, AutoCloseable {

  /**
   * Returns the database id.
   *
   * @return the database id
   */
  DatabaseId getId();

  /**
   * Returns an entity resolver.
   *
   * @return an entity resolver
   */
  IDatabaseSchemaEntityResolver getEntityResolver();

  /**
   * Returns the associated query manager.
   *
   * @return the associated query manager
   */
  IInternalQueryManager getQueryManager();

  /**
   * Returns a version accessor to manage version id and epoch.
   *
   * @return a version accessor to manage version id and epoch
   */
  IVersionAccessor getVersionAccessor();

  /**
   * Returns the data streamer.
   *
   * @return the data streamer
   */
  IInternalDataStreamer getDataStreamer();

  /**
   * Returns a direct access to the internal aggregate tables.
   *
   * @return a direct access to the internal aggregate tables
   * @deprecated to be removed
   */
  @Deprecated(since = "6.0.4", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.1.0",
    rationale = "Introduce Database info to access this information")
  default List<InternalAggregateTable> getAggregateTables() {
    // Implementations that do not override this expose no aggregate tables.
    return List.of();
  }

  /**
   * Returns the data transaction manager.
   *
   * @return the data transaction manager
   */
  IDataTransactionManager<? extends IInternalDatabaseVersion> getDataTransactionManager();

  /**
   * Get memory statistic for a table.
   *
   * @param tableName The table name.
   *
   * @return The memory statistic for the given table.
   */
  IMemoryStatistic getMemoryStatisticForTable(String tableName);

  /**
   * Get a memory statistic for a table.
   *
   * @param tableName The table name.
   *
   * @return The memory statistic for dictionaries of the given table.
   */
  IMemoryStatistic getDictionaryMemoryStatisticForTable(String tableName);

  /**
   * This redeclaration drops the checked Exception from AutoCloseable.close, so callers need no
   * catch block.
   */
  @Override
  void close();
}

/*
 * Holds one database version's schema, epoch and dictionary provider, and builds the helpers a
 * version exposes from them on each call. getEntityResolver wraps the schema, and the query
 * manager combines that resolver with the dictionary provider. Dictionary lookups by reachable or
 * store field first resolve the field description through the resolver, then share one resolution
 * path. Subclasses supply the configuration and may override the time travel information.
 */
package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.ISqlConfiguration;
import com.ixdaro.database.sql.internal.query.impl.SqlQueryManager;
import com.ixdaro.database.sql.internal.query.resolution.DictionaryResolverUtil;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;

import jakarta.annotation.Nullable;

import java.util.Optional;

/**
 * Represents a version of a sql database.
 *
 * @see IInternalDatabaseVersion
 */
public abstract class ASqlDataVersion implements IInternalDatabaseVersion {

  /** The schema of this version. */
  protected final SqlDataSchema schema;

  /** The epoch of this version. */
  protected final IEpoch epoch;

  /**
   * Provider shared by the query manager and by every dictionary lookup of this version.
   */
  protected final IDomainDictionaryProvider dictionaryProvider;

  /**
   * Gets the sql configuration for this implementation.
   *
   * @return The sql configuration for this implementation.
   */
  public abstract ISqlConfiguration getConfiguration();

  @Override
  public SqlDatabaseEntityResolver getEntityResolver() {
    // A new resolver is built on every call, so repeated calls return distinct instances over the
    // same schema.
    return new SqlDatabaseEntityResolver(this.schema);
  }

  @Override
  public IEpoch getEpoch() {
    return epoch;
  }

  @Override
  public long getEpochId() {
    return epoch.getId();
  }

  @Override
  public IInternalQueryManager getQueryManager() {
    // Also built fresh per call, each time with its own new entity resolver.
    return new SqlQueryManager(dictionaryProvider, getEntityResolver());
  }

  @Override
  public void mark() {
    // nothing to do
  }

  @Override
  public void unmark() {
    // nothing to do
  }

  @Override
  public IMemoryStatistic getMemoryStatisticsForTable(String tableName) {
    // Describes the table under a store concept: for table t at epoch 5 on branch master, the
    // attributes are storeName=t, epoch=5 and branch=master.
    return new DefaultMemoryStatistic.Builder()
        // Cube concept
        .withName("Store")
        .withCreatorClasses(getClass())
        // Dimensions
        .withAttribute("storeName", tableName)
        .withAttribute("epoch", getEpochId())
        .withAttribute("branch", getEpoch().getBranch())
        .build();
  }

  public Optional<IWritableDictionary<Object>> resolveDictionary(ReachableField field) {
    // The field is first turned into a field description by a freshly built resolver.
    return resolveDictionary(getEntityResolver().getField(field));
  }

  public Optional<IWritableDictionary<Object>> resolveDictionary(StoreField field) {
    return resolveDictionary(getEntityResolver().getField(field));
  }

  public Optional<IWritableDictionary<Object>> resolveDictionary(ISqlFieldDescription field) {
    // All three overloads end here, so dictionary resolution depends only on the field description
    // and this version's provider.
    return DictionaryResolverUtil.resolveDictionary(dictionaryProvider, field);
  }

  /**
   * Returns the Time travel information of this version of the database. Is {@code null} if this
   * version cannot use time traveling feature.
   */
  @Nullable
  public ITimeTravelInformation getTimeTravelInformation() {
    // Default for versions without time travel; subclasses that support it override this.
    return null;
  }

  public ASqlDataVersion(
      SqlDataSchema schema, IEpoch epoch, IDomainDictionaryProvider dictionaryProvider) {
    this.schema = schema;
    this.epoch = epoch;
    this.dictionaryProvider = dictionaryProvider;
  }
}

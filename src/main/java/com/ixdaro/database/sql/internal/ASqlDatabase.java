/*
 * Base for SQL-backed databases that wires a schema to dictionaries, versions and transaction
 * managers. The constructor resolves a dictionary domain for the database id, dictionarizes the
 * schema's fields and shares dictionaries across join keys. It then builds the version accessor
 * from that prepared schema. The schema and data transaction managers share one lock, and the data
 * manager pulls new versions through a streamer bound to this database. Memory statistics, query
 * managers and dictionary updates read the current schema or master head when they are called.
 */
package com.ixdaro.database.sql.internal;

import com.ixdaro.concurrent.locks.impl.NonReentrantLock;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.schema.DatabaseMemoryStatisticsUtil;
import com.ixdaro.database.commons.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.query.impl.SqlQueryManager;
import com.ixdaro.database.sql.internal.refresh.SqlDataTransactionManager;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlSchemaUpdater;
import com.ixdaro.database.sql.internal.schema.ISqlStructuralSchemaTransactionManager;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.impl.DatabaseVersionPuller;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.ixdaro.database.sql.internal.schema.impl.SqlSchemaTransactionManager;
import com.ixdaro.database.sql.internal.schema.impl.SqlSchemaUpdater;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.impl.LocalDictionaryTransactionResult;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Base class for SQL databases.
 *
 */
public abstract class ASqlDatabase<
        ConfigT extends ISqlConfiguration, V extends ASqlDataVersion>
    implements ISqlDatabase {

  /** See {@link #getConfiguration()}. */
  private final ConfigT configuration;

  /** See {@link #getId()}. */
  private final DatabaseId id;

  /** See {@link #getDictionaryProvider()}. */
  protected final IDomainDictionaryProvider dictionaryProvider;

  /** See {@link #getVersionAccessor()}. */
  private final ISqlVersionAccessor<V> versionAccessor;

  /** See {@link #getDataStreamer()}. */
  private final SqlDataStreamer dataStreamer;

  /**
   * Handles structural schema changes and shares its lock with the data transaction manager.
   */
  private final ISqlStructuralSchemaTransactionManager<? extends ISqlSchemaUpdater>
      schemaTransactionManager;

  private final SqlDataTransactionManager<V> dataTransactionManager;

  protected ASqlDatabase(
      ConfigT configuration,
      final SqlDataSchema schema,
      final CreationContext creationContext,
      final ASqlVersionAccessorFactory<V> versionAccessorFactory) {
    this.configuration = configuration;
    // The id also names the dictionary domain below, so it must be read before the provider is
    // resolved.
    id = schema.getDatabaseId();
    // Each database gets a domain whose name is built from a fixed prefix and its id, created if
    // it does not exist yet.
    dictionaryProvider =
        creationContext.getDictionaryProvider().getOrCreateDictionaryDomain(
            IApplicationDictionaryProvider.createSpecificDomainName(
                "DATABASE", id.getId()));
    // Dictionaries must be set up before the version accessor is built, because the accessor
    // receives the prepared schema rather than the one passed in.
    final SqlDataSchema initializedSchema = initializeSchema(dictionaryProvider, schema);
    versionAccessor = versionAccessorFactory.build(initializedSchema, dictionaryProvider);
    // One lock instance is handed to both the schema and the data transaction manager, so
    // structural and data mutations contend on the same lock.
    final NonReentrantLock mutationSync = new NonReentrantLock();
    schemaTransactionManager =
        new SqlSchemaTransactionManager(versionAccessor, dictionaryProvider, mutationSync);
    // The streamer receives this database and is then wrapped in the version puller that the data
    // transaction manager uses to fetch new versions.
    dataStreamer = new SqlDataStreamer(this);
    dataTransactionManager =
        new SqlDataTransactionManager<>(
            versionAccessor, new DatabaseVersionPuller(dataStreamer), mutationSync);
  }

  @Override
  public List<InternalAggregateTable> getAggregateTables() {
    return getEntityResolver().getSchema().getAggregateTables();
  }

  @Override
  public void onDictionaryUpdate(final LocalDictionaryTransactionResult localResult) {
    // Delegates to the shared static handler with the schema that is current at the time of the
    // call.
    ISqlDatabase.onDictionaryUpdate(localResult, getEntityResolver().getSchema(), dictionaryProvider);
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    return DatabaseMemoryStatisticsUtil.getMemoryStatisticsForDatabase(this, "External Database");
  }

  @Override
  public IMemoryStatistic getMemoryStatisticForTable(final String tableName) {
    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();
    // Epoch of the master head at the moment of the call. Its id and branch tag the statistic.
    final IEpoch headEpoch = this.getVersionAccessor().getMasterHead().getEpoch();
    return builder
        .withName("Store")
        .withCreatorClasses(this.getClass())
        .withAttribute("storeName", tableName)
        .withAttribute("epoch", headEpoch.getId())
        .withAttribute("branch", headEpoch.getBranch())
        .withChild(this.getDictionaryMemoryStatisticForTable(tableName))
        .build();
  }

  @Override
  public IMemoryStatistic getDictionaryMemoryStatisticForTable(final String tableName) {
    final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder();
    // Reads the table from the master head's entity resolver and keeps only its dictionarized
    // fields. It adds statistics for each field whose dictionary the provider holds, and a field
    // with no dictionary present adds nothing. The cast expects every dictionarized field of the
    // table to be an ISqlFieldDescription.
    this.getVersionAccessor()
        .getMasterHead()
        .getEntityResolver()
        .getTable(tableName)
        .getFields()
        .stream()
        .filter(IDataTableField::isDictionarized)
        .map(ISqlFieldDescription.class::cast)
        .forEach(
            field ->
                getDictionaryProvider()
                    .getDictionary(field.getDictionaryKey())
                    .ifPresent(
                        dic ->
                            DatabaseMemoryStatisticsUtil.appendFieldDictionaryStatistics(
                                builder, StoreField.from(field), dic)));
    return builder.withName("DictionaryManager").withCreatorClasses(this.getClass()).build();
  }

  @Override
  public IInternalQueryManager getQueryManager() {
    // A new query manager is created on each call, bound to the entity resolver current at that
    // moment.
    return new SqlQueryManager(this.dictionaryProvider, this.getEntityResolver());
  }

  @Override
  public ISqlStructuralSchemaTransactionManager<? extends ISqlSchemaUpdater>
      schemaTransactionManager() {
    return this.schemaTransactionManager;
  }

  @Override
  public IDataTransactionManager<V> getDataTransactionManager() {
    return this.dataTransactionManager;
  }

  @Override
  public void close() {
    // Nothing to do so far
  }

  protected static SqlDataSchema initializeSchema(
      final IDomainDictionaryProvider dictionaryProvider, final SqlDataSchema schema) {
    return initializeDictionaries(dictionaryProvider, schema);
  }

  private static SqlDataSchema initializeDictionaries(
      final IDomainDictionaryProvider dictionaryProvider, final SqlDataSchema schema) {
    // Create all dictionarized fields by default
    final List<StoreField> fieldsToDictionarize =
        schema.getTables().values().stream()
            .map(ISqlDataTable::getFields)
            .flatMap(Collection::stream)
            .filter(IDataTableField::isDictionarized)
            .map(StoreField::from)
            .collect(Collectors.toUnmodifiableList());
    // When no field is dictionarized, no dictionary transaction is opened and the schema is
    // returned as given.
    if (!fieldsToDictionarize.isEmpty()) {
      final IDomainDictionaryTransaction dictionaryProviderTransaction =
          new DomainDictionaryTransaction(
              dictionaryProvider.getOrCreateTransaction(), dictionaryProvider.getDomainKey());
      final var updater = new SqlSchemaUpdater(schema, dictionaryProviderTransaction);
      // Fields are dictionarized before joins are processed. The transaction is committed only
      // after both steps, and before the updater freezes the new schema.
      fieldsToDictionarize.forEach(updater::dictionarizeField);
      setSameDictionariesOnJoin(schema, updater);
      dictionaryProviderTransaction.commit();
      return updater.freeze();
    } else {
      return schema;
    }
  }

  /**
   * For each join field mapping whose source and target fields are both dictionarized, makes the
   * two fields use one dictionary. For example, a join from trades to products mapping productId
   * to id, with both fields dictionarized, leaves both columns on one dictionary. If either field
   * is plain, the pair is left alone.
   */
  private static void setSameDictionariesOnJoin(
      final SqlDataSchema schema, final SqlSchemaUpdater updater) {
    // Resolves tables from the schema as passed in, not from the updater, so dictionarization
    // flags are read from that schema.
    final DatabaseEntityResolver<ISqlDataTable, ISqlFieldDescription> entityResolver =
        new DatabaseEntityResolver<>(schema);

    for (final SqlJoin join : schema.getJoins()) {
      final ISqlDataTable sourceTable = entityResolver.getTable(join.getSourceTableName());
      final ISqlDataTable targetTable = entityResolver.getTable(join.getTargetTableName());

      for (final ITableJoin.FieldMapping mapping : join.getFieldMappings()) {
        final ISqlFieldDescription sourceField = sourceTable.getField(mapping.getSourceField());
        final ISqlFieldDescription targetField = targetTable.getField(mapping.getTargetField());

        if (sourceField.isDictionarized() && targetField.isDictionarized()) {
          updater.useSameDictionary(StoreField.from(sourceField), StoreField.from(targetField));
        }
      }
    }
  }

  /**
   * Returns the configuration of this database.
   *
   * @return Configuration
   */
  public ConfigT getConfiguration() {
    return this.configuration;
  }

  @Override
  public DatabaseId getId() {
    return this.id;
  }

  @Override
  public IDomainDictionaryProvider getDictionaryProvider() {
    return this.dictionaryProvider;
  }

  @Override
  public ISqlVersionAccessor<V> getVersionAccessor() {
    return this.versionAccessor;
  }

  @Override
  public SqlDataStreamer getDataStreamer() {
    return this.dataStreamer;
  }
}

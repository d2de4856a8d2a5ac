/*
 * Runs a get-by-key lookup against a JDBC data version and returns a record reader over the
 * result. The constructor captures the query, the key values and the version, and takes the SQL
 * flavor from the version's configuration. The overridden getters supply the entity resolver,
 * query computer, connection provider, statement preparator and result reader factory, each
 * derived from that same version. run applies the configured get-by-key behavior, then builds a
 * runnable query from the version, query and key, and executes it on the calling thread.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.GetByKeyRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.logging.Logger;

/**
 * Runs a {@link GetByKeyQuery}, resolving all dependencies and executing the corresponding SQL
 * query.
 *
 */
public class JdbcGetByKeyQueryRunner
    implements IGetByKeyQueryBuilder.IGetByKeyQueryRunner, IJdbcQueryRunner<IRecordReader> {

  /** Logger for the class. */
  private static final Logger LOGGER =
      Logger.getLogger(JdbcGetByKeyQueryRunner.class.getName());

  /** The data version on which to run the query. */
  private final JdbcDataVersion version;

  /** The GetByKeyQuery. */
  private final GetByKeyQuery query;

  /** The key values. */
  private final List<Object> key;

  /** The SQL Flavor. */
  protected final IJdbcFlavor jdbcFlavor;

  /**
   * Constructor.
   *
   * @param query The query to run
   * @param key The values for the key
   * @param version The version on which to run the query
   */
  public JdbcGetByKeyQueryRunner(
      GetByKeyQuery query,
      List<Object> key,
      JdbcDataVersion version) {
    this.query = query;
    this.key = key;
    this.version = version;
    // Resolved once here and reused by getQueryComputer, getResultReaderFactory and
    // getStatementPreparator.
    this.jdbcFlavor = version.getConfiguration().getSqlFlavor();
  }

  @Override
  public JdbcQueryComputer getQueryComputer(UnifiedApiQuery apiQuery) {
    return JdbcQueryComputer.createComputer(this.jdbcFlavor, version, apiQuery);
  }

  @Override
  public IJdbcConfiguration getConnectionProvider() {
    return this.version.getConfiguration();
  }

  @Override
  public IResultSetReaderFactory getResultReaderFactory() {
    return new GenericResultSetReaderFactory(jdbcFlavor);
  }

  @Override
  public IRecordReader run() {
    // Runs before the runnable query is built, with the database id, the query and the get-by-key
    // behavior from the version's settings; LOGGER is passed so that QueryUtil can log under this
    // class.
    QueryUtil.behaviorOnGetByKeyQuery(
        LOGGER,
        version.getDatabaseId(),
        query,
        this.version.getConfiguration().getSettings().getByKeyBehavior()
    );
    GetByKeyRunnableQuery runnableQuery = GetByKeyRunnableQuery.buildFromVersion(version, query, key);
    // buildQueryExecutor is not defined in this class; it is inherited through the implemented
    // interfaces.
    JdbcRunnableQueryExecutor<GetByKeyRunnableQuery, IRecordReader> queryExecutor =
        this.buildQueryExecutor(runnableQuery);
    // Executes synchronously and returns the executor's result directly.
    return queryExecutor.execute();
  }

  @Override
  public SqlDatabaseEntityResolver getEntityResolver() {
    return this.version.getEntityResolver();
  }

  @Override
  public IJdbcResultGeneratorFactory<IRecordReader> buildResultGeneratorFactory() {
    return new JdbcRecordReaderGeneratorFactory(this.getResultReaderFactory());
  }

  @Override
  public JdbcStatementPreparator getStatementPreparator() {
    // A new preparator is built on each call, carrying the flavor and the external database query
    // timeout from the version's settings.
    return new JdbcStatementPreparator(
        jdbcFlavor,
        version.getConfiguration().getSettings().externalDatabaseQueryTimeout()
    );
  }
}

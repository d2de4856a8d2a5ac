package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.IRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;

/**
 * Class responsible for running queries against a JDBC source.
 *
 * @param <R> type of the query result.
 */
public interface IJdbcQueryRunner<R> {

  /**
   * Retrieves the {@link SqlDatabaseEntityResolver} used to resolve entities for the computed queries.
   */
  SqlDatabaseEntityResolver getEntityResolver();

  /**
   * Retrieves the {@link ConnectorExecutorProvider} used to execute asynchronous tasks.
   * <p>
   * Can be overriden to provide a custom {@link java.util.concurrent.Executor}.
   *
   * @return the {@link ConnectorExecutorProvider} to use to execute asynchronous tasks.
   */
  default ConnectorExecutorProvider getExecutorProvider() {
    return ConnectorExecutorProvider.INSTANCE;
  }

  /**
   * Generate the {@link JdbcQueryComputer} that will be used to compute the given query.
   *
   * @param query The query to compute.
   * @return the {@link JdbcQueryComputer} to use to compute the queries.
   */
  JdbcQueryComputer getQueryComputer(UnifiedApiQuery query);

  /**
   * Prepares the JDBC statements run by the query workers.
   */
  JdbcStatementPreparator getStatementPreparator();

  IJdbcConfiguration getConnectionProvider();

  IResultSetReaderFactory getResultReaderFactory();

  IJdbcResultGeneratorFactory<R> buildResultGeneratorFactory();

  /**
   * Each call builds a new handler and a new worker factory.
   */
  default JdbcQueryExecutionTaskHandler buildQueryTaskHandler(){
    return new JdbcQueryExecutionTaskHandler(
        buildQueryWorkerFactory(),
        getExecutorProvider());
  }

  /**
   * Workers share the statement preparator and executor provider returned by this runner.
   */
  default JdbcQueryWorkerFactory buildQueryWorkerFactory(){
    return new JdbcQueryWorkerFactory(getStatementPreparator(), getExecutorProvider());
  }

  /**
   * Queries are computed lazily through getQueryComputer, one computer per query.
   */
  default JdbcRunnableQueryComputer buildQueryComputer(){
    return new JdbcRunnableQueryComputer(this::getQueryComputer);
  }

  /**
   * Each call builds fresh computer, worker factory and result generator factory, so executors
   * share none of them.
   */
  default <Q extends IRunnableQuery> JdbcRunnableQueryExecutor<Q, R> buildQueryExecutor(Q runnableQuery){
    return new JdbcRunnableQueryExecutor<>(
        runnableQuery,
        buildQueryComputer(),
        getConnectionProvider(),
        buildQueryWorkerFactory(),
        buildResultGeneratorFactory()
    );
  }

}

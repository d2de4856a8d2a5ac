/*
 * Creates one JdbcQueryWorker per query. All workers share a single statement preparator, and the
 * executor is fetched from the provider at each build.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;

public class JdbcQueryWorkerFactory {

  private final JdbcStatementPreparator preparator;
  private final ConnectorExecutorProvider executorProvider;

  /**
   * The worker runs its blocking JDBC calls on this executor, and the connection holder supplies
   * the connection the query uses.
   */
  public JdbcQueryWorker build(
    final IJdbcConnectionHolder connectionHolder,
    final ExecutableQueryWithPositionalParameters query) {
    return new JdbcQueryWorker(
      executorProvider.getExecutor(), preparator, connectionHolder, query);
  }

  public JdbcQueryWorkerFactory(
    final JdbcStatementPreparator preparator, final ConnectorExecutorProvider executorProvider) {
    this.preparator = preparator;
    this.executorProvider = executorProvider;
  }
}

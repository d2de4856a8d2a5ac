/*
 * Builds query tasks by pairing a new worker from the factory with the provider's fork-join pool,
 * and submits them through the same provider. build only creates a task, so callers must pass it
 * to submit for it to run.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;

import jakarta.annotation.Nullable;

import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;

public class JdbcQueryExecutionTaskHandler {

  private final JdbcQueryWorkerFactory executorFactory;
  private final ConnectorExecutorProvider executorProvider;

  /**
   * Each call gets its own worker from the factory, so interrupting one task cancels only that
   * task's statement; both completion consumers may be null.
   */
  public JdbcQueryExecutionTask build(
    final CountedCompleter<?> parent,
    final IJdbcConnectionHolder connectionHolder,
    final ExecutableQueryWithPositionalParameters query,
    @Nullable final Consumer<ResultSetHolder> regularCompletion,
    @Nullable final Consumer<Throwable> exceptionalCompletion) {
    final JdbcQueryWorker queryExecutor = this.executorFactory.build(connectionHolder, query);
    return new JdbcQueryExecutionTask(
      parent,
      query,
      queryExecutor,
      this.executorProvider.getForkJoinPool(),
      regularCompletion,
      exceptionalCompletion);
  }

  public void submit(final JdbcQueryExecutionTask queryTask) {
    this.executorProvider.submitTask(queryTask);
  }

  public JdbcQueryExecutionTaskHandler(
    final JdbcQueryWorkerFactory executorFactory,
    final ConnectorExecutorProvider executorProvider) {
    this.executorFactory = executorFactory;
    this.executorProvider = executorProvider;
  }
}

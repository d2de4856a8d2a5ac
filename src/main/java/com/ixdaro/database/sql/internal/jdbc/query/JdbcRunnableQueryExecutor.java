/*
 * Runs one runnable query against a JDBC source and turns its rows into a result of type R.
 * execute opens a tracing span around doExecute. doExecute computes SQL with positional
 * parameters, takes a connection holder and builds a worker for it. It then runs the query in a
 * child span and hands the result set to a generator built from the computed query. If anything
 * fails after the holder is obtained, the holder is closed and the exception is rethrown.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.runner.IRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Direct query executor for JDBC sources.
 */
public class JdbcRunnableQueryExecutor<Q extends IRunnableQuery, R> {

  private static final Logger LOGGER = Logger.getLogger(JdbcRunnableQueryExecutor.class.getName());

  private final Q runnableQuery;
  private final JdbcRunnableQueryComputer queryComputer;
  private final IJdbcConfiguration connectionProvider;
  private final JdbcQueryWorkerFactory workerFactory;
  private final IJdbcResultGeneratorFactory<R> resultGeneratorFactory;

  public JdbcRunnableQueryExecutor(
      final Q runnableQuery,
      final JdbcRunnableQueryComputer queryComputer,
      final IJdbcConfiguration connectionProvider,
      final JdbcQueryWorkerFactory workerFactory,
      final IJdbcResultGeneratorFactory<R> resultGeneratorFactory) {
    this.runnableQuery = runnableQuery;
    this.queryComputer = queryComputer;
    this.connectionProvider = connectionProvider;
    this.workerFactory = workerFactory;
    this.resultGeneratorFactory = resultGeneratorFactory;
  }

  public R execute() {

    // The span is a child of whatever span is current on the calling thread and carries the
    // query's description.
    Span span =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "DirectQuery cursor query")
            .setAttribute("database", "JDBC")
            .setAttribute("dq-runnable-query", runnableQuery.describe())
            .startSpan();

    LOGGER.fine(() -> "Executing query : " + runnableQuery.describe());

    // Making the span current lets the execution span, built from Span.current(), become its
    // child. The finally block ends it on success and on failure alike.
    try (Scope scope = span.makeCurrent()) {
      return doExecute();
    } catch (Exception ex) {
      span.recordException(ex);
      throw ex;
    } finally {
      span.end();
    }
  }

  private R doExecute() {
    ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedQuery =
        queryComputer.compute(runnableQuery);

    ExecutableQueryWithPositionalParameters executableQuery = computedQuery.getQuery();

    // Obtained outside the try, so a failure in computing the query or in getConnectionHolder
    // leaves nothing to close here.
    IJdbcConnectionHolder connectionHolder = connectionProvider.getConnectionHolder();

    try {
      JdbcQueryWorker queryWorker = workerFactory.build(connectionHolder, executableQuery);
      ResultSetHolder resultSet =
          executeTransformingTimeoutException(queryWorker, executableQuery);
      AJdbcResultGenerator<R> resultGenerator = resultGeneratorFactory.build(computedQuery);
      // Returning here skips the catch, so after a successful run this method leaves the
      // connection holder open.
      return resultGenerator.generate(resultSet);
    } catch (Exception e) {
      // No result is handed back, so release the connection here
      connectionHolder.close();
      throw e;
    }
  }

  /**
   * Runs the query within a span, turning a checked {@link TimeoutException} into an
   * {@link IxdaRoRuntimeException}.
   *
   * @param queryWorker Worker that will execute the query
   * @param executableQuery Query to run
   * @return the result set wrapper
   */
  private ResultSetHolder executeTransformingTimeoutException(
      JdbcQueryWorker queryWorker, ExecutableQueryWithPositionalParameters executableQuery) {

    SpanBuilder span =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Jdbc query execution task");

    return ObservabilityUtil.supplyInSpan(
        span, () -> doExecuteTransformingTimeoutException(queryWorker, executableQuery));
  }

  private ResultSetHolder doExecuteTransformingTimeoutException(
      JdbcQueryWorker queryWorker, ExecutableQueryWithPositionalParameters executableQuery) {
    try {
      return JdbcQueryUtil.runQuery(queryWorker, executableQuery);
    } catch (final TimeoutException timeoutException) {
      // This method declares no checked exceptions, so a timeout from runQuery is wrapped, with
      // the original as the cause.
      throw new IxdaRoRuntimeException(timeoutException);
    }
  }
}

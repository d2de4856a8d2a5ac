/*
 * Runs one JDBC query as a counted-completer task. computeSafely opens a tracing span, starts the
 * worker's asynchronous execution and keeps the task open with one extra pending count until the
 * future settles. On success the result is stored in response. On failure the error is enriched
 * and passed to the task's interruptor. Either way the task is then completed inside the given
 * fork-join pool. The completion hooks then run the optional callbacks and end the span.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.util.impl.QfsConcurrency;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Task running the {@link JdbcQueryWorker}.
 */
public class JdbcQueryExecutionTask extends CancellableCountedCompleter<ResultSetHolder> {

  private static final Logger LOGGER = Logger.getLogger(JdbcQueryExecutionTask.class.getName());
  private final transient JdbcQueryWorker queryWorker;
  private final transient ExecutableQueryWithPositionalParameters jdbcQuery;
  private final transient ForkJoinPool forkJoinPool;
  private final transient Consumer<ResultSetHolder> regularCompletion;
  private final transient Consumer<Throwable> exceptionalCompletion;
  /**
   * Stays null until computeSafely runs, which is why the completion hooks check it before ending
   * it.
   */
  private transient Span span;
  /**
   * Written by the future's completion callback on success and returned by getRawResult; it stays
   * null when the query failed.
   */
  private transient ResultSetHolder response;

  public JdbcQueryExecutionTask(
    final CountedCompleter<?> parent,
    final ExecutableQueryWithPositionalParameters sqlQuery,
    final JdbcQueryWorker queryWorker,
    final ForkJoinPool forkJoinPool,
    @Nullable final Consumer<ResultSetHolder> regularCompletion,
    @Nullable final Consumer<Throwable> exceptionalCompletion) {
    super(parent);
    this.queryWorker = queryWorker;
    this.jdbcQuery = sqlQuery;
    this.forkJoinPool = forkJoinPool;
    this.regularCompletion = regularCompletion;
    this.exceptionalCompletion = exceptionalCompletion;
  }

  @Override
  protected void computeSafely() throws Throwable {
    this.span =
      ObservabilityUtil.buildSpanNotStarted(parentSpan, "Jdbc query execution task")
        .startSpan();

    // The extra pending count stops the task from completing when computeSafely returns; the
    // whenComplete callback below hands the task to completeInPool once the query has settled.
    addToPendingCount(1);
    LOGGER.fine(() -> "Executing query : " + this.jdbcQuery);
    final CompletableFuture<ResultSetHolder> future = this.queryWorker.execute();

    // On interruption the running statement is cancelled and the future is cancelled with
    // cancel(false), unless the future already finished normally. A future that already failed
    // still gets its statement cancelled.
    getInterruptor()
      .registerCallbackOnInterruption(
        () -> {
          if (!future.isDone() || future.isCompletedExceptionally()) {
            queryWorker.interruptStatement();
            future.cancel(false);
          }
        });

    future.whenComplete(
      (r, exception) -> {
        // Success only records the result. Failure is logged, turned by
        // enrichQueryExecutionException into either a timeout or a wrapped runtime exception, and
        // raised through the interruptor so the task fails with it.
        if (exception == null) {
          response = r;
        } else {
          try {
            LOGGER.log(
              Level.SEVERE,
              () ->
                "Exception executing query : query="
                  + this.jdbcQuery
                  + " exception="
                  + ExceptionUtils.getStackTrace(exception));
            final Exception processedException =
              JdbcQueryUtil.enrichQueryExecutionException(exception, this.jdbcQuery);
            getInterruptor().interrupt(processedException);
          } catch (final Exception surException) {
            handleSurException(exception, surException);
          }
        }
        // Reached on both branches, after the response or the failure has been recorded, so the
        // completion hooks see that state.
        QfsConcurrency.completeInPool(forkJoinPool, this);
      });
  }

  /**
   * Logs both stack traces, then interrupts with the original query failure rather than the
   * secondary one.
   */
  private void handleSurException(final Throwable exception, final Exception surException) {
    LOGGER.log(
      Level.SEVERE,
      () ->
        "Exception handling exception : "
          + "handledException="
          + ExceptionUtils.getStackTrace(exception)
          + " exception="
          + ExceptionUtils.getStackTrace(surException));
    // interrupt with the original exception
    getInterruptor().interrupt(exception);
  }

  @Override
  public ResultSetHolder getRawResult() {
    return this.response;
  }

  /**
   * Runs the success callback with the stored response while the task's span is current, so spans
   * opened by the callback become its children; the span is ended afterwards.
   */
  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    super.onRegularCompletion(caller);
    if (regularCompletion != null) {
      try (final Scope scope = this.span.makeCurrent()) {
        regularCompletion.accept(getRawResult());
      }
    }
    if (span != null) {
      span.end();
    }
  }

  /**
   * Records the failure on the span before ending it and hands the failure to the optional
   * callback; returning true lets the exceptional completion propagate to the completer, as
   * CountedCompleter specifies.
   */
  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    if (span != null) {
      span.recordException(ex).end();
    }
    if (exceptionalCompletion != null) {
      exceptionalCompletion.accept(ex);
    }
    return true;
  }
}

package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import io.opentelemetry.context.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Worker to execute a query on a jdbc database. Gives an API to interrupt the execution.
 */
public class JdbcQueryWorker {

  private final Executor executor;
  private final JdbcStatementPreparator preparator;
  private final IJdbcConnectionHolder connectionHolder;
  private final ExecutableQueryWithPositionalParameters query;

  /**
   * Stays null until the async task prepares it, so an interruption that comes earlier has nothing
   * to cancel.
   */
  private PreparedStatement statement = null;

  /**
   * Runs on the connector executor with the caller's tracing context. The result holder owns both
   * the open result set and the connection holder.
   */
  public CompletableFuture<ResultSetHolder> execute() {
    final CompletableFuture<ResultSetHolder> future = new CompletableFuture<>();
    CompletableFuture.supplyAsync(
        () -> {
          try {
            final Connection connection = connectionHolder.getOrOpenConnection();
            statement = preparator.prepareStatement(query, connection);
            return new ResultSetHolder(statement.executeQuery(), connectionHolder);
          } catch (final SQLException e) {
            // The CompletionException is unwrapped by the future, so callers see the
            // IxdaRoRuntimeException directly as the cause.
            throw new CompletionException(new IxdaRoRuntimeException(e));
          }
        },
        Context.taskWrapping(executor))
      .whenComplete((result, error) -> {
        // A result coming after the timeout has failed the future is closed, not left open.
        if (error != null) {
          future.completeExceptionally(error);
        } else if (!future.complete(result)) {
          result.closeIfNotClosed();
        }
      });
    // A null timeout means no limit. toSeconds truncates, so a 1.5 s timeout becomes 1 s, and
    // anything under 1 s becomes 0 and expires at once.
    if (query.getTimeout() != null) {
      future.orTimeout(query.getTimeout().toSeconds(), TimeUnit.SECONDS)
        .exceptionally(error -> {
          // The future failed, by the timeout or otherwise: a statement still running is cancelled.
          interruptStatement();
          return null;
        });
    }
    return future;
  }

  /**
   * Safe to call before or after execution; it only acts once a statement exists.
   */
  public void interruptStatement() {
    if (statement != null) {
      JdbcQueryUtil.interruptStatement(statement);
    }
  }

  public JdbcQueryWorker(
    final Executor executor,
    final JdbcStatementPreparator preparator,
    final IJdbcConnectionHolder connectionHolder,
    final ExecutableQueryWithPositionalParameters query) {
    this.executor = executor;
    this.preparator = preparator;
    this.connectionHolder = connectionHolder;
    this.query = query;
  }
}

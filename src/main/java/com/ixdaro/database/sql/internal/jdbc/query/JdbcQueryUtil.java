/*
 * Static helpers shared by the JDBC query path. They cover blocking execution of a worker's
 * future, building the worker factory from configuration, cancelling or closing JDBC resources
 * without throwing, and iterating rows. They also turn failures into either a TimeoutException
 * carrying the query's timeout message or an IxdaRoRuntimeException naming the query.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.IExecutableQuery;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.ErrorUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JdbcQueryUtil {

  public static final String JDBC_QUALIFIER = "JDBC";

  private static final String FAILED_JDBC_QUERY_EXECUTION_EX =
    "Failed to run JDBC query on external DB: ";
  private static final Logger LOGGER = Logger.getLogger(JdbcQueryUtil.class.getName());

  private JdbcQueryUtil() {
    // Utility class
  }

  /**
   * Blocking variant that turns the checked TimeoutException into an unchecked
   * IxdaRoRuntimeException.
   */
  public static ResultSetHolder runQuery(
    final JdbcQueryWorkerFactory queryWorkerFactory,
    final IJdbcConnectionHolder connectionHolder,
    final ExecutableQueryWithPositionalParameters query) {
    try {
      final JdbcQueryWorker queryWorker = queryWorkerFactory.build(connectionHolder, query);
      return runQuery(queryWorker, query);
    } catch (TimeoutException timeoutException) {
      throw new IxdaRoRuntimeException(timeoutException);
    }
  }

  /**
   * Blocks until the worker's future settles. A failure that ErrorUtil.causedBy ties to a
   * TimeoutException is rethrown as a new checked TimeoutException with the query's timeout
   * message. Any other failure, interruption included, is wrapped in an IxdaRoRuntimeException.
   */
  public static ResultSetHolder runQuery(
    final JdbcQueryWorker queryWorker, final ExecutableQueryWithPositionalParameters query)
    throws TimeoutException {
    final CompletableFuture<ResultSetHolder> resultSetFut = queryWorker.execute();
    try {
      return resultSetFut.get();
    } catch (final ExecutionException | InterruptedException exception) {
      if (exception instanceof InterruptedException) {
        // Restores the interrupt flag that get() cleared, so callers higher up can still see the
        // interruption.
        Thread.currentThread().interrupt();
      }
      if (ErrorUtil.causedBy(exception, TimeoutException.class)) {
        throw createTimeoutException(query);
      } else {
        throw enrichRuntimeException(exception, query);
      }
    }
  }

  /**
   * The statement preparator takes the SQL flavor and the configured external query timeout;
   * workers run on executors from the shared ConnectorExecutorProvider instance.
   */
  public static JdbcQueryWorkerFactory buildQueryWorkerFactory(
    final IJdbcConfiguration configuration) {
    return new JdbcQueryWorkerFactory(
      new JdbcStatementPreparator(
        configuration.getSqlFlavor(), configuration.getSettings().externalDatabaseQueryTimeout()),
      ConnectorExecutorProvider.INSTANCE);
  }

  /**
   * Like the two helpers below, it checks isClosed first and logs an SQLException as a warning
   * instead of throwing, so it can run in cleanup paths.
   */
  public static void interruptConnection(final Connection connection) {
    try {
      if (!connection.isClosed()) {
        connection.close();
      }
    } catch (SQLException e) {
      LOGGER.log(Level.WARNING, "Failed to close connection.", e);
    }
  }

  /**
   * Uses Statement.cancel, which asks the driver to abort a statement that may still be running on
   * another thread; the statement itself is not closed here.
   */
  public static void interruptStatement(final PreparedStatement statement) {
    try {
      if (!statement.isClosed()) {
        statement.cancel();
      }
    } catch (SQLException e) {
      LOGGER.log(Level.WARNING, "Failed to cancel statement.", e);
    }
  }

  public static void interruptResultSet(final ResultSet resultSet) {
    try {
      if (!resultSet.isClosed()) {
        resultSet.close();
      }
    } catch (SQLException e) {
      LOGGER.log(Level.WARNING, "Failed to close resultSet.", e);
    }
  }

  /**
   * Calls the consumer once per row until next() returns false. The result set is closed on every
   * exit, including an empty set or a consumer error, and an SQLException is rethrown unchecked.
   */
  public static void forEachRow(final ResultSet resultSet, final ResultSetRowConsumer rowFunction) {
    try {

      while (resultSet.next()) {
        rowFunction.applyOnRow(resultSet);
      }

    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to read the JDBC ResultSet", e);
    } finally {
      interruptResultSet(resultSet);
    }
  }

  /**
   * For example, an ExecutionException whose cause is a TimeoutException becomes a fresh
   * TimeoutException without the original attached, while an SQL failure becomes an
   * IxdaRoRuntimeException with the failed-query message and the query appended.
   */
  public static Exception enrichQueryExecutionException(
    final Throwable exception, final IExecutableQuery query) {
    if (ErrorUtil.causedBy(exception, TimeoutException.class)) {
      return createTimeoutException(query);
    } else {
      return enrichRuntimeException(exception, query);
    }
  }

  public static RuntimeException enrichRuntimeException(
    final Throwable exception, final IExecutableQuery query) {
    return wrapQueryExecutionException(query, exception);
  }

  /**
   * The message comes from DatabaseQueryUtil, with the query's timeout and "N/A" as its last
   * argument; no cause is set.
   */
  public static TimeoutException createTimeoutException(final IExecutableQuery query) {
    final Duration timeout = query.getTimeout();
    final String message =
      DatabaseQueryUtil.getQueryTimeoutMessage(timeout, query, "N/A");
    return new TimeoutException(message);
  }

  private static RuntimeException wrapQueryExecutionException(
    final IExecutableQuery query, final Throwable error) {
    return new IxdaRoRuntimeException(FAILED_JDBC_QUERY_EXECUTION_EX + query, error);
  }

  @FunctionalInterface
  public interface ResultSetRowConsumer {

    void applyOnRow(final ResultSet resultSet) throws SQLException;
  }
}

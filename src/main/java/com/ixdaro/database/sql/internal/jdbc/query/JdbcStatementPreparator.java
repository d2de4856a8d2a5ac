package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Utility class to prepare a SQL statement to execute on a database, binding its positional
 * parameters, query tags and timeout.
 */
public class JdbcStatementPreparator {

  /** Associated JDBC flavor. */
  private final IJdbcFlavor jdbcFlavor;

  /** Default timeout for database jdbc statement. */
  private final Duration externalDatabaseDefaultTimeout;

  /**
   * Constructor.
   *
   * @param jdbcFlavor the jdbcFlavor of the source
   * @param externalDatabaseDefaultTimeout Default timeout for database jdbc statement
   */
  public JdbcStatementPreparator(
      final IJdbcFlavor jdbcFlavor, final Duration externalDatabaseDefaultTimeout) {
    this.jdbcFlavor = jdbcFlavor;
    this.externalDatabaseDefaultTimeout = externalDatabaseDefaultTimeout;
  }

  /**
   * Method to create a statement based on a SQL query.
   *
   * @param sqlQuery The SQL query to generate the {@link PreparedStatement} from.
   * @param connection The connection on which to execute the query.
   * @return a new {@link PreparedStatement}.
   */
  public PreparedStatement prepareStatement(
      final ExecutableQueryWithPositionalParameters sqlQuery, final Connection connection) {

    // Trace context is merged into the query tags so database-side activity can be correlated with
    // the current span.
    final Map<String, String> newTags = ObservabilityUtil.propagateTraceInTags(sqlQuery.getTags());

    PreparedStatement statement = null;
    try {
      statement = unsafePrepareStatement(sqlQuery, connection, sqlQuery.getTimeout());
      this.jdbcFlavor.addQueryTags(statement, newTags);
      return statement;
    } catch (final SQLException e) {

      // The statement is null when prepareStatement itself failed; otherwise it is already open
      // and would leak if not closed.
      if (statement != null) {
        try {
          statement.close();
        } catch (final SQLException e1) {
          // Ignored: the original failure is rethrown below
        }
      }

      throw new IxdaRoRuntimeException("Failed to prepare SQL statement", e);
    }
  }

  /** Unsafe method to prepare a statement from a SqlQuery. */
  private PreparedStatement unsafePrepareStatement(
      final ExecutableQueryWithPositionalParameters sqlQuery,
      final Connection connection,
      @Nullable final Duration timeout)
      throws SQLException {

    final PreparedStatement statement = connection.prepareStatement(sqlQuery.getSql());
    final List<Object> parameters = sqlQuery.getParameters();
    // JDBC parameter indexes are 1-based, so list element i binds to placeholder i + 1, e.g. the
    // first parameter goes to index 1.
    for (int i = 0; i < parameters.size(); i++) {
      setParameter(statement, parameters.get(i), i + 1); // NOSONAR
    }

    setTimeout(statement, timeout);

    return statement;
  }

  /**
   * Statement timeouts are whole seconds, so sub-second parts are dropped, e.g. 2.9 s becomes 2;
   * toIntExact throws if the seconds exceed int range.
   */
  private void setTimeout(final PreparedStatement statement, @Nullable final Duration timeout)
      throws SQLException {
    final Duration realTimeout =
        DatabaseQueryUtil.getTimeoutOrLimit(timeout, this.externalDatabaseDefaultTimeout);
    statement.setQueryTimeout(Math.toIntExact(realTimeout.toSeconds()));
  }

  private void setParameter(
      final PreparedStatement statement, final Object parameterObject, final int jdbcIndex)
      throws SQLException {

    final JdbcObject jdbcObject = this.jdbcFlavor.transformJavaObjectToJdbc(parameterObject);

    // A null target type means the flavor gave no SQL type, so the driver infers one from the
    // value.
    if (jdbcObject.getTargetSqlType() == null) {
      // This case should not exist but we leave the reliance on the driver if the target SQL type
      // is unknown for whatever reason
      statement.setObject(jdbcIndex, jdbcObject.getValue());
    } else {
      statement.setObject(jdbcIndex, jdbcObject.getValue(), jdbcObject.getTargetSqlType());
    }
  }
}

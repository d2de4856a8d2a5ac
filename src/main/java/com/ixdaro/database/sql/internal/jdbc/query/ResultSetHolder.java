package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Data;
import lombok.NonNull;

/**
 * Utility class to hold a jdbc {@link ResultSet} and the {@link IJdbcConnectionHolder} used by it.
 */
@Data
public class ResultSetHolder implements AutoCloseable {

  /** The {@link ResultSet} held. */
  @NonNull private final ResultSet resultSet;

  @NonNull private final IJdbcConnectionHolder connectionHolder;

  /**
   * The result set is closed before its connection; if the result set close throws, the connection
   * is not closed.
   */
  @Override
  public void close() throws SQLException {
    this.resultSet.close();
    this.connectionHolder.close();
  }

  /**
   * Calls some {@link ResultSet} methods to detect if it has been closed and interrupts it if it is
   * not closed. Used when cancelling a non closed {@link ResultSetHolder}
   */
  public void closeIfNotClosed() {
    // Used on cancellation: the result set is interrupted rather than closed before the connection
    // is released.
    JdbcQueryUtil.interruptResultSet(this.resultSet);
    this.connectionHolder.close();
  }
}

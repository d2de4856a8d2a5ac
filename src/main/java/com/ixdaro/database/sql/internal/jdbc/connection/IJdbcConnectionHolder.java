package com.ixdaro.database.sql.internal.jdbc.connection;

import java.sql.Connection;

/**
 * Holder for a {@link Connection}. It primes over the Connection.close() method and will instead
 * use Connection.abort() to kill running queries. This makes cancelling queries more reliable.
 *
 */
public interface IJdbcConnectionHolder extends AutoCloseable {

  /**
   * @return the Connection, or a new Connection if none exists.
   */
  Connection getOrOpenConnection();

  /**
   * Terminate this connection. This means current and future queries will be cancelled and throw an
   * exception.
   */
  @Override
  public void close();
}

package com.ixdaro.database.sql.internal.jdbc.connection;

import java.sql.Connection;

/**
 * Manages pooled connections to a specific database by providing idle connections when needed and
 * enforcing limits on maximum number of concurrent connections.
 *
 * @see AutoCloseable
 */
public interface IJdbcConnectionPool extends AutoCloseable {

  /**
   * Produces a connection from the connection pool, elder connections might get reused.
   *
   * @return a {@code Connection}
   */
  Connection openConnection();

  /**
   * Closes the pool, closing all connections associated with the pool and preventing any further
   * connection to be generated.
   */
  @Override
  void close();
}

/*
 * Opens one connection from the supplier on first request and returns that same connection
 * afterwards. The volatile field with a second check under the lock lets concurrent first callers
 * share one supplied connection. Closing interrupts it through JdbcQueryUtil instead of closing
 * it.
 */
package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryUtil;

import java.sql.Connection;
import java.util.function.Supplier;

/**
 * Implementation of {@link IJdbcConnectionHolder} for JDBC connection.
 *
 */
public class JdbcConnectionHolder implements IJdbcConnectionHolder {

  /** The supplier for the wrapped connection. */
  private final Supplier<Connection> connectionSupplier;
  /** The wrapped connection. */
  private volatile Connection connection;

  /**
   * Creates a {@link IJdbcConnectionHolder}.
   */
  public JdbcConnectionHolder(final Supplier<Connection> connectionSupplier) {
    this.connectionSupplier = connectionSupplier;
  }

  @Override
  public Connection getOrOpenConnection() {
    if (this.connection == null) {
      synchronized (this) {
        // A null from the supplier leaves the field empty, so the next call asks the supplier
        // again.
        if (this.connection == null) {
          this.connection = this.connectionSupplier.get();
        }
      }
    }
    return this.connection;
  }

  @Override
  public void close() {
    // Closing before any open does nothing; the field is not cleared, so later calls get the
    // interrupted connection.
    if (this.connection != null) {
      JdbcQueryUtil.interruptConnection(this.connection);
    }
  }

}

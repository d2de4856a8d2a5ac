package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.database.sql.internal.ISqlConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;

import java.sql.Connection;

/**
 * Services that can open JDBC connections suited for different workloads.
 *
 */
public interface IJdbcConfiguration extends AutoCloseable, ISqlConfiguration {

  /**
   * Opens a JDBC connection, ideally from a pool of connections, to execute queries with normal
   * workload. Meanwhile, {@link #openHeavyLoadConnection()} should be used to execute queries with
   * heavy workload: it opens a connection that will hold up the limited pool during the processing
   * of a heavy load query, which should not be used for other non-heavy load queries.
   *
   * @return An opened JDBC connection ready to use.
   */
  Connection openConnection();

  /**
   * Opens a JDBC connection, ideally from a pool of connections, to execute queries with heavy
   * workload. This connection is used to open a cursor that will hold up the limited pool while
   * consuming and processing the result of the query, which should not be used for other non-heavy
   * load queries.
   *
   * @return An opened JDBC connection ready to use.
   */
  default Connection openHeavyLoadConnection() {
    // By default heavy and normal queries share one pool; implementations override this to stop
    // long cursor reads from exhausting the normal pool.
    return openConnection();
  }

  /**
   * Returns the connection holder.
   *
   * @return The connection holder.
   */
  IJdbcConnectionHolder getConnectionHolder();

  /**
   * Returns the connection holder to be used for queries with heavy load.
   *
   * @return The connection holder for heavy queries.
   * @see #openHeavyLoadConnection()
   */
  default IJdbcConnectionHolder getHeavyLoadConnectionHolder() {
    // Falls back to the normal holder, matching the default of openHeavyLoadConnection.
    return getConnectionHolder();
  }

  @Override
  IJdbcFlavor getSqlFlavor();
}

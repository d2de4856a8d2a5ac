package com.ixdaro.database.transactsql.internal;

import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConnectionPool;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;
import com.selsaren.platform.IPlatform;

/**
 * Class managing the pool of connections between ActivePivot and a TransactSql database.
 *
 */
public class TransactSqlConnectionPool extends AJdbcConnectionPool {
	/** Number of connections per core. */
	private static final int CONNECTIONS_PER_CORE = 100;
	/** Maximum number of concurrent JDBC connections allowed. */
	private static final int MAXIMUM_CONNECTION_POOL_SIZE = IPlatform.CURRENT_PLATFORM.getProcessorCount() * CONNECTIONS_PER_CORE;

	/**
	 * Creates a connection pool for a TransactSql database.
	 *
	 * @param databaseQualifier The database name
	 * @param dataSource        the {@link SQLServerDataSource}
	 */
	public TransactSqlConnectionPool(final String databaseQualifier, final SQLServerDataSource dataSource) {
		// The pool size scales with the cores. For example, 8 processors give 8 * 100 = 800
		// concurrent connections.
		super(dataSource,
				// The maximum number of connections
				MAXIMUM_CONNECTION_POOL_SIZE,
				// Lease timeout in milliseconds, none when the login timeout is unset
				dataSource.getLoginTimeout() == 0 ? null : (dataSource.getLoginTimeout() * 1000L),
				databaseQualifier);
	}

	SQLServerDataSource getDataSource() {
		// The cast holds because the constructor only ever receives an SQLServerDataSource.
		return (SQLServerDataSource) config.getDataSource();
	}
}

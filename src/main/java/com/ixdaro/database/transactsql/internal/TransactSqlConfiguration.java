/*
 * Holds the shared state of one T-SQL plugin instance: a connection pool built from the data
 * source, the settings, the feature flags, and a dialect built from those flags. The constructor
 * adjusts the inherited aggregation function map. It drops APPROX_COUNT_DISTINCT when that feature
 * is unsupported, then adds every function in the static list, so that list must be filled before
 * construction to take effect. Each call to getSqlFlavor builds a new flavor from that map and the
 * dialect. Connection requests and close go to the pool.
 */
package com.ixdaro.database.transactsql.internal;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.database.transactsql.private_.query.TransactSqlDialect;
import com.ixdaro.database.transactsql.private_.query.TransactSqlFlavor;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class to hold the configuration shared by the elements of a TransactSql plugin.
 *
 */
public class TransactSqlConfiguration extends ASqlConfiguration implements IJdbcConfiguration, AutoCloseable {

	/**
	 * List of additional {@link ISqlAggregationFunction} to use when building
	 * an instance of {@link TransactSqlFlavor}.
	 */
	private static final List<ISqlAggregationFunction> ADDITIONAL_FUNCTIONS = new ArrayList<>();

	/**
	 * Pool of connections.
	 */
	private final TransactSqlConnectionPool connectionPool;

	/**
	 * Exposed through getSettings.
	 */
	private final ITransactSqlDirectQuerySettings settings;

	private final TransactSqlSupportedFeatures supportedFeatures;

	public TransactSqlConfiguration(
			final SQLServerDataSource dataSource,
			final String databaseQualifier,
			final ITransactSqlDirectQuerySettings settings,
			final TransactSqlSupportedFeatures supportedFeatures) {
		super(new TransactSqlDialect(supportedFeatures));
		this.connectionPool = new TransactSqlConnectionPool(databaseQualifier, dataSource);
		this.settings = settings;
		this.supportedFeatures = supportedFeatures;
		if (!supportedFeatures.supportsApproxDistinctCount()) {
			// For example, with supportsApproxDistinctCount false, the map lacks this key, so
			// flavors built later never offer it.
			this.removeAggregationFunction("APPROX_COUNT_DISTINCT");
		}

		// Apply additional functions
		ADDITIONAL_FUNCTIONS.forEach(this::addAggregationFunction);
	}

	public DatabaseId createDatabaseId() {
		// The id comes from the qualifier given to the constructor; the Synapse factory passes
		// "synapse".
		return DatabaseId.create(this.connectionPool.getDatabaseQualifier());
	}

	@Override
	public Connection openConnection() {
		return this.connectionPool.openConnection();
	}

	@Override
	public IJdbcConnectionHolder getConnectionHolder() {
		// The holder receives a way to open connections from this same pool, not an already opened
		// connection.
		return new JdbcConnectionHolder(this.connectionPool::openConnection);
	}

	@Override
	public void close() {
		this.connectionPool.close();
	}

	public SQLServerDataSource getDataSource() {
		return this.connectionPool.getDataSource();
	}

	@Override
	public IJdbcFlavor getSqlFlavor() {
		// Map.copyOf takes an immutable snapshot, so later changes to this configuration's
		// functions do not reach a flavor already returned. It also rejects null keys or values.
		return new TransactSqlFlavor(Map.copyOf(this.getAggregationFunctionMap()), this.sqlDialect);
	}

	/**
	 * External entry point to add an additional functions to singleton flavor.
	 *
	 * @param aggregationFunction The function to add.
	 * @deprecated Use the non-static {@link #addAggregationFunction(ISqlAggregationFunction)} method.
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	@DeprecatedApi(forRemoval = "true", rationale = "Use the non-static #addAggregationFunction() method")
	public static void addGlobalAggregationFunction(final ISqlAggregationFunction aggregationFunction) {
		// Only configurations constructed after this call pick the function up, and from then on
		// it applies to every one of them.
		ADDITIONAL_FUNCTIONS.add(aggregationFunction);
	}

	public int getMaximumPoolSize() {
		// Reports the pool's limit, not the number of connections currently open.
		return connectionPool.getMaximumConcurrentConnections();
	}

	@Override
	public ITransactSqlDirectQuerySettings getSettings() {
		return settings;
	}

	public TransactSqlSupportedFeatures getSupportedFeatures() {
		return supportedFeatures;
	}
}

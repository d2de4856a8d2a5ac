package io.vallarel.directquery.sql;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.ISqlConfiguration;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;

import io.vallarel.DataManager;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Manager of the connection to an external SQL database: it keeps the configuration of the connection and the holder
 * of the external database built on it.
 *
 * @param <C> the type of the configuration of the connection
 */
public abstract class ASqlDatabaseManager<C extends ISqlConfiguration> {

	/** The {@link DataManager} to which this manager is associated. */
	protected final DataManager dataManager;

	private C config;

	private ASqlCompositeDatabaseHolder databaseHolder;

	/**
	 * Constructor.
	 *
	 * @param dataManager The {@link DataManager} to which the manager is associated.
	 */
	protected ASqlDatabaseManager(final DataManager dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * Creates the holder of the external database of a configuration.
	 *
	 * @param config the configuration of the connection
	 * @return the holder
	 */
	protected abstract ASqlCompositeDatabaseHolder createDatabaseHolder(C config);

	/**
	 * Discovers the schema of a table of the external database.
	 *
	 * @param tableId the id of the table
	 * @return the discovered table
	 */
	protected abstract SqlDataTable discover(SqlTableId tableId);

	/**
	 * @return the names of the tables of the external database, by catalog then schema
	 */
	public abstract Map<String, Map<String, List<String>>> listTables();

	/**
	 * Discovers the schema of a table of the external database.
	 *
	 * @param catalog the catalog of the table
	 * @param schema the schema of the table
	 * @param tableName the name of the table
	 * @return the discovered table
	 */
	public SqlDataTable discoverTable(final String catalog, final String schema, final String tableName) {
		return discover(new SqlTableId(catalog, schema, tableName));
	}

	/**
	 * Sets the configuration of the connection and builds the holder of its external database, stopping the holder it
	 * replaces.
	 *
	 * @param config the configuration of the connection
	 */
	protected void setConnection(final C config) {
		// The old holder is stopped first, so its external database is closed before a new holder
		// is built.
		stop();
		// The config is set before createDatabaseHolder, so the subclass can also read it through
		// config() while building the holder.
		this.config = config;
		// If this throws, the holder stays null while config() already returns the new
		// configuration.
		this.databaseHolder = createDatabaseHolder(config);
	}

	/**
	 * @return the configuration of the connection
	 */
	protected C config() {
		return this.config;
	}

	/**
	 * @return the holder of the external database, null before the connection
	 */
	public ASqlCompositeDatabaseHolder getDatabaseHolder() {
		return this.databaseHolder;
	}

	/**
	 * Stops the holder of the external database.
	 */
	public void stop() {
		// Does nothing before a connection or after a stop. setConnection relies on this on its
		// first call.
		if (this.databaseHolder != null) {
			this.databaseHolder.stop();
			this.databaseHolder = null;
		}
	}

	/**
	 * @param tableIds the ids of the tables, by catalog then schema
	 * @return the names of the tables, by catalog then schema
	 */
	protected static Map<String, Map<String, List<String>>> toTableNames(
			final Map<String, Map<String, List<SqlTableId>>> tableIds) {
		// LinkedHashMap keeps the input's order of catalogs and schemas, and the streams keep the
		// order of tables. For example, {c: {s: [(c, s, T1), (c, s, T2)]}} gives {c: {s: [T1,
		// T2]}}.
		final Map<String, Map<String, List<String>>> tableNames = new LinkedHashMap<>();
		tableIds.forEach((catalog, schemas) -> {
			final Map<String, List<String>> schemaTables = new LinkedHashMap<>();
			schemas.forEach((schema, ids) -> schemaTables.put(
					schema,
					ids.stream().map(SqlTableId::getTableName).collect(Collectors.toList())));
			tableNames.put(catalog, schemaTables);
		});
		return tableNames;
	}

}

package io.vallarel.directquery.sql;

import io.vallarel.DataManager;

import java.util.Map;
import java.util.function.Supplier;

/**
 * The API through which the Vallarel platform connects to an external SQL database.
 *
 * @param <M> the type of the manager of the connected database
 */
public abstract class ASqlDatabaseApi<M extends ASqlDatabaseManager<?>> {

	/** The {@link DataManager} to which this database API is associated. */
	protected final DataManager dataManager;

	/**
	 * Null until buildManager is first called.
	 */
	private M manager;

	/**
	 * Constructor.
	 *
	 * @param dataManager The {@link DataManager} to which the database API is associated.
	 */
	protected ASqlDatabaseApi(final DataManager dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * @return the key of this database API
	 */
	public abstract String getKey();

	/**
	 * Connects to the external database.
	 *
	 * @param url the JDBC url of the database
	 * @param password the password of the connection
	 * @param options the connection options
	 */
	public abstract void connectToDatabase(String url, String password, Map<String, String> options);

	/**
	 * @return whether the queries are cached, null when the database handles the caching
	 */
	public abstract Boolean getCache();

	/**
	 * @param value whether to cache the queries
	 */
	public abstract void setCache(boolean value);

	/**
	 * Builds the manager of a new connection, stopping the one it replaces.
	 *
	 * @param managerSupplier the supplier of the new manager
	 */
	protected void buildManager(final Supplier<M> managerSupplier) {
		// The old manager is stopped before the supplier runs. If the supplier throws, the field
		// keeps the stopped manager.
		if (this.manager != null) {
			this.manager.stop();
		}
		this.manager = managerSupplier.get();
	}

	/**
	 * @return the manager of the connected database, null before the connection
	 */
	public M getManager() {
		return this.manager;
	}

}

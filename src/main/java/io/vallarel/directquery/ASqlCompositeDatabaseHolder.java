package io.vallarel.directquery;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;

/**
 * Holds the external database of a connection: creates it when the Vallarel platform asks for it, and releases it
 * when stopped.
 */
public abstract class ASqlCompositeDatabaseHolder {

	private ISqlDatabase database;

	/**
	 * Constructor.
	 */
	protected ASqlCompositeDatabaseHolder() {
		// nothing to initialize
	}

	/**
	 * Creates the external database, with an empty schema.
	 *
	 * @param creationContext the context of the creation
	 * @return the external database
	 */
	protected abstract ISqlDatabase createEmptyExternalDatabase(CreationContext creationContext);

	/**
	 * Creates the external database, and registers it as the observer of its dictionary domain.
	 *
	 * @param creationContext the context of the creation
	 * @return the external database
	 */
	public synchronized ISqlDatabase createDatabase(final CreationContext creationContext) {
		// Each call overwrites the field, so stop() closes only the database of the latest call.
		this.database = createEmptyExternalDatabase(creationContext);
		// The new database is registered as the observer of its own dictionary provider.
		this.database.getDictionaryProvider().registerObserver(this.database);
		return this.database;
	}

	/**
	 * Stops this holder, closing its external database.
	 */
	public synchronized void stop() {
		if (this.database != null) {
			this.database.close();
			// Cleared so that a second stop() does nothing.
			this.database = null;
		}
	}

}

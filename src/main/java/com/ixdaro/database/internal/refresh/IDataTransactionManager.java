package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * Opens the data transactions of a database, one at a time.
 *
 * @param <V> the type of the versions
 */
public interface IDataTransactionManager<V extends IInternalDatabaseVersion> {

	/**
	 * Opens a transaction, waiting for the transaction already open to end.
	 *
	 * @param branch the branch the transaction builds a new version of
	 * @return the transaction
	 */
	IOpenedTransaction<V> startTransactionOnBranch(String branch);

	/**
	 * Publishes the version of the open transaction and ends it.
	 */
	void commitTransaction();

	/**
	 * Ends the open transaction without publishing its version.
	 */
	void rollbackTransaction();
}

package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * A data transaction: it builds a new version of a branch of the database, refreshes the streamed views on
 * it, then publishes it on commit.
 *
 * @param <V> the type of the versions
 */
public interface IOpenedTransaction<V extends IInternalDatabaseVersion> {

	/**
	 * @return the version built by this transaction
	 */
	UnpublishedVersion<V> getNewVersion();

	/**
	 * @return the branch of this transaction
	 */
	String getBranch();

	/**
	 * Refreshes the streamed views by querying them again on the new version.
	 */
	void pullNewVersionWithSnapshotRefresh();

	/**
	 * Refreshes the streamed views from the description of the changes of the tables.
	 *
	 * @param changeDescription the changes of the tables since the current version
	 * @param allowFullRefresh  false to refuse a refresh that clears a view and queries it again
	 */
	void pullNewVersion(ChangeDescriptionInternal changeDescription, boolean allowFullRefresh);

	/**
	 * Waits for the refresh of the views, then publishes the new version.
	 */
	void commit();

	/**
	 * Drops the new version.
	 */
	void rollback();
}

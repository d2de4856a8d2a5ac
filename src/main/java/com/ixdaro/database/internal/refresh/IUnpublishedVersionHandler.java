package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * Creates the versions of data transactions and publishes them.
 *
 * @param <V> the type of the versions
 */
public interface IUnpublishedVersionHandler<V extends IInternalDatabaseVersion> {

	/**
	 * @param branch the branch of the new version
	 * @return a new version of the branch, with the schema of its head, not published yet
	 */
	UnpublishedVersion<V> createNewUnpublishedVersion(String branch);

	/**
	 * Makes the version the head of its branch.
	 *
	 * @param version the version to publish
	 */
	void publishNewVersion(UnpublishedVersion<V> version);
}

package com.selsaren.multiversion;

/**
 * The changes made on a multi-version structure during a transaction.
 */
public interface ITransaction {

	/**
	 * @return true if the transaction changed nothing
	 */
	boolean isEmpty();

	/**
	 * Prepares the commit of the changes at the given epoch.
	 *
	 * @param epoch the epoch of the new version
	 */
	void prepareCommit(IEpoch epoch);

	/**
	 * Commits the changes at the given epoch.
	 *
	 * @param epoch the epoch of the new version
	 */
	void commit(IEpoch epoch);

	/**
	 * Drops the changes.
	 */
	void rollback();

}

package com.selsaren.multiversion;

/**
 * The base data a transaction writes into when it is committed.
 */
public interface ITransactionalBase {

	/**
	 * Records the oldest version still reading this base.
	 *
	 * @param version the oldest version
	 */
	void setOldestVersion(IVersion version);

}

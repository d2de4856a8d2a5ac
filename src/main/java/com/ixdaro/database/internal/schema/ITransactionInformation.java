package com.ixdaro.database.internal.schema;

/**
 * Information relative to an in-progress transaction.
 *
 */
public interface ITransactionInformation {

	/**
	 * Gets the transaction's unique id.
	 *
	 * @return the transaction's id.
	 */
	long getId();

	/**
	 * Gets the time at which the transaction was created.
	 *
	 * @return the transaction's creation time in {@link TimeUnit#MILLISECONDS milliseconds}.
	 */
	long getCreationTime();

	/**
	 * Gets the branch on which the transaction was created.
	 *
	 * @return the transaction's branch
	 * @see IEpoch#MASTER_BRANCH_NAME
	 */
	String getBranch();

	/**
	 * Whether the transaction was determined to be a shadow transaction for the concerned parent epoch.
	 *
	 * @return {@code true} if the transaction was a shadow transaction, {@code false} otherwise.
	 */
	boolean isShadow();

}

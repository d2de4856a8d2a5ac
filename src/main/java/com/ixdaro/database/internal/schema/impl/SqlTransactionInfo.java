package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.internal.schema.ITransactionInformation;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Value;

/**
 * Information about a transaction streaming the data of a database to its view listeners.
 */
@Value
public class SqlTransactionInfo implements ITransactionInformation {

	/** Source of the transaction ids. */
	private static final AtomicLong NEXT_ID = new AtomicLong();

	/** The id of the transaction. */
	long id;

	/** The creation time of the transaction, in milliseconds since the epoch. */
	long creationTime;

	/** The branch of the transaction. */
	String branch;

	/** A database transaction is never a shadow one. */
	boolean shadow;

	/**
	 * @param branch the branch of the transaction
	 * @return the information of a new transaction on this branch
	 */
	public static SqlTransactionInfo createNewTransactionInfo(final String branch) {
		// Ids come from a counter shared by every transaction in this JVM, starting at 1 and
		// rising. The time is wall clock, and shadow is always false.
		return new SqlTransactionInfo(NEXT_ID.incrementAndGet(), System.currentTimeMillis(), branch, false);
	}
}

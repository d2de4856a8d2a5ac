package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the {@link IDataTransactionManager}s, holding the open transaction.
 *
 * @param <V> the type of the versions
 */
public abstract class ADataTransactionManager<V extends IInternalDatabaseVersion> implements IDataTransactionManager<V> {

	/** The open transaction, or null. */
	protected final AtomicReference<IOpenedTransaction<V>> currentTransaction = new AtomicReference<>();

	/**
	 * @param transaction the transaction just opened
	 */
	protected void setCurrentTransaction(final IOpenedTransaction<V> transaction) {
		// This is a plain set: a transaction already held is replaced without a check, and readers
		// see the new one at once.
		this.currentTransaction.set(transaction);
	}
}

package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the {@link IOpenedTransaction}s: a transaction is open until it is committed or rolled back.
 *
 * @param <V> the type of the versions
 */
public abstract class AOpenedTransaction<V extends IInternalDatabaseVersion> implements IOpenedTransaction<V> {

	/** The manager that opened this transaction. */
	protected final IDataTransactionManager<?> transactionManager;

	/** Whether this transaction was committed or rolled back. */
	private final AtomicBoolean completed = new AtomicBoolean();

	/**
	 * Constructor.
	 *
	 * @param transactionManager the manager that opened this transaction
	 */
	protected AOpenedTransaction(final IDataTransactionManager<?> transactionManager) {
		this.transactionManager = transactionManager;
	}

	@Override
	public String getBranch() {
		// The branch is derived from the epoch of the new version rather than stored, so it always
		// matches the version being built.
		return this.getNewVersion().getEpoch().getBranch();
	}

	/**
	 * @throws IxdaRoRuntimeException if this transaction was committed or rolled back
	 */
	protected void ensureTransactionOpen() {
		// The flag is only ever set, never cleared, so once complete a transaction stays complete
		// and every later call here throws.
		if (this.completed.get()) {
			throw new IxdaRoRuntimeException("The transaction is already complete: " + this);
		}
	}

	/**
	 * Marks this transaction as committed or rolled back.
	 */
	protected void toCompleteState() {
		// After this, ensureTransactionOpen throws for this transaction.
		this.completed.set(true);
	}

	@Override
	public String toString() {
		// Shows only the completion state, so printing a transaction does not touch its new
		// version.
		return this.getClass().getSimpleName() + "(completed=" + this.completed.get() + ")";
	}
}

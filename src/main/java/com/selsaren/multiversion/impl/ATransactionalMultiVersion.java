package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalBase;

/**
 * A structure with one version per epoch, changed through one transaction at a time. The transaction writes into the
 * base; on commit, the new version reads the base and the previous version keeps what it saw through its transition to
 * the new one.
 *
 * @param <BaseT> the type of the base
 * @param <TransactionT> the type of the transactions
 * @param <VersionT> the type of the versions
 */
public abstract class ATransactionalMultiVersion<BaseT extends ITransactionalBase, TransactionT extends ITransaction, VersionT extends ATransactionalVersion<VersionT, BaseT, TransactionT>> {

	/** The base holding the data of the most recent version. */
	protected volatile BaseT base;

	/** The pending transaction, null if there is none. */
	protected TransactionT transaction;

	/** The most recent version. */
	protected volatile VersionT latest;

	/**
	 * Creates the structure with a first version at the given epoch.
	 *
	 * @param base the base holding the data
	 * @param initialEpoch the epoch of the first version
	 */
	protected ATransactionalMultiVersion(final BaseT base, final IEpoch initialEpoch) {
		this.base = base;
		// The first version has no transaction and starts as the oldest version reading the base.
		final VersionT version = createVersion(initialEpoch, null);
		version.markAsOldestVersion();
		this.latest = version;
	}

	/**
	 * @param base the base holding the data
	 * @param latest the most recent version
	 * @param transaction the pending transaction, null if there is none
	 */
	protected ATransactionalMultiVersion(final BaseT base, final VersionT latest, final TransactionT transaction) {
		this.base = base;
		this.latest = latest;
		this.transaction = transaction;
	}

	/**
	 * @return a new transaction on the base
	 */
	protected abstract TransactionT createNewTransaction();

	/**
	 * @param epoch the epoch of the version
	 * @param transaction the transaction committed at that epoch, null for the first version
	 * @return the version reading the base at that epoch
	 */
	protected abstract VersionT createVersion(IEpoch epoch, TransactionT transaction);

	/**
	 * Called once the pending transaction prepared its commit.
	 *
	 * @param transaction the transaction
	 * @param epoch the epoch of the commit
	 */
	protected void afterTransactionPrepareCommit(final TransactionT transaction, final IEpoch epoch) {
		// Nothing by default
	}

	/**
	 * @return the pending transaction, created if there is none
	 */
	public synchronized TransactionT getOrCreateTransaction() {
		// Synchronized so that there is at most one pending transaction.
		if (this.transaction == null) {
			this.transaction = createNewTransaction();
		}
		return this.transaction;
	}

	/**
	 * Prepares the commit of the pending transaction.
	 *
	 * @param epoch the epoch of the new version
	 */
	public synchronized void prepareCommit(final IEpoch epoch) {
		final TransactionT transaction = this.transaction;
		// Without a pending transaction there is nothing to prepare, and the callback is not run.
		if (transaction != null) {
			transaction.prepareCommit(epoch);
			afterTransactionPrepareCommit(transaction, epoch);
		}
	}

	/**
	 * Commits the pending transaction: its changes become the version at the given epoch. The previous version gets its
	 * transition to the new one before the base changes, so that its readers keep seeing their values.
	 *
	 * @param epoch the epoch of the new version
	 */
	public synchronized void commit(final IEpoch epoch) {
		// An empty transaction is created if none is pending, so a commit always yields a new
		// version.
		final TransactionT transaction = getOrCreateTransaction();
		final VersionT version = createVersion(epoch, transaction);
		final VersionT previous = this.latest;
		// A previous version on another base gets no transition.
		if (previous != null && previous.getBase() == version.getBase()) {
			// This must come before the transaction writes into the base; otherwise readers of the
			// previous version could see the committed values.
			previous.setTransition(previous.createTransition(version, transaction));
		}
		transaction.commit(epoch);
		// The new version is published only after the base holds its data.
		this.latest = version;
		// Cleared so that the next getOrCreateTransaction starts a new transaction.
		this.transaction = null;
	}

	/**
	 * Drops the pending transaction.
	 */
	public synchronized void rollback() {
		if (this.transaction != null) {
			this.transaction.rollback();
			this.transaction = null;
		}
	}

	/**
	 * @return the most recent version, null once dropped
	 */
	public VersionT getMostRecentVersion() {
		return this.latest;
	}

	/**
	 * @param latest the new most recent version
	 */
	protected void setLatest(final VersionT latest) {
		this.latest = latest;
	}

}

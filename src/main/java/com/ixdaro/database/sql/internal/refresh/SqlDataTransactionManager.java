package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.refresh.ADataTransactionManager;
import com.ixdaro.database.internal.refresh.IOpenedTransaction;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.sql.internal.schema.impl.DatabaseVersionPuller;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.concurrent.locks.Lock;

/**
 * A manager opening Data Transactions.
 *
 * @param <V> The type of the database version
 */
public class SqlDataTransactionManager<V extends ASqlDataVersion> extends ADataTransactionManager<V> {

	private final ISqlVersionAccessor<V> versionAccessor;
	private final DatabaseVersionPuller versionPuller;
	private final Lock mutationSync;

	public SqlDataTransactionManager(
			ISqlVersionAccessor<V> versionAccessor,
			DatabaseVersionPuller versionPuller,
			Lock mutationSync) {
		this.versionAccessor = versionAccessor;
		this.versionPuller = versionPuller;
		this.mutationSync = mutationSync;
	}

	@Override
	public SqlOpenedTransaction<V> startTransactionOnBranch(String branch) {
		// The lock stays held after a successful return and is released only by commit or
		// rollback, so one transaction at a time spans these calls.
		this.mutationSync.lock();
		try {
			final UnpublishedVersion<V> unpublishedVersion =
					versionAccessor.createNewUnpublishedVersion(branch);
			final SqlOpenedTransaction<V> transaction =
					new SqlOpenedTransaction<>(
						this, unpublishedVersion, versionAccessor, versionPuller
					);
			setCurrentTransaction(transaction);
			return transaction;
		} catch (Exception e) {
			this.mutationSync.unlock();
			throw new IxdaRoRuntimeException("Exception initiating a data transaction", e);
		}
	}

	@Override
	public void commitTransaction() {
		// check whether there is a transaction, otherwise exception
		final IOpenedTransaction<V> transaction = this.currentTransaction.get();
		// Throws without unlocking, because without a transaction this thread may not hold the
		// lock.
		if (transaction == null) {
			throw new IxdaRoRuntimeException("No open transaction to work on");
		}

		// 1st phase, version was already created when pulling from underlying datastore
		this.versionAccessor.publishNewVersion(transaction.getNewVersion());

		// Reset ongoing transaction context mark and unlock after first phase
		this.currentTransaction.set(null);
		// should happen last
		this.mutationSync.unlock();
	}

	@Override
	public void rollbackTransaction() {
		// Rollback publishes nothing; the unpublished version is simply dropped before the lock is
		// released.
		if (this.currentTransaction.get() == null) {
			// check whether there is a transaction, otherwise exception
			throw new IxdaRoRuntimeException("No open transaction to work on");
		}
		// Reset ongoing transaction context mark and unlock after first phase
		this.currentTransaction.set(null);
		// should happen last
		this.mutationSync.unlock();
	}

}

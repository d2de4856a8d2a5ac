package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.commons.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.sql.internal.schema.ISqlSchemaUpdater;
import com.ixdaro.database.sql.internal.schema.ISqlStructuralSchemaTransactionManager;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.multiversion.IEpoch;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

/** Transaction Manager implementation for schema transactions. */
public class SqlSchemaTransactionManager
		implements ISqlStructuralSchemaTransactionManager<ISqlSchemaUpdater> {

  /** Access to the database version. */
  private final ISqlVersionAccessor<?> versionAccessor;

  /** Access to domain dictionary version. */
  private final IDomainDictionaryProvider dictionaryProvider;

  /** Lock to handle mutations. */
  private final Lock mutationSync;

  /** The transaction that has been started and is not committed yet. */
  protected final AtomicReference<IStructuralSchemaTransaction<?>> currentTransaction =
      new AtomicReference<>();

  /**
   * Constructor for SqlSchemaTransactionManager.
   *
   * @param versionAccessor Access to the database version.
   * @param dictionaryProvider Access to domain dictionary version.
   * @param mutationSync Lock to handle mutations.
   */
  public SqlSchemaTransactionManager(
      final ISqlVersionAccessor<?> versionAccessor,
	  final IDomainDictionaryProvider dictionaryProvider,
      final Lock mutationSync) {
    super();
    this.versionAccessor = versionAccessor;
    this.dictionaryProvider = dictionaryProvider;
    this.mutationSync = mutationSync;
  }

  @Override
  public SqlSchemaTransaction startStructureUpdate(
	  final boolean isOwnerOnDictionaryTransaction) {
	// The lock is taken here and stays held after this method returns; it is released only by
	// performSchemaUpdate on commit or by rollback.
	this.mutationSync.lock();
	try {
	  // The transaction always starts from the schema of the master branch head, whatever branch
	  // it later writes to.
	  final SqlDataSchema schema = this.versionAccessor
		  .getHead(IEpoch.MASTER_BRANCH_NAME)
		  .getEntityResolver()
		  .getSchema();
	  final SqlSchemaTransaction transaction = new SqlSchemaTransaction(
		  this.versionAccessor,
		  this::performSchemaUpdate,
		  this::rollback,
		  schema,
		  this.startDictionaryTransaction(),
		  isOwnerOnDictionaryTransaction
	  );
	  // This fails if another transaction is registered; the catch below then releases the lock
	  // taken above, so a failed start never leaves it held.
	  this.setCurrentTransaction(transaction);
	  return transaction;
	} catch (final Exception e) {
	  this.mutationSync.unlock();
	  throw new IxdaRoRuntimeException("Exception initiating a schema transaction", e);
	}
  }

  private DomainDictionaryTransaction startDictionaryTransaction() {
	return new DomainDictionaryTransaction(
		this.dictionaryProvider.getOrCreateTransaction(),
		this.dictionaryProvider.getDomainKey()
	);
  }

  /**
   * Runs the update, then clears the current transaction and releases the mutation lock.
   *
   * @param action The action to perform
   */
  protected void performSchemaUpdate(final Runnable action) {
    try {
      action.run();
    } finally {
      // The finally block clears the transaction and unlocks even if the commit action throws, so
      // a failed commit never blocks later transactions.
      this.currentTransaction.set(null);
      this.mutationSync.unlock();
    }
  }

  /**
   * Clears the transaction that was started but not committed.
   *
   * @param currentTransaction The transaction to rollback.
   */
  protected void rollback(final IStructuralSchemaTransaction<?> currentTransaction) {
    // compareAndSet clears the slot only if it still holds this transaction, so a late rollback
    // cannot clear a newer one.
    this.currentTransaction.compareAndSet(currentTransaction, null);
    this.mutationSync.unlock();
  }

  private void setCurrentTransaction(final IStructuralSchemaTransaction<?> transaction) {
    // Only one uncommitted transaction may be registered at a time; a second start is refused.
    if (!this.currentTransaction.compareAndSet(null, transaction)) {
      throw new IxdaRoRuntimeException("Transaction already in progress");
    }
  }
}

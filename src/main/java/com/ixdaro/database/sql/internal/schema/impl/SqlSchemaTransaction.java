package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.commons.internal.schema.AStructuralSchemaTransaction;
import com.ixdaro.database.commons.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.database.sql.internal.schema.ISqlSchemaUpdater;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Implementation of an underlying transaction.
 */
public class SqlSchemaTransaction extends AStructuralSchemaTransaction<ISqlSchemaUpdater> {

	/** The schema before the start of the transaction. */
	private final SqlDataSchema previousSchema;
	
	/** Updater that is being used to transform the schema. */
	private final SqlSchemaUpdater schemaUpdater;

	/** Access to the database version. */
	private final ISqlVersionAccessor<?> versionAccessor;

	/** The consumer to call when the transaction is rolled back. */
	private final Consumer<IStructuralSchemaTransaction<?>> onRollBack;

	/** The transaction of dictionaries manipulation. */
	private final DomainDictionaryTransaction dictionaryTransaction;

	/**
	 * Whether the underlying {@link com.ixdaro.database.internal.schema.ISchemaTransaction
	 * schema transaction} is the owner of the dictionary transaction.
	 */
	private final boolean isMasterOnDictionaryTransaction;

	/**
	 * Constructor for SqlSchemaTransaction.
	 * @param versionAccessor Access to the database version.
	 * @param commitExecutor The function executing the commit.
	 * @param onRollBack The consumer to call when the transaction is rolled back.
	 * @param initialSchema The initial schema to use.
	 * @param dictionaryTransaction The transaction of dictionaries manipulation.
	 * @param isMasterOnDictionaryTransaction Whether the underlying
	 *          {@link com.ixdaro.database.internal.schema.ISchemaTransaction schema transaction}
	 *          is the owner of the dictionary transaction.
	 */
	protected SqlSchemaTransaction(
			final ISqlVersionAccessor<?> versionAccessor,
			final Consumer<Runnable> commitExecutor,
			final Consumer<IStructuralSchemaTransaction<?>> onRollBack,
			final SqlDataSchema initialSchema,
			final DomainDictionaryTransaction dictionaryTransaction,
			final boolean isMasterOnDictionaryTransaction) {
		super(commitExecutor);
		this.previousSchema = initialSchema;
		this.schemaUpdater = new SqlSchemaUpdater(initialSchema, dictionaryTransaction);
		this.versionAccessor = versionAccessor;
		this.onRollBack = onRollBack;
		this.dictionaryTransaction = dictionaryTransaction;
		this.isMasterOnDictionaryTransaction = isMasterOnDictionaryTransaction;
	}

	@Override
	public SqlDataSchema getPreviousSchema() {
		return this.previousSchema;
	}

	@Override
	public IDatabaseSchema getNextSchema() {
		return this.schemaUpdater.getCurrentSchema();
	}

	@Override
	public IStructuralSchemaTransaction<ISqlSchemaUpdater> updateSchema(
			final Consumer<? super ISqlSchemaUpdater> topologyChange) {
		topologyChange.accept(this.schemaUpdater);
		return this;
	}

	@Override
	protected StructuralTransactionResult doCommit() {
		// Heads are snapshotted before any change so the result can report the versions that
		// existed before this commit, alongside the new heads taken afterwards.
		final Map<String, IInternalDatabaseVersion> oldHeads = this.versionAccessor.snapshotHeads();
		final IEpochMapper epochMapper = createEpochMapper(oldHeads.values(), versionAccessor::createNewEpoch);

		// Only the owner of the dictionary transaction commits it; a non-owner leaves the commit
		// to whichever transaction opened it, so it is never committed twice.
		if (this.isMasterOnDictionaryTransaction) {
			this.dictionaryTransaction.commit();
		}

		// The updater is frozen only after the dictionaries are committed, so the new schema never
		// refers to dictionary changes that were not yet applied.
		final SqlDataSchema newSchema = this.schemaUpdater.freeze();
		// The new schema is installed with the epoch mapper built from the old heads, which ties
		// each old head to the new epoch it moves to.
		this.versionAccessor.updateSchema(newSchema, epochMapper);
		final Map<String, IInternalDatabaseVersion> newHeads = this.versionAccessor.snapshotHeads();
		return new StructuralTransactionResult(oldHeads, newHeads, epochMapper);
	}

	@Override
	protected void doRollBack() {
		// Rollback follows the same ownership rule as commit: a non-owner leaves the shared
		// dictionary transaction alone.
		if (isMasterOnDictionaryTransaction) {
			this.dictionaryTransaction.rollback();
		}

		// The callback runs last so the manager releases its lock and clears its current
		// transaction only after the dictionary work is undone.
		this.onRollBack.accept(this);
	}

}

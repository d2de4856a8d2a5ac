package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.commons.internal.ConnectorExecutorProvider;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.refresh.AOpenedTransaction;
import com.ixdaro.database.internal.refresh.ChangeDescriptionInternal;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IIncrementalRefreshOperation;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshPlan;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshStreamPlan;
import com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRemoveWhereOperation;
import com.ixdaro.database.sql.internal.schema.impl.DatabaseVersionPuller;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.condition.impl.BaseConditions;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * A Transaction object associated with a branch, part of the refresh API.
 */
public class SqlOpenedTransaction<V extends ASqlDataVersion> extends
		AOpenedTransaction<V> {

	private static final Logger LOGGER = Logger.getLogger(SqlOpenedTransaction.class.getName());
	/**
	 * Each transaction may pull a new version at most once; both pull methods share this message.
	 */
	private static final String NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION = "Calling pull new version multiple times is not allowed in the same transaction";
	private final UnpublishedVersion<V> newVersion;
	private final IVersionAccessor versionAccessor;
	private final DatabaseVersionPuller versionPuller;

	/**
	 * Handle used to finalize the current transaction. It is set once a new version is pulled, and a
	 * second pull in the same transaction throws an exception.
	 */
	private final AtomicReference<Supplier<ICompletionSync>> completionProvider =
			new AtomicReference<>(null);

	public SqlOpenedTransaction(final IDataTransactionManager<?> transactionManager,
			final UnpublishedVersion<V> newVersion,
			final IVersionAccessor versionAccessor,
			final DatabaseVersionPuller versionPuller) {
		super(transactionManager);
		this.newVersion = newVersion;
		this.versionAccessor = versionAccessor;
		this.versionPuller = versionPuller;
	}

	/**
	 * The pull itself is lazy: the supplier only runs the refresh here, and commit blocks until it
	 * completes before the version is published.
	 */
	@Override
	public void commit() {
		ensureTransactionOpen();
		if (completionProvider.get() != null) {
			// Calling get on the supplier is what starts the refresh task; a transaction with no
			// pull commits without running any refresh.
			completionProvider.get().get().awaitCompletion();
		}
		this.transactionManager.commitTransaction();
		toCompleteState();
	}

	@Override
	public void rollback() {
		ensureTransactionOpen();
		this.transactionManager.rollbackTransaction();
		toCompleteState();
	}

	@Override
	public void pullNewVersionWithSnapshotRefresh() {
		ensureTransactionOpen();

		// This early check avoids building a handle, and the compareAndSet below still catches a
		// concurrent second pull.
		if (completionProvider.get() != null) {
			throw new IxdaRoRuntimeException(
					NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION
			);
		}

		// The head is read now, not at commit, so the refresh runs from the version current when
		// the pull was requested.
		final IInternalDatabaseVersion currentVersion = versionAccessor.getHead(getBranch());

		final Supplier<ICompletionSync> newCompletionHandle =
				() -> DatabaseQueryUtil.runQueryInThreadAndBlock(
						parent -> this.versionPuller.computeSnapshotRefreshWithResetTask(
								parent,
								currentVersion,
								getNewVersion()
						),
						ConnectorExecutorProvider.INSTANCE::submitTask
				);

		// Register the completion handle, only once per transaction
		if (!completionProvider.compareAndSet(
				null,
				newCompletionHandle)) {
			throw new IxdaRoRuntimeException(
					NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION
			);
		}
	}

	@Override
	public void pullNewVersion(final ChangeDescriptionInternal changeDescription,
			final boolean allowFullRefresh) {
		ensureTransactionOpen();

		if (completionProvider.get() != null) {
			throw new IxdaRoRuntimeException(
					NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION
			);
		}

		// The plan is computed eagerly from the head's entity resolver, so plan errors surface at
		// pull time rather than at commit.
		final IInternalDatabaseVersion currentVersion = versionAccessor.getHead(getBranch());

		// Create the refresh plan and make sure it's valid
		final IncrementalRefreshPlan refreshPlan = this.versionPuller.computeIncrementalRefreshPlan(
				currentVersion.getEntityResolver(),
				changeDescription
		);
		LOGGER.fine(refreshPlan::toPrettyString);

		// When full refresh is not allowed, a plan with a remove-all step is rejected before
		// anything runs, leaving the transaction open.
		if (!allowFullRefresh) {
			checkFullRefresh(refreshPlan);
		}

		final Supplier<ICompletionSync> newCompletionHandle =
				() -> DatabaseQueryUtil.runQueryInThreadAndBlock(
						parent -> this.versionPuller.computeIncrementalRefreshTask(
								parent,
								currentVersion,
								getNewVersion(),
								refreshPlan
						),
						ConnectorExecutorProvider.INSTANCE::submitTask
				);

		// Register the completion handle, only once per transaction
		if (!completionProvider.compareAndSet(
				null,
				newCompletionHandle)) {
			throw new IxdaRoRuntimeException(
					NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION
			);
		}
	}

	/**
	 * Denies the given refresh plan if it performs a full refresh at least once.
	 *
	 * @param refreshPlan Refresh plan to check.
	 */
	private void checkFullRefresh(final IncrementalRefreshPlan refreshPlan) {
		// We avoid a potential full refresh
		if (this.checkFullRefresh(refreshPlan.getViewPlans())) {
			handleFullRefreshDeny(refreshPlan);
		}
	}

	/**
	 * Check if the given stream plans contain a full refresh operation, that is an
	 * {@link IncrementalRemoveWhereOperation remove all elements} operation.
	 *
	 * @param streamPlans List of plans to check.
	 * @return true if the query will perform a full refresh.
	 */
	private boolean checkFullRefresh(
			final List<IncrementalRefreshStreamPlan<? extends IQueryBasedStreamedView>> streamPlans) {
		// Returns false for an empty plan list, so a plan with no view plans is always accepted.
		return streamPlans
				.stream()
				.map(IncrementalRefreshStreamPlan::getOperations)
				.flatMap(Collection::stream)
				// If we found a full refresh directive
				.anyMatch(SqlOpenedTransaction::isRemoveAll);
	}

	/**
	 * Ends the run in an exceptional state because the plan requires a full refresh.
	 *
	 * @param refreshPlan Refresh plan that requires the full refresh.
	 */
	private void handleFullRefreshDeny(final IncrementalRefreshPlan refreshPlan) {
		throw new IxdaRoRuntimeException("Incremental plan denied because of full refresh : plan = " + refreshPlan);
	}

	/**
	 * @return true if the {@link IIncrementalRefreshOperation} is an {@link IncrementalRemoveWhereOperation delete
	 * all elements}.
	 */
	private static boolean isRemoveAll(IIncrementalRefreshOperation operation) {
		// Only a remove-where with an always-true condition counts as a full refresh; a filtered
		// remove stays incremental.
		if (operation instanceof IncrementalRemoveWhereOperation) {
			return BaseConditions.isTrueCondition(((IncrementalRemoveWhereOperation) operation).getCondition());
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "SqlOpenedTransaction(super=" + super.toString() + ", newVersion=" + getNewVersion() + ")";
	}

	@Override
	public UnpublishedVersion<V> getNewVersion() {
		return newVersion;
	}
}

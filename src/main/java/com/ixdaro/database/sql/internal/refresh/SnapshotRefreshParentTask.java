package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

/**
 * Parent task that completes once all the views snapshots are sent.
 */
public class SnapshotRefreshParentTask extends CancellableCountedCompleterWithChildren<Void> {

	private final transient IInternalDatabaseVersion oldVersion;
	private final transient IInternalDatabaseVersion newVersion;
	private final transient SnapshotRefreshCompleterFactory taskFactory;
	private transient CompositeStreamingTransaction transaction;

	/**
	 * Initializes a new {@link SnapshotRefreshParentTask}.
	 *
	 * @param parent CountedCompleter parent.
	 * @param oldVersion Pre-refresh version.
	 * @param newVersion Post-refresh version.
	 * @param taskFactory Factory that creates the refresh tasks.
	 */
	public SnapshotRefreshParentTask(
			CountedCompleter<?> parent,
			IInternalDatabaseVersion oldVersion,
			IInternalDatabaseVersion newVersion,
			SnapshotRefreshCompleterFactory taskFactory) {
		super(parent);
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
		this.taskFactory = taskFactory;
	}

	@Override
	protected void computeSafely() throws Throwable {
		// Tasks are created with this task as their parent, so their completion counts toward this
		// one.
		final List<ASnapshotRefreshTask<?>> tasks = this.taskFactory.create(this);

		// Resolve the transaction
		transaction = resolvedTransaction(tasks);

		// Open the streaming update to all listeners
		transaction.transactionStarted(oldVersion.getEpoch());

		// Reset all status after opening subscriptions
		transaction.transactionReset();

		// Register all sub completers to wait for
		tasks.forEach(this::addChild);

		// Then fork each registered completer
		QfsConcurrency.smartForkAll(this.getChildren());
	}

	/**
	 * Returns a composite streaming transaction to wrap action relative to the given tasks.
	 *
	 * @param tasks List of refresh tasks.
	 * @return a new transaction object.
	 */
	private CompositeStreamingTransaction resolvedTransaction(List<ASnapshotRefreshTask<?>> tasks) {
		// Listeners are deduplicated, so a listener shared by several tasks is started, reset and
		// committed only once.
		final Set<IAsyncCompositeViewListener> listeners = tasks.stream()
				.map(ASnapshotRefreshTask::getAssociatedListener)
				.collect(Collectors.toUnmodifiableSet());
		return new CompositeStreamingTransaction(listeners);
	}

	/**
	 * Runs only after every child has finished, so commit is sent once all snapshot data has been
	 * forwarded.
	 */
	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// Close the streaming update to all listeners
		this.transaction.transactionCommitted(this.newVersion.getEpoch());
		super.onRegularCompletion(caller);
	}

	/**
	 * The transaction may still be null if the failure came before it was resolved, for example
	 * when the factory throws.
	 */
	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		if (this.transaction != null) {
			this.transaction.transactionRolledBack();
		}
		return super.onExceptionalCompletion(ex, caller);
	}

}

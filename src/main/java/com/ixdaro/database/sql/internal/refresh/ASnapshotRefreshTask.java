/*
 * Abstract base for cancellable counted-completer tasks that each send the initial snapshot of one
 * streamed view to its listener. A task holds the query runner and the view info it was built
 * with. computeSafely hands all work to the subclass's executeRefreshTask, and the parent passed
 * at construction links the task into the parent's completion tree.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.concurrent.CountedCompleter;

/**
 * @param <V> View type to refresh
 */
public abstract class ASnapshotRefreshTask<V extends IQueryBasedStreamedView>
		extends CancellableCountedCompleterWithChildren<Void> {

	protected transient final IInternalQueryRunner queryRunner;
	protected transient final StreamedViewInfo<V> viewToUpdate;

	protected ASnapshotRefreshTask(
			CountedCompleter<?> parent,
			IInternalQueryRunner queryRunner,
			StreamedViewInfo<V> viewToUpdate) {
		// Passing the parent lets this task's completion propagate to the parent completer.
		super(parent);
		this.queryRunner = queryRunner;
		this.viewToUpdate = viewToUpdate;
	}

	/**
	 * @return The {@link IAsyncCompositeViewListener} associated to this task.
	 */
	public IAsyncCompositeViewListener getAssociatedListener() {
		// The parent task collects these listeners into a set, so several tasks that share a
		// listener give it one transaction.
		return viewToUpdate.getListener();
	}

	@Override
	protected void computeSafely() throws Throwable {
		executeRefreshTask();
	}

	/**
	 * Both shown implementations pass this task to the result acceptor and to runAsync.
	 */
	protected abstract void executeRefreshTask();

	@Override
	public String toString() {
		return "ASnapshotRefreshTask(queryRunner=" + queryRunner + ", viewToUpdate=" + viewToUpdate + ")";
	}

}

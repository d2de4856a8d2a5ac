/*
 * Snapshot task for fact views. It runs the view's underlying list query with dictionarized values
 * and forwards the rows to the view's listener, tagged with the view's IDs. This task is passed
 * both to the acceptor and to runAsync, as in the aggregate variant.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingListResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Task that lists a base store and sends the resulting initial view to a set of listeners.
 */
public class SnapshotRefreshListViewTask extends ASnapshotRefreshTask<SqlFactStreamedView> {

	/**
	 * Built by SnapshotRefreshCompleterFactory for SqlFactStreamedView entries.
	 */
	protected SnapshotRefreshListViewTask(
			CountedCompleter<?> parent,
			IInternalQueryRunner queryRunner, StreamedViewInfo<SqlFactStreamedView> viewToUpdate) {
		super(parent, queryRunner, viewToUpdate);
	}

	@Override
	protected void executeRefreshTask() {
		// The query is taken from the view's underlying query, so the rows follow whatever that
		// query selects on the runner's version.
		final ListQuery query = viewToUpdate.getStreamedView().getUnderlyingQuery().getQuery();
		final IAsyncCompositeViewListener listener = viewToUpdate.getListener();
		final List<StreamingViewId> streamingViewIds = viewToUpdate.getViewIds();

		// Unlike the aggregate task, the list query requests dictionarized values before the
		// acceptor is attached.
		queryRunner.listQuery(query)
				.withDictionarizedValues()
				.withAcceptor(
						new ListenerForwardingListResultAcceptor(
								streamingViewIds,
								listener,
								4096,
								this
						)
				)
				.runAsync(this);
	}
}

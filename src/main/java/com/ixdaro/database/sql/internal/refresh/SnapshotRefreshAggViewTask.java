/*
 * Snapshot task for aggregate views. It runs the view's underlying aggregate query through the
 * task's query runner and forwards the results to the view's listener, tagged with the view's IDs.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingAggregateResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Task that aggregates a base store and sends the resulting initial view to a set of listeners.
 */
public class SnapshotRefreshAggViewTask extends ASnapshotRefreshTask<SqlAggStreamedView> {

	/**
	 * Instances are built by SnapshotRefreshCompleterFactory with the query runner of the
	 * factory's version.
	 */
	protected SnapshotRefreshAggViewTask(
			CountedCompleter<?> parent,
			IInternalQueryRunner queryRunner,
			StreamedViewInfo<SqlAggStreamedView> viewToUpdate) {
		super(parent, queryRunner, viewToUpdate);
	}

	@Override
	protected void executeRefreshTask() {
		final AggregateQuery query = viewToUpdate.getStreamedView().getUnderlyingQuery().getQuery();
		final IAsyncCompositeViewListener listener = viewToUpdate.getListener();
		// There is a single ID here when the view info comes from SnapshotRefreshCompleterFactory,
		// which wraps each view ID in a one-element list.
		final List<StreamingViewId> streamingViewIds = viewToUpdate.getViewIds();
		// This task is handed both to the acceptor and to runAsync, which ties the query run and
		// the forwarding of results to this completer.
		queryRunner.aggregateQuery(query)
				.withAcceptor(
						new ListenerForwardingAggregateResultAcceptor(streamingViewIds, listener, this)
				)
				.runAsync(this);
	}

}

package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Forwards the results of an aggregate query as aggregates added to streamed views.
 */
public class ListenerForwardingAggregateResultAcceptor implements IPartitionedAggregateResultAcceptor {

	/** The views the aggregates are added to. */
	private final List<StreamingViewId> viewIds;

	/** The listener of the views. */
	private final IAsyncCompositeViewListener listener;

	/** The task the forwarding belongs to. */
	private final CountedCompleter<?> completer;

	/**
	 * Constructor.
	 *
	 * @param viewIds   the views the aggregates are added to
	 * @param listener  the listener of the views
	 * @param completer the task the forwarding belongs to
	 */
	public ListenerForwardingAggregateResultAcceptor(
			final List<StreamingViewId> viewIds,
			final IAsyncCompositeViewListener listener,
			final CountedCompleter<?> completer) {
		this.viewIds = viewIds;
		this.listener = listener;
		this.completer = completer;
	}

	@Override
	public void onResult(final int partitionId, final IAggregateQueryResult result) {
		// A null result forwards nothing, so no view hears from that partition.
		if (result == null) {
			return;
		}
		// Every view receives the same result object. Each call is asynchronous and is tied to the
		// shared completer.
		for (final StreamingViewId viewId : this.viewIds) {
			this.listener.getAggregateListener(viewId).aggregatesAddedAsync(viewId, partitionId, result, this.completer);
		}
	}

	@Override
	public void complete() {
		// The query completes the task it runs in.
	}

	@Override
	public void completeExceptionally(final Throwable error) {
		// A query failure fails the whole shared task rather than being reported to each view.
		this.completer.completeExceptionally(error);
	}
}

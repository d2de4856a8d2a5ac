package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.ListenerForwardingAggregateResultAcceptor;
import com.ixdaro.database.internal.view.ListenerForwardingListResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.concurrent.impl.CompletableExecutionStage;

import java.util.List;
import java.util.Map;

/**
 * Publishes, once, the content of the registered views at a given version to a listener.
 */
public class OneTimeSqlViewFeeder {

	/** Version being published. */
	private final IInternalDatabaseVersion toVersion;

	/** Views that may be updated. */
	private final Map<IStreamedView, StreamingViewId> views;

	/** Listener to notify. */
	private final IAsyncCompositeViewListener listener;

	/**
	 * The completer used to fetch the data asynchronously.
	 */
	private final CompletableExecutionStage<Void> completer;

	/**
	 * Initializes the listener, based on the given data and returns a stage to notify upon
	 * completion of the initialization.
	 *
	 * @param toVersion   the version to use for the data being published
	 * @param views       the views for which the listener may be updated
	 * @param listener    the listener to feed with initial data
	 *
	 * @return a stage to wait for when running the initialization steps
	 */
	public static CompletableExecutionStage<Void> publishCurrentState(
			final IInternalDatabaseVersion toVersion,
			final Map<IStreamedView, StreamingViewId> views,
			final IAsyncCompositeViewListener listener
	) {
		// Each call builds a new feeder with its own completer, so every publication is tracked
		// separately.
		return new OneTimeSqlViewFeeder(toVersion, views, listener).build();
	}

	/**
	 * @return completer for the publication to the view of the initial data of this source
	 */
	private CompletableExecutionStage<Void> build() {
		// All queries are started before tryComplete is called, so the stage cannot complete
		// before every query has registered with it.
		publishInitialContentForViews();
		this.completer.tryComplete();

		return this.completer;
	}

	/**
	 * Publishes current data for all registered views to data listener.
	 *
	 */
	private void publishInitialContentForViews() {
		this.views.forEach(this::publishView);
	}

	/**
	 * Publishes the current data of the given view to the data listener.
	 *
	 * @param view view to update
	 * @param viewId id of the view to update
	 */
	private void publishView(final IStreamedView view, final StreamingViewId viewId) {
		if (view instanceof SqlFactStreamedView) {
			this.publishView((SqlFactStreamedView) view, viewId);
		} else if (view instanceof SqlAggStreamedView) {
			this.publishView((SqlAggStreamedView) view, viewId);
		} else {
			// Only the SQL fact and aggregate view types can be fed; any other view throws while
			// the remaining views may already have been started.
			throw new IllegalArgumentException("View for " + viewId + " is not supported: " + view);
		}
	}

	/**
	 * Streams results of the provided query to the engine listener.
	 *
	 * @param view to load full results from
	 * @param viewId id of the view to update
	 */
	private void publishView(final SqlFactStreamedView view, final StreamingViewId viewId) {
		this.toVersion.getQueryRunner()
				.listQuery(view.getUnderlyingQuery())
				.withoutParameters()
				.withDictionarizedValues()
				.withAcceptor(
						new ListenerForwardingListResultAcceptor(
								List.of(viewId),
								this.listener,
								4096,
								this.completer
						)
				)
				.runAsync(this.completer);
	}

	/**
	 * Streams results of the provided query to the engine listener.
	 *
	 * @param view to load full results from
	 * @param viewId id of the view to update
	 */
	private void publishView(final SqlAggStreamedView view, final StreamingViewId viewId) {
		this.toVersion.getQueryRunner()
				.aggregateQuery(view.getUnderlyingQuery())
				.withoutParameters()
				.withAcceptor(
						new ListenerForwardingAggregateResultAcceptor(
								List.of(viewId),
								this.listener,
								this.completer
						)
				)
				.runAsync(this.completer);
	}

	private OneTimeSqlViewFeeder(
			final IInternalDatabaseVersion toVersion,
			final Map<IStreamedView, StreamingViewId> views,
			final IAsyncCompositeViewListener listener
	) {
		// The completer is created before any query is started, and every query and acceptor is
		// tied to it.
		this.completer = CompletableExecutionStage.justComplete();
		this.toVersion = toVersion;
		this.views = views;
		this.listener = listener;
	}

}

/*
 * Tracks streamed views built over prepared list and aggregate queries, and attaches listeners to
 * them. createStreamedView wraps a query in SqlFactStreamedView or SqlAggStreamedView and
 * registers it in the usage tracker. The single-view registerListener overloads accept only
 * tracked views of the matching kind, give each a new StreamingViewId and wrap the listener, then
 * go through the composite overload. That overload validates nulls and the branch, optionally
 * streams the current master state, and records a StreamRegistration in a concurrent queue.
 * Closing the returned handle removes that record again.
 */
package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.commons.internal.view.SingleAggViewListener;
import com.ixdaro.database.commons.internal.view.SingleListViewListener;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.schema.impl.SqlTransactionInfo;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedAggregateQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedListQuery;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.IUsageTracker;
import com.ixdaro.util.impl.ConcurrentIdentityUsageTracker;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.Epoch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sql implementation of {@link IInternalDataStreamer}.
 *
 */
public class SqlDataStreamer implements IInternalDataStreamer {

	/** Number of lines that are pushed to a list that is streamed. */
	public static final int LIST_STREAM_CHUNK_SIZE = 4096;
	/** The {@link ISqlDatabase} on which this streamer is defined. */
	private final ISqlDatabase database;
	/**
	 * A {@link IUsageTracker} for the streamed views of the {@link ISqlDatabase}. This allows to
	 * deduplicate the views.
	 */
	private final IUsageTracker<IStreamedView> views;

	/**
	 * List of listener registrations.
	 */
	private final Queue<StreamRegistration> registrations;

	/**
	 * Returns a copy, so the caller iterates a snapshot: registrations added or closed afterwards
	 * do not show in it, and changing the list leaves the queue untouched.
	 */
	List<StreamRegistration> getRegistrations() {
		return new ArrayList<>(registrations);
	}

	@Override
	public boolean hasViews() {
		// True while at least one view created here has not been passed to deleteStreamedView.
		return !this.views.getTrackedItems().isEmpty();
	}

	@Override
	public IStreamedView createStreamedView(final IPreparedListQuery query) {
		// The cast means only SqlPreparedListQuery instances are accepted; any other
		// IPreparedListQuery fails with ClassCastException. Registering the view is what lets it
		// pass the isTracking check in registerListener.
		final SqlFactStreamedView view = new SqlFactStreamedView((SqlPreparedListQuery) query);
		this.views.register(view);
		return view;
	}

	@Override
	public IStreamedView createStreamedView(final IPreparedAggregateQuery query) {
		// Same as the list overload: the cast accepts only SqlPreparedAggregateQuery, and the
		// registration makes the view acceptable to registerListener.
		final SqlAggStreamedView view = new SqlAggStreamedView((SqlPreparedAggregateQuery) query);
		this.views.register(view);
		return view;
	}

	@Override
	public void deleteStreamedView(final IStreamedView view) {
		// Once deregistered, the view is rejected by the single-view registerListener overloads,
		// but registrations already made on it stay in the queue.
		this.views.deregister(view);
	}

	@Override
	public IStreamListenerRegistration registerListener(
			final IStreamedView view,
			final IListViewListener listener,
			final boolean sendInitialView,
			final String branch) {
		// Rejects views that were never created here or were already deleted, as well as aggregate
		// views. The message speaks of an aggregated view in every one of these cases.
		if (!this.views.isTracking(view) || !(view instanceof SqlFactStreamedView)) {
			throw new IllegalArgumentException("Cannot listen an aggregated view with a fact listener");
		}
		// A new id is created on every call, so registering the same view twice yields two
		// distinct stream ids and two separate registrations.
		final StreamingViewId streamId = StreamingViewId.create();
		return this.registerListener(
				Map.of(view, streamId),
				new SingleListViewListener(listener, streamId),
				sendInitialView,
				branch);
	}

	@Override
	public IStreamListenerRegistration registerListener(
            final IStreamedView view,
            final IAggregateViewListener listener,
            final boolean sendInitialView,
            final String branch) {
		// Mirror of the list overload: untracked views and fact views are rejected, with the same
		// message text.
		if (!this.views.isTracking(view) || !(view instanceof SqlAggStreamedView)) {
			throw new IllegalArgumentException("Cannot listen an aggregated view with a fact listener");
		}
		final StreamingViewId streamId = StreamingViewId.create();
		return this.registerListener(
				Map.of(view, streamId),
				new SingleAggViewListener(listener, streamId),
				sendInitialView,
				branch);
	}

	@Override
	public IStreamListenerRegistration registerListener(
			final Map<IStreamedView, StreamingViewId> listenedViews,
			final IAsyncCompositeViewListener listener,
			final boolean sendInitialView,
			final String branch) {
		// Validate the views and the branch before registering
		this.validateViewConfiguration(listenedViews);

		// A null branch passes and is later treated as master for the initial view. A non-null
		// name must be among the version accessor's current branches. This overload does not check
		// that the views are tracked.
		validateBranch(branch);

		return this.createRegistration(listenedViews, listener, sendInitialView, branch);
	}

	private void validateBranch(final String branch) {
		if (null != branch && !this.database.getVersionAccessor().getBranches().contains(branch)) {
			throw new UnknownBranchException("Cannot add a listener on a branch that does not exist " + branch);
		}
	}

	private CompletionStage<Void> prepareRefreshListenerTask(
			final IInternalDatabaseVersion newVersion,
			final Map<IStreamedView, StreamingViewId> views,
			final IAsyncCompositeViewListener listener) {
		// Pushes the full state of newVersion for the given views to the listener. On failure the
		// listener decides: a non-null exception from onSelfFailure fails the stage with an
		// IxdaRoRuntimeException wrapping it, while null swallows the error and the stage
		// completes normally.
		return OneTimeSqlViewFeeder.publishCurrentState(newVersion, views, listener)
				.toCompletableStage()
				.handle((nothing, error) -> {
					if (error != null) {
						final Exception rethrownError = listener.onSelfFailure(error);
						if (rethrownError != null) {
							throw new IxdaRoRuntimeException("Transaction error", rethrownError);
						}
					}
					return nothing;
				});
	}

	private void validateViewConfiguration(final Map<IStreamedView, StreamingViewId> listenedViews) {
		// Keys are checked before values. A map that rejects nulls, such as one from Map.of, never
		// reaches either throw.
		if (listenedViews.keySet().stream().anyMatch(Objects::isNull)) {
			throw new NullPointerException("Some views are null");
		}
		if (listenedViews.values().stream().anyMatch(Objects::isNull)) {
			throw new NullPointerException("Some streaming keys are null");
		}
	}

	private IStreamListenerRegistration createRegistration(
			final Map<IStreamedView, StreamingViewId> listenedViews,
			final IAsyncCompositeViewListener listener,
			final boolean sendInitialView,
			final String branch) {
		return this.performRegistration(listenedViews, listener, sendInitialView, branch);
	}

	private IStreamListenerRegistration performRegistration(
			final Map<IStreamedView, StreamingViewId> listenedViews,
			final IAsyncCompositeViewListener listener,
			final boolean sendInitialView,
			final String branch) {

		final RegistrationRequest registrationReq =
				new RegistrationRequest(listenedViews, listener, sendInitialView, branch);

		// Completes once the initial view, if requested, has been sent to the listener
		final CompletionStage<Void> attachment = this.streamFreshData(registrationReq);

		// streamFreshData has already started before the registration is queued, so the initial
		// feed can run before getRegistrations shows this entry.
		final IStreamListenerRegistration registrationHandle = new IStreamListenerRegistration() {
			@Override
			public CompletionStage<Void> getAttachmentProcess() {
				return attachment;
			}

			@Override
			public void close() {
				// Removes every entry whose listener is this exact instance. A composite listener
				// registered twice loses both entries with a single close, and closing again
				// removes nothing.
				SqlDataStreamer.this.registrations.removeIf(currentRegistration ->  currentRegistration.getListener()  == listener);
			}
		};

		registrations.add(new StreamRegistration(listenedViews, listener, sendInitialView, branch, registrationHandle));
		return registrationHandle;
	}

	private CompletionStage<Void> streamFreshData(final RegistrationRequest registrationReq) {

		// Without an initial view, the attachment stage is already complete.
		if (!registrationReq.sendInitialView) {
			return CompletableFuture.completedFuture(null);
		}

		// Only the master branch gets an initial view
		if (registrationReq.branch != null && !registrationReq.branch.equals(IEpoch.MASTER_BRANCH_NAME)) {
			// A named non-master branch receives no initial view and completes at once. Only null
			// or the master name falls through.
			return CompletableFuture.completedFuture(null);
		}
		final String actualBranch = IEpoch.MASTER_BRANCH_NAME;

		// The initial view is always read from the master head, whatever branch string was passed.
		final ASqlDataVersion toVersion = database.getVersionAccessor().getHead(actualBranch);
		final ITransactionInformation transactionInfo = SqlTransactionInfo.createNewTransactionInfo(toVersion.getEpoch().getBranch());
		final Map<IStreamedView, StreamingViewId> listenedViews = registrationReq.getListenedViews();
		final IAsyncCompositeViewListener listener = registrationReq.getListener();
		// Brackets the feed as a transaction. It starts at the initial epoch and then is committed
		// at the head's epoch on success or rolled back on failure. Because
		// prepareRefreshListenerTask can swallow an error, a swallowed failure still ends in a
		// commit.
		listener.transactionStarted(Epoch.INITIAL_EPOCH, transactionInfo);

		return this.prepareRefreshListenerTask(toVersion, listenedViews, listener)
				.handle((nothing, error) -> {
					if (error == null) {
						listener.transactionCommitted(toVersion.getEpoch());
					} else {
						listener.transactionRolledBack();
						// Rethrows as a CompletionException without wrapping one twice, so the
						// attachment stage fails with the original cause one level down.
						throw error instanceof CompletionException
								? (CompletionException) error
								: new CompletionException(error);
					}
					return nothing;
				});

	}

	/** Constructor. */
	public SqlDataStreamer(final ISqlDatabase database) {
		this.database = database;
		this.views = new ConcurrentIdentityUsageTracker<>();
		this.registrations = new ConcurrentLinkedQueue<>();
	}

	/** @return the {@link ISqlDatabase} owning this {@link SqlDataStreamer}. */
	ISqlDatabase getDatabase() {
		return this.database;
	}

	/** @return the tracked streamed views. */
	IUsageTracker<IStreamedView> getViews() {
		return this.views;
	}

	/**
	 * Argument bundle passed from performRegistration to streamFreshData. Only sendInitialView,
	 * branch, the views and the listener are read there.
	 */
	private static class RegistrationRequest {
		private final Map<IStreamedView, StreamingViewId> listenedViews;
		private final IAsyncCompositeViewListener listener;
		private final boolean sendInitialView;
		private final String branch;

		public RegistrationRequest(Map<IStreamedView, StreamingViewId> listenedViews, IAsyncCompositeViewListener listener, boolean sendInitialView, String branch) {
			this.listenedViews = listenedViews;
			this.listener = listener;
			this.sendInitialView = sendInitialView;
			this.branch = branch;
		}

		public Map<IStreamedView, StreamingViewId> getListenedViews() {
			return listenedViews;
		}

		public IAsyncCompositeViewListener getListener() {
			return listener;
		}

		public boolean isSendInitialView() {
			return sendInitialView;
		}

		public String getBranch() {
			return branch;
		}
	}

	/**
	 * Entry kept in the registrations queue until the handle's close removes it. It also holds the
	 * handle, so code reading getRegistrations can reach each registration's attachment stage.
	 */
	public static class StreamRegistration {

		private final Map<IStreamedView, StreamingViewId> listenedViews;
		private final IAsyncCompositeViewListener listener;
		private final boolean sendInitialView;
		private final String branch;
		private final IStreamListenerRegistration registrationHandle;

		public StreamRegistration(final Map<IStreamedView, StreamingViewId> listenedViews, final IAsyncCompositeViewListener listener, final boolean sendInitialView, final String branch, final IStreamListenerRegistration registrationHandle) {
			this.listenedViews = listenedViews;
			this.listener = listener;
			this.sendInitialView = sendInitialView;
			this.branch = branch;
			this.registrationHandle = registrationHandle;
		}

		public Map<IStreamedView, StreamingViewId> getListenedViews() {
			return listenedViews;
		}

		public IAsyncCompositeViewListener getListener() {
			return listener;
		}

		public boolean isSendInitialView() {
			return sendInitialView;
		}

		public String getBranch() {
			return branch;
		}

		public IStreamListenerRegistration getRegistrationHandle() {
			return registrationHandle;
		}
	}
}

package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Wraps a {@link IPartitionedAggregateResultAcceptor} and merges the {@link AggregateQueryResult}
 * parts gathered for each partition.
 * The merging is handled in the {@link #complete()} method of this class. The
 * {@link #acceptBatchResults()} method always returns {@code true}.
 */
public class AggregateQueryResultMergerAcceptorWrapper implements IPartitionedAggregateResultAcceptor {

	/** The underlying result acceptor to fill with the final result. */
	private final IPartitionedAggregateResultAcceptor underlyingAcceptor;

	/** The part results that will be merged together */
	private final ConcurrentMap<Integer, List<IAggregateQueryResult>> results = new ConcurrentHashMap<>();

	/**
	 * Creates a new instance of {@link AggregateQueryResultMergerAcceptorWrapper} to wrap the given
	 * {@link IPartitionedAggregateResultAcceptor}.
	 *
	 * @param acceptor the acceptor to fill with merged results
	 * @return the {@link AggregateQueryResultMergerAcceptorWrapper} wrapping the provided acceptor
	 */
	public static AggregateQueryResultMergerAcceptorWrapper wrap(final IPartitionedAggregateResultAcceptor acceptor) {
		return new AggregateQueryResultMergerAcceptorWrapper(acceptor);
	}

	/**
	 * Constructor
	 *
	 * @param acceptor the acceptor to fill with merged results
	 */
	private AggregateQueryResultMergerAcceptorWrapper(final IPartitionedAggregateResultAcceptor acceptor) {
		this.underlyingAcceptor = acceptor;
	}

	@Override
	public void onResult(final int partitionId, final IAggregateQueryResult result) {
		if (result != null) {
			// compute runs atomically per key, so concurrent results for the same partition are
			// all collected.
			this.results.compute(
					partitionId,
					(partition, previous) -> contributeToPartitionResult(result, previous));
		}
	}

	@Override
	public boolean acceptBatchResults() {
		return true;
	}

	@Override
	public void complete() {
		// Each partition is sent to the underlying acceptor once, already merged, and only then is
		// the acceptor completed.
		this.getMergedResults().forEach(this.underlyingAcceptor::onResult);
		this.underlyingAcceptor.complete();
	}

	@Override
	public void completeExceptionally(final Throwable ex) {
		// Collected parts are dropped on failure; nothing is forwarded.
		this.underlyingAcceptor.completeExceptionally(ex);
	}

	private Map<Integer, IAggregateQueryResult> getMergedResults() {
		final Map<Integer, IAggregateQueryResult> mergedResults = new HashMap<>();

		this.results.forEach((partitionId, parts) -> {
			// Partitions with no parts are skipped, so the underlying acceptor never gets an empty
			// entry.
			if (parts != null && !parts.isEmpty()) {
				mergedResults.put(partitionId, merge(parts));
			}
		});

		return mergedResults;
	}

	private static List<IAggregateQueryResult> contributeToPartitionResult(
			final IAggregateQueryResult result,
			final List<IAggregateQueryResult> previousResults) {
		// A synchronized list is used because the list is shared across threads after it is
		// created here.
		final List<IAggregateQueryResult> partResults =
				previousResults == null ? Collections.synchronizedList(new ArrayList<>()) : previousResults;

		partResults.add(result);

		return partResults;
	}

	private static IAggregateQueryResult merge(final List<IAggregateQueryResult> parts) {
		// A single part is returned as is, without a merge copy.
		if (parts.size() == 1) {
			return parts.get(0);
		}
		return parts.get(0).merge(parts.subList(1, parts.size()));
	}
}

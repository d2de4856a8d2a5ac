package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Merges several query results into a single {@link AggregateQueryResult}, ignoring the partition
 * ID.
 *
 * @see IPartitionedAggregateResultAcceptor
 */
public class AggregateQueryResultMergerResultAcceptor implements IPartitionedAggregateResultAcceptor {

	/** The list that will hold the result to merge eventually */
	private final List<IAggregateQueryResult> results = Collections.synchronizedList(new ArrayList<>());

	/** Supplies a tracker for memory retention evaluation in case no results are acquired */
	private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;

	/** Supplies the result metadata used to build new query result. */
	private final Supplier<AggregateQueryResultMetadata> resultMetadata;

	/** Holds the exception in case something went wrong during the fetch */
	private Throwable exception;

	/** The merged DTO computed from the input results */
	private IAggregateQueryResult mergedResult;

	/**
	 * Constructor
	 *
	 * @param trackerSupplier Supplies a tracker for memory retention evaluation in case no results
	 * 	are acquired
	 * @param resultMetadata The result metadata used to create empty query results.
	 */
	public AggregateQueryResultMergerResultAcceptor(
			final Supplier<? extends IRetrievalResultTracker> trackerSupplier,
			final Supplier<AggregateQueryResultMetadata> resultMetadata) {
		this.trackerSupplier = trackerSupplier;
		this.resultMetadata = resultMetadata;
	}

	@Override
	public void onResult(final int partitionId, final IAggregateQueryResult result) {
		// Null results are ignored, so a run with only null results ends with the empty result.
		if (result != null) {
			this.results.add(result);
		}
	}

	@Override
	public void complete() {
		// When there is nothing to merge, an empty result is built from the metadata so callers
		// never get null after completion.
		this.mergedResult = Objects.requireNonNullElseGet(
				IAggregateQueryResult.mergeResults(this.results),
				() -> AggregateQueryResult.emptyQueryResult(
						this.trackerSupplier.get(),
						this.resultMetadata.get()));
	}

	@Override
	public void completeExceptionally(final Throwable ex) {
		// An exception is only stored; getResult throws it, even if complete was also called.
		this.exception = ex;
	}

	/**
	 * @return the {@link AggregateQueryResult} result of the merge
	 */
	public IAggregateQueryResult getResult() {
		if (this.exception != null) {
			throw new IxdaRoRuntimeException("Failed to retrieve aggregates", this.exception);
		}

		// Before complete or completeExceptionally has been called this is still null.
		return this.mergedResult;
	}
}

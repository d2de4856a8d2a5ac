package com.ixdaro.database.internal.query;

/**
 * Forwards results and failures to an underlying acceptor, but not the completion: the one running several
 * queries for the underlying acceptor completes it once, after all of them.
 */
public class UncompletingPartitionedAggregateAcceptor implements IPartitionedAggregateResultAcceptor {

	/** The acceptor the results are forwarded to. */
	private final IPartitionedAggregateResultAcceptor underlying;

	/**
	 * Constructor.
	 *
	 * @param underlying the acceptor the results are forwarded to
	 */
	public UncompletingPartitionedAggregateAcceptor(final IPartitionedAggregateResultAcceptor underlying) {
		this.underlying = underlying;
	}

	@Override
	public void onResult(final int partitionId, final IAggregateQueryResult result) {
		this.underlying.onResult(partitionId, result);
	}

	@Override
	public boolean acceptBatchResults() {
		return this.underlying.acceptBatchResults();
	}

	/**
	 * Left a no-op so that completing after the first of several queries does not end the
	 * underlying acceptor early.
	 */
	@Override
	public void complete() {
		// The underlying acceptor is completed by the owner of this acceptor.
	}

	@Override
	public void completeExceptionally(final Throwable error) {
		// Failures are still forwarded, so an error in any one query fails the underlying
		// acceptor.
		this.underlying.completeExceptionally(error);
	}
}

package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IAggregateQueryResult;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

/**
 * Runner to create runnable aggregate queries and specify contextual values.
 */
public abstract class AWithTimeoutHasAggregatedRunnableQuery
		<QueryRunnerT extends AHasAggregatedRunnableQuery>
		implements IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout {

	/** The underlying query runner */
	protected final QueryRunnerT underlying;
	/** The query timeout Value */
	protected final Duration timeout;

	/**
	 * The query is run to completion and all partition results are merged into one, with the
	 * partition id ignored.
	 */
	@Override
	public IAggregateQueryResult run() throws TimeoutException {
		final AggregateQueryResultMergerResultAcceptor acceptor = new AggregateQueryResultMergerResultAcceptor(
				this.underlying.sizeTracker,
				this.underlying::getResultMetadata);
		// This blocks until every result has been delivered, so the merged result is complete when
		// read below.
		this.withAcceptor(acceptor).run().awaitCompletion();
		// If the run failed, this throws instead of returning a partial result.
		return acceptor.getResult();
	}

	/**
	 * @param underlying The underlying query runner
	 * @param timeout The query timeout Value
	 */
	protected AWithTimeoutHasAggregatedRunnableQuery(final QueryRunnerT underlying,
			final Duration timeout) {
		this.underlying = underlying;
		this.timeout = timeout;
	}
}

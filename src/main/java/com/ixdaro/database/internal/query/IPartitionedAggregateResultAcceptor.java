package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;

/**
 * Acceptor of the per-partition results of an {@link AggregateQuery}.
 */
public interface IPartitionedAggregateResultAcceptor
		extends IPartitionedGenericResultAcceptor<IAggregateQueryResult> {

	/**
	 * Narrowed so implementations receive the aggregate result of one partition per call.
	 */
	@Override
	void onResult(int partitionId, IAggregateQueryResult result);
}

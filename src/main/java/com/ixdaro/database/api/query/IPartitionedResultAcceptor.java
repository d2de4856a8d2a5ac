package com.ixdaro.database.api.query;

import com.selsaren.store.query.ICursor;

/**
 * Specialized {@link IPartitionedGenericResultAcceptor acceptor} for {@link ICursor} results.
 */
public interface IPartitionedResultAcceptor extends IPartitionedGenericResultAcceptor<ICursor> {

	/**
	 * Specify a result for the given partition.
	 * The result must be consumed before the method returns a new one could be given for the same partition id.
	 *
	 * @param partitionId Id of partition. -1 value indicates the result is totally unpartitioned.
	 * @param result Partial or total query results.
	 */
	@Override
	void onResult(int partitionId, ICursor result);
}

package com.ixdaro.database.api.query;

/**
 * Generic interface for query results acceptor backed by multiple partitions.
 */
public interface IPartitionedGenericResultAcceptor<T> {

	/**
	 * Specify a result for the given partition.
	 * The result must be consumed before the method returns a new one could be given for the same partition id.
	 *
	 * @param partitionId Id of partition. -1 value indicates the result is totally unpartitioned.
	 * @param result Partial or total query results.
	 */
	void onResult(int partitionId, T result);

	/**
	 * Acknowledge that query result will be given by the entire batch of partitions,
	 * or one partition at a time.
	 */
	default boolean acceptBatchResults() {
		// By default results arrive one partition at a time; return true to get them as a batch.
		return false;
	}

	/**
	 * Must be called after all partition queries terminated successfully.
	 */
	void complete();

	/**
	 * Must be called if any query failed, to be able to propagate exception thrown by the query.
	 *
	 * @param error Exception to rethrow to the caller.
	 */
	void completeExceptionally(Throwable error);
}

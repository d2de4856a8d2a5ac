package com.selsaren.pool;

import java.util.concurrent.ForkJoinPool;

/**
 * Interface representing a pair of {@link ForkJoinPool} that should be used for query or for transactions, but that
 * are on the same NUMA Node, so that the computations on the query pool have access to data node by the transaction
 * pool ; the pool Id should depend on the transaction storage node Id, for good parallelism
 *
 */
public interface IMixedWorkloadPool {

	/**
	 * @return a pool that will be used for transactions (ie. writes)
	 */
	ForkJoinPool getTransactionPool();

	/**
	 * @return An executor service that will be used for queries (ie. reads)
	 */
	ForkJoinPool getQueryPool();

	/**
	 * @return The index of this pair
	 */
	int getPoolId();

	/**
	 * @return the ID of the NUMA node of this pair
	 */
	int getNumaNode();

	/**
	 * Stops this pool
	 */
	void stop();

}

package com.selsaren.pool;

import com.selsaren.pool.impl.QFSPools;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Provides {@link IThreadPoolSelector thread pool selectors}.
 */
public class ThreadPoolSelectors {

	private ThreadPoolSelectors() {
		// Nothing
	}

	/** Provides the transaction pool for the given NUMA node. */
	public static final IThreadPoolSelector TRANSACTION_POOL =
			(Integer numaNode) -> {
				// The sentinel -1 does not index the mixed workload pools, so node-free work goes
				// to the shared common pool.
				if (numaNode == IThreadPoolSelector.WHATEVER_NUMA_NODE) {
					return QFSPools.commonPool();
				} else {
					// Any value other than -1 is used as an index into the mixed workload pools,
					// so it must be between 0 and the pool count minus 1.
					return QFSPools.getMixedWorkloadPool(numaNode).getTransactionPool();
				}
			};

	/** Provides the query pool for the given NUMA node. */
	public static final IThreadPoolSelector QUERY_POOL =
			(Integer numaNode) -> {
				if (numaNode == IThreadPoolSelector.WHATEVER_NUMA_NODE) {
					// When called from inside a fork-join task, staying in that task's pool keeps
					// the work in the pool already running it.
					final ForkJoinPool currentQueryPool = ForkJoinTask.getPool();
					return currentQueryPool != null ? currentQueryPool : QFSPools.commonPool();
				} else {
					return QFSPools.getMixedWorkloadPool(numaNode).getQueryPool();
				}
			};
}

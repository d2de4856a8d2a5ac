package com.selsaren.pool.impl;

import java.util.StringJoiner;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates {@link QFSThread} for the fork-join pool.
 * @see PoolUtil#namedExecutorService(String, int)
 *
 */
public class QFSWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

    /** A generator for distinctive id of the pools */
    protected final static AtomicInteger POOL_COUNT = new AtomicInteger();

    /** Name of the pool the thread is associated to*/
    protected final String baseName;

    /** A pool id */
    protected final int poolId = POOL_COUNT.getAndIncrement();

    /** Uid generator for the threads for a pool */
    protected final AtomicLong threadCount;

    /** The id of the node where the thread is queued */
    protected final int nodeId;

	/**
	 * Creates a worker associated to a certain pool and queued on a certain node.
	 * @param poolName the name of the pool
	 * @param workerName the name of this worker
	 * @param nodeId the NUMA node ID on which the task is bound
	 */
    public QFSWorkerThreadFactory(String poolName, String workerName, int nodeId) {
        // The name is built once. For example, "ixdaro", "query" and pool id 3 give
        // "ixdaro-pool-3-query-worker", and threads append "-0", "-1" and so on.
        this.baseName = new StringJoiner("-")
                .add(poolName)
                .add(PoolUtil.POOL_ALIAS)
                .add(String.valueOf(this.poolId))
                .add(workerName)
                .add(PoolUtil.WORKER_ALIAS)
                .toString();
        this.threadCount = new AtomicLong();
        this.nodeId = nodeId;
    }

    @Override
    public ForkJoinWorkerThread newThread(final ForkJoinPool pool) {
        final String name = new StringJoiner("-")
                .add(this.baseName)
                .add(String.valueOf(this.threadCount.getAndIncrement()))
                .toString();
		// Every thread inherits the factory's node id, so all workers in one pool bind to the same
		// NUMA node.
		return new QFSThread(pool, this.poolId, name, nodeId);
    }

    public int getPoolId() {
        return poolId;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[poolId=" + this.poolId + "]";
    }

}

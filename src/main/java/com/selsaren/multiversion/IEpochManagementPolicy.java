package com.selsaren.multiversion;

import com.selsaren.pool.IThreadPoolSelector;
import com.selsaren.pool.ThreadPoolSelectors;

/**
 * Allows to tweak the behavior of the {@link IEpochManager}.
 * <br/>Implementation must be stateless and thread safe, required calls are deduced from return values.
 * 
 * 
 */
public interface IEpochManagementPolicy {

	/**
	 * Called at post-commit on all change of the data store.
	 * 
	 * @param epoch new head version.
	 * @param history the history of the committed epoch.
	 */
	void onCommit(IEpoch epoch, IEpochHistory history);
	
	/**
	 * Called each time a refresh must be done.
	 * Implementation is free to call whatever methods on the client code.
	 * 
	 * @param epochsManager the epoch manager to refresh
	 */
	void invoke(IEpochManager epochsManager);
	
	/**
	 * The interval at which the refresh should be triggered.
	 * @return the interval at which refreshing should be forced.
	 */
	long getInvokeInterval();
	
	/**
	 * 
	 * @return true if a discard should be run at each commit.
	 */
	boolean discardAtCommit();
	
	/**
	 * 
	 * @return true if a discard should be run when the GC collects some of the datachunks.
	 */
	boolean discardTriggeredByGc();

	/**
	 * Define how many threads will be used at the most to compress an {@link IEpochManager}.
	 *
	 * @return the maximum number of threads that can be used in the compression process.
	 */
	default int getCompressionThreadCount() {
		// Uses a quarter of the transaction pool's parallelism, but never fewer than one thread: 8
		// gives 2, and 3 gives max(1, 0) = 1.
		return Math.max(1, ThreadPoolSelectors.TRANSACTION_POOL.apply(0).getParallelism() / 4);
	}

	/**
	 * @return the selector of the thread pool used for the compression.
	 */
	default IThreadPoolSelector getCompressionThreadPool() {
		// Compression shares the transaction pool unless an implementation overrides this.
		return ThreadPoolSelectors.TRANSACTION_POOL;
	}
}

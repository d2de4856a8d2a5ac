package com.selsaren.concurrent.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ForkJoinPool.ForkJoinWorkerThreadFactory} that sets the 
 * thread name to  poolname-poolindex-worker-workerindex
 */
public class NamedWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

	/**
	 * Shared by all factories and guarded by its own lock. A second factory named "io" gets index
	 * 1, so its threads are "io-1-worker-N".
	 */
	static final Map<String, Integer> poolIndexes = new HashMap<>();
	
	final AtomicInteger workerCount = new AtomicInteger(0);
	protected final String poolName;
	protected final int poolIndex;
	
	public NamedWorkerThreadFactory(String poolName) {
		this.poolName = poolName;
		// get the index
		synchronized(poolIndexes) {
			Integer index = poolIndexes.get(poolName);
			if(index==null) {
				index = 0;
			}
			this.poolIndex = index;
			poolIndexes.put(poolName, index+1);
		}
	}

	@Override
	public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
		try {
			return new Worker(pool);
		} catch(OutOfMemoryError oom) {
			return null; // This behaviour of the pool is the same as when the factory returns an error
		}
	}
	
	protected class Worker extends ForkJoinWorkerThread {

		protected Worker(ForkJoinPool pool) {
			super(pool);
		}
		
		
		@Override
		protected void	onStart() {
			super.onStart();
			// Set on the worker thread itself when it starts. Worker numbers grow per factory and
			// are never reused.
			setName(poolName + "-" + poolIndex + "-worker-" + workerCount.getAndIncrement());
		}
		
	}
}

/*
 * Builds fork-join pools for the plugin registry; the name-based method sizes the pool through
 * PoolUtil, while the factory-based one takes the caller's parallelism as given.
 */
package com.selsaren.pool.impl;

import com.selsaren.pool.IPoolFactory;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.concurrent.ForkJoinPool;

/**
 * <p>
 * Default implementation of {@link IPoolFactory}.
 * </p>
 *
 */
public class DefaultPoolFactory extends PluginValue implements IPoolFactory {

	/** Plugin Id */
	public static final String PLUGIN_KEY = IPoolFactory.DEFAULT_POOL_FACTORY_PLUGIN_KEY;
	
	@Override
	public ForkJoinPool create(
			final String name,
			final int nbOfThreads) {
		// A thread count of zero, a negative one, or one at or above the processor count gives one
		// thread per processor; for example, 4 on 8 processors gives 4.
		return PoolUtil.namedExecutorService(name, nbOfThreads);
	}

	@Override
	public ForkJoinPool create(final int parallelism, final ForkJoinPool.ForkJoinWorkerThreadFactory factory) {
		return new QfsThreadPool(parallelism, factory, null, false);
	}

	@Override
	public String description() {
		return "The default pool factory";
	}

	@Override
	public Object key() {
		// PoolFactoryPlugin.getFactory falls back to this key when a requested key is not
		// registered.
		return PLUGIN_KEY;
	}

}

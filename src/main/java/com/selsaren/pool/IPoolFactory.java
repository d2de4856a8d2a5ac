package com.selsaren.pool;

import com.syvirel.fwk.types.IPluginValue;

import java.util.concurrent.ForkJoinPool;

/**
 * <p>
 * Interface of a Fork-Join Pool factory.
 * </p>
 *
 */
public interface IPoolFactory extends IPluginValue {

    /**
     * The default plugin out-of-the-box (see {@linkplain DefaultPoolFactory})
     */
    final static String DEFAULT_POOL_FACTORY_PLUGIN_KEY = "DEFAULT_POOL";

    /**
     * The default monitored plugin (see {@code com.selsaren.pool.impl.MonitoredPoolFactory})
     */
    final static String MONITORED_POOL_FACTORY_PLUGIN_KEY = "MONITORED_POOL";

    /**
     * Create a {@link ForkJoinPool}.
     * @param name The pool base name.
     * @param nbOfThreads The pool number of threads.
     * @return a fork-join pool
     */
    ForkJoinPool create(final String name, final int nbOfThreads);

    /**
     * Create a {@link ForkJoinPool}.
     * @param parallelism The pool parallelism.
     * @param factory The worker thread factory.
     * @return a fork-join pool
     */
    ForkJoinPool create(final int parallelism, final ForkJoinPool.ForkJoinWorkerThreadFactory factory);
}

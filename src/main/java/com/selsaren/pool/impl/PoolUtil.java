package com.selsaren.pool.impl;

import com.selsaren.platform.IPlatform;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for fork-join pools.
 *
 */
public class PoolUtil {

    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(PoolUtil.class.getName());

    /** Alias for the pools messages */
    public static final String POOL_ALIAS = "pool";
    /** Alias for the workers messages */
    public static final String WORKER_ALIAS = "worker";

    /**
     * A lightweight pool config
     * 
     *
     */
    @Data
    @AllArgsConstructor
    public static class PoolConfig {

        /** Pool parallelism. See {@link ForkJoinPool#getParallelism()}. */
        protected final int parallelism;

        /**  Pool factory. See {@link ForkJoinPool.ForkJoinWorkerThreadFactory} */
        protected final ForkJoinPool.ForkJoinWorkerThreadFactory factory;

    }

    /**
     * Force a pool to shutdown immediately (see {@link ExecutorService#shutdownNow()}) under a certain timeout.
     *
     * @param pool	  pool to shutdown.
     * @param timeout maximum timeout.
     * @param unit	 time units.
     */
    protected static void forceShutdownPool(ExecutorService pool, long timeout, TimeUnit unit) {
        // Calling shutdownNow first interrupts running tasks, so the wait below is bounded by task
        // reaction and not by queue length.
        pool.shutdownNow();
        boolean success = false;
        try {
            success = pool.awaitTermination(timeout, unit);
        }
        catch (InterruptedException e) {
            // An interrupt leaves success false, so the second shutdownNow still runs. The
            // interrupt flag is not restored.
            LOGGER.log(Level.SEVERE, "This thread should not have been interrupted.", e);
        }

        if (!success) {
            LOGGER.log(Level.INFO, "Pool " + pool + " did not shut down after " + timeout + " " + unit +
                    ". Forcing shutdown.");
            // This call repeats the interrupt request. It does not wait again, so the pool may
            // still be running when the method returns.
            pool.shutdownNow();
        }
    }

    /**
     * Create a new Fork-Join-Pool executor service using all available processors on the host.
     *
     * @param name Name reference for the pool.
     * @return A new executor service.
     */
    public static ForkJoinPool namedExecutorService(final String name) {
        // -1 is not positive, so createPoolConfig keeps the full processor count.
        return namedExecutorService(name, -1);
    }

    /**
     * Create a new Fork-Join-Pool executor service.
     *
     * @param name		Name reference for the pool.
     * @param nbOfThreads expected number of threads for this pool.
     * @return A new executor service.
     */
    public static ForkJoinPool namedExecutorService(final String name, final int nbOfThreads) {
        final PoolConfig config = PoolUtil.createPoolConfig(name, nbOfThreads);
        return new QfsThreadPool(config.parallelism, config.factory, null, false);
    }

    /**
     * Basic way to configure a pool.
     *
     * @param name        name of the pool
     * @param nbOfThreads number of requested threads
     * @return a completed pool configuration
     */
    public static PoolConfig createPoolConfig(final String name, final int nbOfThreads) {
        final ForkJoinPool.ForkJoinWorkerThreadFactory factory = new NamedWorkerThreadFactory(name);

        int threadCount = IPlatform.CURRENT_PLATFORM.getProcessorCount();
        // Zero or a negative value means all processors. Requests above the processor count are
        // capped with a warning. For example, on 8 processors, 4 gives 4 and 16 gives 8.
        if (nbOfThreads > 0 && nbOfThreads < threadCount) {
            threadCount = nbOfThreads;
        } else if (nbOfThreads > threadCount) {
            LOGGER.warning("Too many threads configured for the pool. " +
                    "Restricted to the max number of processors (" + threadCount + ") instead of " + nbOfThreads);
        }

        return new PoolConfig(threadCount, factory);
    }


}

package com.selsaren.pool.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.platform.IPlatform;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.IPoolFactory;
import com.selsaren.util.impl.QfsConcurrency;

import java.security.InvalidParameterException;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Maintains the threads pool for QFS queries and transactions.
 *
 */
public class QFSPools {

	/**
	 * Prefix used to define the name of all the QFS threads running within IxdaRo processes.
	 * @deprecated use the constant in {@code NamedThreadFactory}, will be removed in 6.1
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Use constant in NamedThreadFactory")
	public static final String IXDARO_THREAD_PREFIX = "ixdaro";

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(QFSPools.class.getName());
	/** Default parallelism */
	static final int PARALLELISM;
	/** Default common pool */
	static volatile ForkJoinPool COMMON_POOL;
	/** The mixed workload pools */
	static MixedWorkloadPool[] POOLS;

	/** The placement policy of the JVM */
	public final static PlacementPolicies PLACEMENT_POLICY = PlacementPolicies.SELECTED_POLICY;

	/**
	 * Thread pool used by detached threads ; can the same pool can be used for scheduling for several purposes ?
	 */
	static volatile ScheduledExecutorService SCHEDULER_SERVICE;

	/** size of the scheduler thread pool */
	static final int SCHEDULER_SERVICE_SIZE;

	static {
		/* computes the number of pools to create */
		try {
			final int numaNodeCount = IPlatform.CURRENT_PLATFORM.getNUMANodeCount();

			/* creates the array */
			switch (PLACEMENT_POLICY) {
			case FREE:
				POOLS = new MixedWorkloadPool[1];
				break;
			case PLACED:
				// The placed policy creates one pool pair per NUMA node, so pool ids double as
				// node ids. The free policy creates one pair not bound to any node.
				POOLS = new MixedWorkloadPool[numaNodeCount];
				break;
			default:
				throw new InvalidParameterException("ixdaro.pool.policy should either be 'free' or 'placed'");
			}

			/* we may limit the number of threads for the pool */
			final String threadCountProperty = PropertyRegistry.getString(IxdaRoProperty.POOL_SIZE_PROPERTY);
			// A non-numeric property value throws here and fails class initialization.
			final int threadCount =
					threadCountProperty == null
							? IPlatform.CURRENT_PLATFORM.getProcessorCount()
							: Integer.parseInt(threadCountProperty);

			/* computes the number of threads per pool */
			final int poolCount = POOLS.length;
			// Integer division drops the remainder. For example, 10 threads on 4 nodes gives 2 per
			// pool, and the spare 2 threads go unused.
			final int poolSize = threadCount / poolCount;
			if (threadCount % poolCount != 0) {
				LOGGER.warning(
						"The number of threads to use per pools ("
								+ threadCount
								+ ", "
								+ (threadCountProperty != null ? "user-config" : "auto-config")
								+ ") is not divisible by the number of NUMA nodes ("
								+ poolCount
								+ "). The parallelization may not work as well as expected");
			}

			/* ensure a low bound to the pool size */
			PARALLELISM = Math.max(2, poolSize);

			printPoolConfiguration(numaNodeCount, threadCount, poolCount);

			final String schedulerSizeProperty =
					PropertyRegistry.getString(IxdaRoProperty.SCHEDULER_SERVICE_SIZE_PROPERTY);
			// The scheduler defaults to a single thread.
			SCHEDULER_SERVICE_SIZE = schedulerSizeProperty == null ? 1 : Integer.parseInt(schedulerSizeProperty);

			LOGGER.info(
					"Will use "
							+ SCHEDULER_SERVICE_SIZE
							+ " threads for the scheduler service.\n"
							+ "This parameter can be tuned using the -Dactiveviam.pool.scheduler.size option.");

		} catch (final Throwable e) {
			// The trace is printed as well as rethrown, because static initializer failures
			// surface later as a bare NoClassDefFoundError.
			e.printStackTrace();
			throw e;
		}
	}

	private static void printPoolConfiguration(
			final int numaNodeCount, final int threadCount, final int poolCount) {
		final String message =
				"There are "
						+ numaNodeCount
						+ " NUMA nodes. The chosen NUMA policy is: "
						+ (PLACEMENT_POLICY == PlacementPolicies.PLACED ? "placed" : "free")
						+ ". The chosen total number of threads for queries / transactions is: "
						+ threadCount
						+ ".\n"
						+ "Will use "
						+ poolCount
						+ " ForkJoinPools for queries and "
						+ poolCount
						+ " ForkJoinPools for transactions, with "
						+ QFSPools.PARALLELISM
						+ " threads per pool. "
						+ "A common pool is also created with "
						+ QFSPools.POOLS.length * QFSPools.PARALLELISM
						+ " threads.\n"
						+ "Those parameters can be tuned using the properties "
						+ IxdaRoProperty.NUMA_POLICY_PROPERTY
						+ " and "
						+ IxdaRoProperty.POOL_SIZE_PROPERTY;
		LOGGER.info(message);
	}

	/**
	 * @return The number of pairs in {@link #POOLS}
	 */
	public static int getPoolCount() {
		return POOLS.length;
	}

	/**
	 * @return The number of threads in the mixed workload pools
	 */
	public static int getMixedWorkloadThreadCount() {
		return POOLS.length * PARALLELISM;
	}

	//region Accessors
	/**
	 * @param poolId index of the pool
	 * @return A ready-to-use fork-join pool
	 */
	public static IMixedWorkloadPool getMixedWorkloadPool(final int poolId) {
		// The slots are created lazily with double-checked locking on the array. POOLS is not
		// volatile, so a thread that sees the slot filled outside the lock relies on the
		// constructor's final fields. An id outside 0 to count minus 1 throws
		// ArrayIndexOutOfBoundsException.
		MixedWorkloadPool pool = POOLS[poolId];
		if (pool == null) {
			synchronized (POOLS) {
				pool = POOLS[poolId];
				if (pool == null) {
					pool = new MixedWorkloadPool(poolId);
					POOLS[poolId] = pool;
				}
			}
		}
		return pool;
	}

	/**
	 * @return The scheduler service
	 */
	public static ScheduledExecutorService getSchedulerService() {
		ScheduledExecutorService scheduler;
		if ((scheduler = SCHEDULER_SERVICE) == null) {
			synchronized (QFSPools.class) {
				if ((scheduler = SCHEDULER_SERVICE) == null) {
					// The pool is assigned to the local variable and the volatile field together,
					// so the return never re-reads a field that reset may have cleared.
					scheduler =
							SCHEDULER_SERVICE =
									Executors.newScheduledThreadPool(
											SCHEDULER_SERVICE_SIZE,
											new SimpleNamedThreadFactory("ixdaro-scheduler", true));
				}
			}
		}
		return scheduler;
	}

	/** Stop and reset service to null in order to be reinjected. */
	public static void stop() {
		QFSPools.reset();
	}

	public static void reset() {
		/* stops the workload pools */
		synchronized (POOLS) {
			final int len = POOLS.length;
			for (int p = 0; p < len; p++) {
				if (POOLS[p] != null) {
					POOLS[p].stop();
					// Setting the slot to null after stop lets the next getMixedWorkloadPool call
					// build a fresh pair, because a stopped pool cannot accept work.
					POOLS[p] = null; // cannot re-use them
				}
			}
		}

		/* stops the common pool */
		synchronized (QFSPools.class) {
			if (COMMON_POOL != null) {
				// Shutdown waits up to one minute per pool, while holding the class lock, so
				// commonPool and getSchedulerService callers block until it finishes.
				PoolUtil.forceShutdownPool(
						COMMON_POOL, 1L, TimeUnit.MINUTES);
				COMMON_POOL = null;
			}
		}

		/* stops the scheduler thread */
		synchronized (QFSPools.class) {
			if (SCHEDULER_SERVICE != null) {
				PoolUtil.forceShutdownPool(
						SCHEDULER_SERVICE,
						1L,
						TimeUnit.MINUTES);
				SCHEDULER_SERVICE = null;
			}
		}
	}

	/**
	 * @return The common pool. See {@link ForkJoinPool#commonPool()}.
	 */
	public static ForkJoinPool commonPool() {
		if (COMMON_POOL == null) {
			synchronized (QFSPools.class) {
				if (COMMON_POOL == null) {
					// The common pool is sized to the total of all mixed workload threads and has
					// no NUMA binding.
					COMMON_POOL =
							PoolFactoryPlugin.getFactory(IPoolFactory.MONITORED_POOL_FACTORY_PLUGIN_KEY)
									.create(
											QFSPools.POOLS.length * QFSPools.PARALLELISM,
											new NamedWorkerThreadFactory("ixdaro-common"));
				}
			}
		}
		// The volatile field is read again here, so a concurrent reset can make this method return
		// null.
		return QFSPools.COMMON_POOL;
	}
	//endregion

	/**
	 * Composition class to hold a pair of forkjoinpool ; one is for queries, the other is for transactions ;
	 * they are on the same NUMA node.
	 *
	 */
	public static class MixedWorkloadPool implements IMixedWorkloadPool {
		//region Fields
		/** Pool for transactions */
		protected final ForkJoinPool transactionPool;
		/** Pool for queries */
		protected final ForkJoinPool queryPool;
		/** Pool index */
		protected final int poolId;
		/** NUMA node ID */
		protected final int numaNode;

		//endregion

		//region Constructor

		/**
		 * Creates a new pair of pools on a same NUMA node.
		 *
		 * @param poolId index of the pool
		 */
		protected MixedWorkloadPool(final int poolId) {
			// Only the placed policy binds threads, using the pool id as the node id. With the
			// free policy, -1 leaves threads unbound and is also what getNumaNode reports.
			final int numaId = (QFSPools.PLACEMENT_POLICY == PlacementPolicies.PLACED) ? poolId : -1;
			this.transactionPool =
					PoolFactoryPlugin.getFactory(IPoolFactory.MONITORED_POOL_FACTORY_PLUGIN_KEY)
							.create(PARALLELISM, new QFSWorkerThreadFactory("ixdaro", "transaction", numaId));
			this.queryPool =
					PoolFactoryPlugin.getFactory(IPoolFactory.MONITORED_POOL_FACTORY_PLUGIN_KEY)
							.create(PARALLELISM, new QFSWorkerThreadFactory("ixdaro", "query", numaId));
			this.poolId = poolId;
			this.numaNode = numaId;
		}
		//endregion

		//region Accessors

		@Override
		public ForkJoinPool getTransactionPool() {
			return this.transactionPool;
		}

		@Override
		public ForkJoinPool getQueryPool() {
			return this.queryPool;
		}

		@Override
		public int getPoolId() {
			return this.poolId;
		}

		@Override
		public int getNumaNode() {
			return this.numaNode;
		}

		//endregion

		/** Stops this pool */
		@Override
		public void stop() {
			// The query pool is stopped before the transaction pool, each with up to a one-minute
			// timeout.
			QfsConcurrency.stopExecutors(
					1L,
					TimeUnit.MINUTES,
					queryPool,
					transactionPool);
		}
	}
}

package com.selsaren.pool;

import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

/**
 * Provides thread pools for the given NUMA node.
 */
@FunctionalInterface
public interface IThreadPoolSelector extends Function<Integer, ForkJoinPool> {

	/** Represents all the NUMA nodes. */
	int WHATEVER_NUMA_NODE = -1;
}

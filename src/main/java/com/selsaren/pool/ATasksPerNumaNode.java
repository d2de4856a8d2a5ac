package com.selsaren.pool;

import java.util.function.BiConsumer;

/**
 * Represents computations to be processed in a parallelized manner. For potentially achieve better performances on
 * NUMA hardware, the tasks may not be executed by arbitrary threads but by threads bound to NUMA nodes.
 */
public abstract class ATasksPerNumaNode {

	/** Represents all the NUMA nodes. */
	protected static final int WHATEVER_NUMA_NODE = -1;

	/**
	 * Merges {@code tasksToMerge} with the given NUMA node. Modifies the current task list in-place.
	 *
	 * @param numaNode the NUMA node to merge the tasks with
	 * @param tasksToMerge the new tasks to execute
	 * @return itself
	 */
	public abstract ATasksPerNumaNode merge(int numaNode, final ATasksPerNumaNode tasksToMerge);

	/**
	 * Merges {@code tasksToMerge} with all NUMA nodes. Modifies the current task list in-place.
	 *
	 * @param tasksToMerge the tasks to add
	 * @return itself
	 */
	public ATasksPerNumaNode merge(final ATasksPerNumaNode tasksToMerge) {
		// Delegates with WHATEVER_NUMA_NODE (-1), so the merged tasks are not tied to a single
		// node and may run on any of them.
		return merge(WHATEVER_NUMA_NODE, tasksToMerge);
	}

	/**
	 * Adds a new task to this chain.
	 *
	 * @param runnable the new {@link Runnable} to execute
	 * @return itself to continue adding new tasks
	 */
	public abstract ATasksPerNumaNode add(int nodeId, final Runnable runnable);

	/**
	 * Adds a new task to this chain.
	 *
	 * @param runnable the new {@link Runnable} to execute
	 * @return itself to continue adding new tasks
	 */
	public ATasksPerNumaNode add(final Runnable runnable) {
		// Uses WHATEVER_NUMA_NODE (-1), so the task carries no node binding and may run on any
		// node's threads.
		return add(WHATEVER_NUMA_NODE, runnable);
	}

	/**
	 * Applies the given consumer to each task of this chain, with the NUMA node of the task.
	 *
	 * @param tasks the consumer of the NUMA nodes and their tasks
	 */
	public abstract void forEachTask(BiConsumer<Integer, Runnable> tasks);

}

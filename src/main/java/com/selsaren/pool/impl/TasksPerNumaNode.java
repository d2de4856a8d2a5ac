/*
 * Groups runnables by NUMA node id in a map of per-node lists. add appends to a node's list, merge
 * copies another set's tasks in with -1 mapped to a default node, and forEachTask visits every
 * node and task pair.
 */
package com.selsaren.pool.impl;

import com.selsaren.pool.ATasksPerNumaNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class TasksPerNumaNode extends ATasksPerNumaNode {

	protected final Map<Integer, List<Runnable>> tasks = new HashMap<>();

	public static TasksPerNumaNode empty() {
		return new TasksPerNumaNode();
	}

	@Override
	public TasksPerNumaNode merge(
		final int defaultNumaNode,
		final ATasksPerNumaNode toMerge) {
		toMerge.forEachTask((nodeToMerge, taskToMerge) -> {
			// -1 means no specific NUMA node: use the default one
			final int numaNode = nodeToMerge == -1 ? defaultNumaNode : nodeToMerge;
			this.add(numaNode, taskToMerge);
		});
		return this;
	}

	@Override
	public TasksPerNumaNode add(final int numaNode, final Runnable action) {
		// The list for a node is created on its first task, so the map never holds an empty list.
		this.tasks.computeIfAbsent(numaNode, k -> new ArrayList<>()).add(action);
		return this;
	}

	@Override
	public void forEachTask(final BiConsumer<Integer, Runnable> consumer) {
		this.tasks.forEach((node, tasksPerNode) -> tasksPerNode.forEach(task -> consumer.accept(node, task)));
	}


}

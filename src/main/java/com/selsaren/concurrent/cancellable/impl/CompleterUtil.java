package com.selsaren.concurrent.cancellable.impl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Utility class to manipulate {@link CountedCompleter}.
 *
 */
public class CompleterUtil {

	private CompleterUtil() {
		super();
	}

	/**
	 * Returns the list of all pending successors of given task(s).
	 *
	 * @param tasks Tasks
	 * @return All the successors of the input tasks
	 */
	public static List<CountedCompleter<?>> collectTasks(Iterable<? extends CountedCompleter<?>> tasks) {
		// A set keeps each task once, so shared ancestors appear once and links between parents
		// and children cannot loop forever. The returned list has no defined order.
		final Set<CountedCompleter<?>> collectedTasks = new HashSet<>();
		collectTasks(tasks, collectedTasks);
		return new ArrayList<>(collectedTasks);
	}

	/**
	 * Stores in the output parameter the list of all pending successors of given task(s).
	 *
	 * @param tasks Tasks
	 * @param collectedTasks Output paramater
	 */
	public static void collectTasks(
			Iterable<? extends CountedCompleter<?>> tasks, Collection<CountedCompleter<?>> collectedTasks) {
		for (var task : tasks) {
			// add returns false for a task already collected, which stops the recursion when a
			// task is reachable by several paths.
			if (collectedTasks.add(task)) {
				// Multi completers are walked both ways, to children and parents; any other task
				// only follows its completer chain upward.
				if (task instanceof MultiCancellableCountedCompleter<?>) {
					var multiTask = (MultiCancellableCountedCompleter<?>) task;
					collectTasks(multiTask.getChildren(), collectedTasks);
					collectTasks(multiTask.getParents(), collectedTasks);
				} else if (task.getCompleter() != null) {
					collectTasks(Collections.singletonList(task.getCompleter()), collectedTasks);
				}
			}
		}
	}

	/**
	 * Returns a detailed summary of the tasks as a string.
	 *
	 * @param tasks Task to summarize
	 * @return The summary
	 */
	public static String getSummary(Collection<? extends CountedCompleter<?>> tasks) {
		final var out = new ByteArrayOutputStream();
		getSummary(tasks, out);
		try {
			// UTF-8 is always available, so the fallback to the default charset exists only
			// because this overload declares the checked exception.
			return out.toString(StandardCharsets.UTF_8.name());
		} catch (@SuppressWarnings("unused") final UnsupportedEncodingException e) {
			return out.toString();
		}
	}


	/**
	 * Prints a detailed summary of the tasks in a given {@link OutputStream}.
	 *
	 * @param tasks Task to summarize
	 * @param outStream The stream in which to output the result
	 */
	public static void getSummary(Collection<? extends CountedCompleter<?>> tasks, OutputStream outStream) {
		int idx = 0;
		// The stream is not closed, so the caller's stream stays open; autoflush pushes out each
		// println.
		final PrintStream out = new PrintStream(outStream, true);
		final List<CountedCompleter<?>> parents = new ArrayList<>();
		final List<CountedCompleter<?>> taskIndex = tasks instanceof List<?> ? (List<CountedCompleter<?>>) tasks : new ArrayList<>(tasks);
		for (final CountedCompleter<?> task : taskIndex) {
			// indexOf uses equals, so a repeated task is printed as an alias of its first
			// position. For [a, b, a] the third line is "Task #2 is task 0".
			final int otherTaskIdx = taskIndex.indexOf(task);
			if (otherTaskIdx == idx) {
				out.append("Task #").print(idx);
				if (task instanceof MultiCancellableCountedCompleter<?>) {
					final var multiTask = (MultiCancellableCountedCompleter<?>) task;
					parents.addAll(multiTask.getParents());
				} else if (task.getCompleter() != null) {
					parents.add(task.getCompleter());
				}
				if (!parents.isEmpty()) {
					out.print(": execute before { ");
					for (final CountedCompleter<?> parent : parents) {
						final int childId = taskIndex.indexOf(parent);
						// A parent outside the list is shown by class name, pending count and
						// identity hash instead of an index.
						if (childId == -1) {
							out.print(parent.getClass().getSimpleName());
							out.print("-");
							out.print(parent.getPendingCount());
							out.print("-");
							out.print(System.identityHashCode(parent));
							out.print(" ");
						} else {
							out.append("#").print(childId);
							out.print(" ");
						}
					}
					out.print(" }");
				}
				out.print(" : ");
				out.print("pendingCount ");
				out.print(task.getPendingCount());
				out.print(" ");
				out.println(task);
			} else {
				out.print("Task #"); out.print(idx); out.print(" is task "); out.println(otherTaskIdx);
			}
			idx++;
			// The list is reused for every task, so it must be emptied before the next one.
			parents.clear();
		}
	}
}

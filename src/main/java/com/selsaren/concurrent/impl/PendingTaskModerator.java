package com.selsaren.concurrent.impl;

import com.selsaren.util.impl.QfsConcurrency;

import java.util.LinkedList;
import java.util.concurrent.ForkJoinTask;

/**
 * Helper class that allows a task to fork many subtasks, but not more than a given number of pending
 * tasks at a time. When the limit is reached, then new calls to {@link #tryForkOrInvoke(ForkJoinTask)} will
 * actually {@link ForkJoinTask#invoke()} the task itself, making it run in a blocking way like any other normal method.
 */
public class PendingTaskModerator {
	
	/**
	 * The list is unsynchronized, so one thread at a time must use a moderator.
	 */
	protected final int maxPendingTasks;
	protected final LinkedList<ForkJoinTask<?>> tasks = new LinkedList<>();
	
	public PendingTaskModerator(int maxPendingTasks) {
		this.maxPendingTasks = maxPendingTasks;
	}
	
	/**
	 * Fork the given task if the number of pending tasks is lower than the limit. 
	 * Otherwise, invoke the task itself.
	 */
	public void tryForkOrInvoke(ForkJoinTask<?> task) {
		// At the limit the task only forks if finished tasks were removed. Only the head is
		// cleaned, so a finished task behind an unfinished one still counts.
		if(tasks.size()>=maxPendingTasks && !cleanCompletedTasks()) {
			invoke(task);
		} else {
			fork(task);
		}
	}
	
	protected void fork(ForkJoinTask<?> task) {
		task.fork();
		tasks.offerLast(task);
	}
	
	protected void invoke(ForkJoinTask<?> task) {
		task.invoke();
	}
	
	protected boolean cleanCompletedTasks() throws RuntimeException {
		// Remove the completed tasks at the head of the pending list,
		// rethrowing the error of any task that did not complete normally
		boolean removed = false;
		ForkJoinTask<?> first;
		while(null!=(first=tasks.peekFirst()) && first.isDone()) {
			tasks.pollFirst();
			removed = true;
			if(!first.isCompletedNormally()) {
				// A failed task surfaces here to the caller of tryForkOrInvoke, wrapped, and has
				// already been removed from the list.
				throw new RuntimeException(first.getException());
			}
		}
		return removed;
	}
	
	public void safeJoinAll() {
		QfsConcurrency.safeJoinAll(tasks);
		tasks.clear();
	}
	
	public void joinAll() {
		QfsConcurrency.joinAll(tasks);
		tasks.clear();
	}

}

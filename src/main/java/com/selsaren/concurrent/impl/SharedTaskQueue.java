package com.selsaren.concurrent.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.ExceptionInterruptor;

import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A queue of tasks with a {@link ForkJoinPool} that can schedule task execution in background
 * and block waiting for all the tasks submitted on either the main thread or the workers of the 
 * pool. When joining, this thread will execute tasks in the pool as well.
 * 
 * Also has an attached result that represents the results of the tasks that have been executed on the
 * queue.
 *
 * @param <T> The type of the results that the tasks will produce.
 */
public class SharedTaskQueue<T> {
	
	protected final ForkJoinPool pool;
	protected final ConcurrentStack<StackedTask<T>> tasks = new ConcurrentStack<>();
	
	/** The number of pending tasks */
	protected final AtomicInteger pendingCount = new AtomicInteger(0);
	
	/**
	 * Written under resultLock by SharedBoundedTask leaves.
	 */
	protected T result;
	protected final Object resultLock = new Object();
	
	/** Monitor (lock object) for threads waiting for one or all tasks to be finished */
	protected final Object finishedNotifier = new Object();
	
	/** Interruptor that holds the first exception that occurred while executing the tasks */
	protected final ExceptionInterruptor interruptor = new ExceptionInterruptor();
	
	public SharedTaskQueue(ForkJoinPool pool) {
		Objects.requireNonNull(pool, "Need to provide a ForkJoinPool.");
		this.pool = pool;
	}
	
	/**
	 * Submit the given task in the queue.
	 * @param t the task to submit
	 */
	public void submit(SharedTask<T> t) {
		// Once interrupted, submitted tasks are dropped without being counted as pending.
		if(interruptor.isInterrupted()) {
			return; // no more task execution if interrupted!
		} else {
			// Counted before the push, so join() never sees zero pending while a submitted task is
			// not yet counted.
			pendingCount.incrementAndGet();
			tasks.push(new StackedTask<>(t));
			// re-check interrupted on the current thread if another thread interrupted
			// between the first check and the increment!
			if(interruptor.isInterrupted()) {
				// no new tasks has been notified as new
				while(tasks.pop()!=null); // remove all (if any)
			} else {
				notifyNewTask();
			}
		}
	}

	/**
	 * Block until all the pending tasks are finished or an interruption is raised. If the number of tasks is low, 
	 * will execute tasks synchronously.
	 */
	public void join() {
		
		while(!interruptor.isInterrupted() && pendingCount.get()>0) {
			
			// Get the pool and execute tasks in there.
			while(!tasks.isEmpty()) {
				StackedTask<?> head = tasks.pop();
				if(head!=null) {
					// On a worker of this pool the task runs inline. From any other thread it is
					// handed to the pool.
					if(ForkJoinTask.getPool() == pool) {
						// if the current thread has already been preempted when locking the tasks: no task will be return
						head.task.exec(); // This will delegate the execution of adding more tasks on the current collection
					} else {
						pool.submit(head.task);
					}
				}
			}
			
			// If we are not in interrupted mode, we have sent tasks to run to the workers, and maybe there are still
			// pending tasks we should wait for.
			if(!interruptor.isInterrupted() && pendingCount.get()>0) {
				// A worker of this pool waits for new work it could run itself. Other threads wait
				// for completion.
				if(ForkJoinTask.getPool() == pool) {
					// The current thread might have injected tasks, so we block until a new task is available
					awaitNewTask();
				} else {
					// we block until a task that completed decides to notify us
					awaitFinished();
				}
			}
		}
		
		// Re-throw errors if the state is interrupted;
		interruptor.checkInterruption();
		
	}

	protected void notifyNewTask() {
		// wake-up one thread that is waiting for a new task
		synchronized(tasks) {
			// One new task only needs one thread to pick it up.
			tasks.notify();
		}
	}
	
	protected void notifyFinished() {
		// wake-up all threads that are waiting for a new task
		// either if interrupted, or if a last task has returned
		synchronized(tasks) {
			tasks.notifyAll();
		}
		// wake up join() on the main thread, or in other tasks that can't
		// process new tasks because of the pool parallelism degree
		synchronized(finishedNotifier) {
			// Waiters in awaitFinished only watch this monitor, not the stack.
			finishedNotifier.notifyAll();
		}
	}
	
	protected void awaitNewTask() {
		synchronized(tasks) {
			// re-check if the set is instill empty, in case that an object has entered the set just before
			// we locked the set
			if(!interruptor.isInterrupted() && tasks.isEmpty() && pendingCount.get()>0) {
				try {
					tasks.wait();
				} catch(InterruptedException e) {
					throw new IxdaRoRuntimeException(e);
				}
			}
		}
	}

	protected void awaitFinished() {
		synchronized(finishedNotifier) {
			// re-check if the set is instill empty, in case that an object has entered the set just before
			// we locked the set (pendingCount==0)
			if(!interruptor.isInterrupted() && tasks.isEmpty() && pendingCount.get()>0) {
				try {
					finishedNotifier.wait();
				} catch(InterruptedException e) {
					throw new IxdaRoRuntimeException(e);
				}
			}
		}
	}
	
	/** Ask the pool to ensure that there will be a thread doing the first task in the chain.
	 * 
	 */
	public void fork() {
		
		StackedTask<T> head = tasks.head;
		// The forked flag makes sure each task is handed to the pool at most once, whether through
		// here or submitAndFork.
		if(head != null && head.task.forked.compareAndSet(false, true)) {
			if(ForkJoinTask.getPool() == pool) {
				// if the current thread has already been preempted when locking the tasks: no task will be return
				head.task.fork();
			} else {
				pool.submit(head.task);
			}
		}
		
	}
	
	/** Same as {@link #join()}.
	 */
	public void invoke() {
		// Like join(), rethrows the first task failure.
		join();
	}
	
	public T getRawResult() {
		return result;
	}

	public void setRawResult(T result) {
		this.result = result;
	}

	public static abstract class SharedTask<U> extends ForkJoinTask<U> {
		
		/** Whether the task has already started to be executed */
		protected final AtomicBoolean executing = new AtomicBoolean(false);
		protected final AtomicBoolean forked = new AtomicBoolean(false);
		protected final SharedTaskQueue<U> sharedQueue;
		
		protected SharedTask(SharedTaskQueue<U> sharedQueue) {
			this.sharedQueue = sharedQueue;
		}

		/**
		 * Execute the task on the current thread. Should lightweight, and create other tasks using
		 * the {@link SharedTaskQueue#submit(SharedTask)} method if necessary.
		 * 
		 * It is not necessary to check if this was {@link #isInterrupted()}, since if it is the case it will short-cut out.
		 */
		protected abstract void execute();
		
		@Override
		public U getRawResult() {
			// Results go to the queue, not to individual tasks.
			return null;
		}
		
		@Override
		protected void setRawResult(U value) {
			
		}
		
		/**
		 * Actual method implementing the task execution, used by the various Java mechanisms.
		 */
		@Override
		public final boolean exec() {
			// Each task can be reached both from the stack and from a fork. The executing flag
			// makes only the first of these run it.
			if(executing.compareAndSet(false, true) && !isInterrupted()) {
				try {
					execute();
				} catch(Throwable t) {
					// If there is an exception, we do not need to continue.
					// Just tag the queue as cancelled: all pending jobs
					// will exit immediately, and the join (that is waiting
					// on the caller thread) will throw the exception
					sharedQueue.cancel(t);
					// Reported as done to the pool. pendingCount is not decremented, and join()
					// leaves through the interruption instead.
					return true;
				}
				// If the task has actually been run and if the execute method has not finished because of
				// an interruption, go-ahead
				if(!isInterrupted()) {
					// task is done!
					if(sharedQueue.pendingCount.decrementAndGet()==0) {
						// all tasks are done!
						sharedQueue.notifyFinished();
	
						// drain the remaining stacked entries: they must all have already been executed
						SharedTaskQueue<U>.StackedTask<U> head;
						while((head = sharedQueue.tasks.pop()) != null) {
							assert head.task.executing.get();
						}
					}
				}
			}
			return true;
		}
		
		/** Submit the given task as a new task in the pool
		 * 
		 * @param task the task to submit and fork
		 */
		protected void submitAndFork(SharedTask<U> task) {
			sharedQueue.submit(task);
			// If we can fork it!
			if(task.forked.compareAndSet(false, true) && !isInterrupted()) {
				task.fork();
			}
		}
		
		/** Return <code>true</code> if the task has been interrupted (mostly because of an exception), and stopped asking for
		 * the tasks to be executed.
		 * 
		 * You can check for the interrupted status to avoid calling {@link SharedTaskQueue#submit(SharedTask)} repetitively if not 
		 * necessary. 
		 */
		public boolean isInterrupted() {
			return sharedQueue.interruptor.isInterrupted();
		}

	}
	
	/** Cancel the execution and empty the queue.
	 * 
	 */
	protected void cancel(Throwable t) {
		// set the interrupted flag, so that no new job can enter or will be executed
		if(!interruptor.interrupt(t)) {
			// The first failure is kept, and later ones are attached to it as suppressed.
			interruptor.getException().addSuppressed(t);
		}
		// notify all waiting threads
		notifyFinished();
		// remove all tasks
		while(tasks.pop()!=null);
	}
	
	protected class StackedTask<S extends T> extends ConcurrentStack.ANode<StackedTask<S>> {
		
		final SharedTask<?> task;
		
		/**
		 * Each submission gets its own stack node, so a task never has to be a node itself.
		 */
		protected StackedTask(SharedTask<T> task) {
			this.task = task;
		}
		
	}
	
}

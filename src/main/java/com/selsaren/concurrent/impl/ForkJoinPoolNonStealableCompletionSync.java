package com.selsaren.concurrent.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link ICompletionSync} waiting for the result of a task without helping the pools with other tasks: a wait
 * from a pool thread is a {@link ForkJoinPool.ManagedBlocker managed block}. An interruption of the waiting thread
 * interrupts the task.
 *
 * @param <R> the type of the result
 */
public class ForkJoinPoolNonStealableCompletionSync<R> implements ICompletionSync {

	/** The result of the task */
	protected final FutureValue<R> result;

	/** The interruptor of the task */
	protected final IInterruptor interruptor;

	/**
	 * @param result the result of the task
	 * @param interruptor the interruptor of the task
	 */
	public ForkJoinPoolNonStealableCompletionSync(final FutureValue<R> result, final IInterruptor interruptor) {
		this.result = result;
		this.interruptor = interruptor;
	}

	@Override
	public boolean isDone() {
		return result.isDone();
	}

	@Override
	public void awaitCompletion() {
		// A managed block lets a pool add a spare thread while this one waits, instead of having
		// it run other tasks.
		QfsConcurrency.managedBlock(new Blocker() {

			@Override
			protected void await() throws InterruptedException, ExecutionException {
				result.get();
			}
		});
		// The result is delivered at this point; a failure of the task is rethrown.
		report();
	}

	@Override
	public void awaitCompletion(final long timeout, final TimeUnit unit) throws TimeoutException {
		// The deadline is absolute, so a block() called again waits only for the remaining time,
		// never less than zero.
		final long deadline = System.nanoTime() + unit.toNanos(timeout);
		QfsConcurrency.managedBlock(new Blocker() {

			@Override
			protected void await() throws InterruptedException, ExecutionException {
				try {
					result.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
				} catch (TimeoutException e) {
					// Reported below
				}
			}
		});
		if (!result.isDone()) {
			throw new TimeoutException("The task did not complete within " + timeout + " " + unit);
		}
		report();
	}

	/**
	 * Rethrows the failure of the completed task unchecked.
	 */
	protected void report() {
		try {
			result.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException(e);
		} catch (ExecutionException e) {
			final Throwable cause = e.getCause();
			// Runtime exceptions and errors of the task are rethrown as they are; other causes are
			// wrapped.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IxdaRoRuntimeException(cause);
		}
	}

	/**
	 * Blocks until the result is delivered; an interruption of the waiting thread interrupts the task.
	 */
	protected abstract class Blocker implements ForkJoinPool.ManagedBlocker {

		/**
		 * Waits for the result.
		 */
		protected abstract void await() throws InterruptedException, ExecutionException;

		@Override
		public boolean block() throws InterruptedException {
			try {
				await();
			} catch (InterruptedException e) {
				// Interrupting the waiting thread interrupts the task, then the interruption goes
				// on to the caller.
				interruptor.interrupt();
				throw e;
			} catch (ExecutionException e) {
				// Reported once released
			}
			// true tells the pool that no further blocking is needed.
			return true;
		}

		@Override
		public boolean isReleasable() {
			return result.isDone();
		}
	}

}

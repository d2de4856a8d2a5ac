/*
 * Accumulates elapsed nanoseconds over start/stop pairs from any number of threads. Each start
 * pushes its System.nanoTime onto a concurrent stack, raises the recorded peak parallelism, and
 * counts the run. Each stop pops the latest start, adds the difference to the sum and passes it to
 * the onDuration hook. Mean is sum divided by count; min and max are not supported here.
 */
package com.selsaren.util.timing.impl;

import com.selsaren.concurrent.impl.ConcurrentStack;
import com.selsaren.util.timing.IStopWatchLoggingPolicy;
import com.selsaren.util.timing.ITimer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/** Thread-safe implementation of {@link ITimer}. */
public class Timer implements ITimer {

	/**
	 * One shared instance, thrown by getMaxDuration and getMinDuration.
	 */
	protected static final UnsupportedOperationException UOE = new UnsupportedOperationException();

	/** Accumulator of elapsed time since start. */
	protected final LongAdder sum;

	/** Concurrent stack for the {@link #start()}/{@link #stop()} calls. */
	protected final ConcurrentStack<LongNode> durations = new ConcurrentStack<>();

	protected final LongAdder count;
	protected IStopWatchLoggingPolicy loggingPolicy;

	public static final long INCORRECT_DURATION = -1;

	protected final AtomicInteger maxParallelism;

	public Timer(IStopWatchLoggingPolicy loggingPolicy) {
		this.sum = new LongAdder();
		this.count = new LongAdder();
		this.maxParallelism = new AtomicInteger();
		this.loggingPolicy = loggingPolicy;
	}

	/** {@inheritDoc} */
	@Override
	public void start() {
		final int size = this.durations.push(new LongNode(System.nanoTime()));
		// Raises maxParallelism to size only when size is larger; a failed compareAndSet re-reads
		// and retries, so racing starts can never lower the peak.
		int currentMaxParallelism;
		do {
			currentMaxParallelism = this.maxParallelism.get();
		} while (size > currentMaxParallelism
				&& !this.maxParallelism.compareAndSet(currentMaxParallelism, size));

		count.increment();
	}

	/** {@inheritDoc} */
	@Override
	public long stop() throws IllegalStateException {
		long duration;
		try {
			final long now = System.nanoTime();
			final long lastStart = this.durations.pop().getValue();
			duration = now - lastStart;
		} catch (NullPointerException npe) {
			// An empty stack surfaces as a NullPointerException while popping and is turned into
			// the documented IllegalStateException.
			throw new IllegalStateException("Timer was stopped more times than it was started.", npe);
		}

		this.sum.add(duration);

		// Hook for subclasses
		this.onDuration(duration);

		// maxParallelism is never reset, not even by clearAccumulated, so after two overlapping
		// runs every later stop returns -1.
		if (this.maxParallelism.get() < 2) {
			return duration;
		} else {
			// The parallelism was > 1 at some point,
			// it is not reasonable to display this timing.
			return INCORRECT_DURATION;
		}
	}

	protected void onDuration(long duration) {
		// Do nothing;
	}

	/** {@inheritDoc} */
	@Override
	public void setLoggingPolicy(IStopWatchLoggingPolicy newPolicy) {
		this.loggingPolicy = newPolicy;
	}

	/** {@inheritDoc} */
	@Override
	public IStopWatchLoggingPolicy getLoggingPolicy() {
		return this.loggingPolicy;
	}

	/** {@inheritDoc} */
	@Override
	public void clearAccumulated() {
		// Only count and sum are reset; running starts and the peak parallelism stay.
		this.count.reset();
		this.sum.reset();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRunning() {
		return !this.durations.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public long getCumulatedDuration() {
		return this.sum.sum();
	}

	/** {@inheritDoc} */
	@Override
	public long getMaxDuration() {
		throw UOE;
	}

	/** {@inheritDoc} */
	@Override
	public long getMinDuration() {
		throw UOE;
	}

	/** {@inheritDoc} */
	@Override
	public long getMeanDuration() {
		final long fcount = this.count.sum();
		final long fsum = this.sum.sum();
		// A zero count gives 0 instead of dividing by zero; for example, a sum of 3000 over 4 runs
		// gives 750.
		return fcount == 0 ? 0 : fsum / fcount;
	}

	/** {@inheritDoc} */
	@Override
	public long getCount() {
		return this.count.sum();
	}

	protected static class LongNode extends ConcurrentStack.ANode<LongNode> {

		protected final long value;

		public LongNode(long value) {
			super();
			this.value = value;
		}

		public long getValue() {
			return this.value;
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getParallelism() {
		return this.maxParallelism.get();
	}
}

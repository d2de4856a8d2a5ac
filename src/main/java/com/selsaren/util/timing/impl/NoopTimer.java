/*
 * Does nothing on each call: start and stop record nothing, the logging policy is dropped, and
 * every statistic reads zero.
 */
package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.IStopWatchLoggingPolicy;
import com.selsaren.util.timing.ITimer;

/**
 * {@link ITimer} that measures nothing, used when the stopwatch is disabled.
 */
public class NoopTimer implements ITimer {

	@Override
	public void start() {
		// Nothing measured
	}

	@Override
	public long stop() {
		// Never throws, even without a matching start, and never returns the negative overlap
		// value.
		return 0;
	}

	@Override
	public void setLoggingPolicy(IStopWatchLoggingPolicy policy) {
		// Nothing logged
	}

	@Override
	public IStopWatchLoggingPolicy getLoggingPolicy() {
		// Null even after setLoggingPolicy, which keeps nothing.
		return null;
	}

	@Override
	public void clearAccumulated() {
		// Nothing accumulated
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public long getCumulatedDuration() {
		return 0;
	}

	@Override
	public long getMaxDuration() {
		// Zero rather than UnsupportedOperationException, as for the minimum, mean and
		// parallelism.
		return 0;
	}

	@Override
	public long getMinDuration() {
		return 0;
	}

	@Override
	public long getMeanDuration() {
		return 0;
	}

	@Override
	public long getCount() {
		return 0;
	}

	@Override
	public int getParallelism() {
		return 0;
	}

}

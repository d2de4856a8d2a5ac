package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.IStopWatchLoggingPolicy;

import java.util.logging.Level;

/**
 * Logs the durations below a threshold at one level, and the others at another one.
 */
public class TwoLevelLoggingPolicy implements IStopWatchLoggingPolicy {

	/** Level of the durations below the threshold */
	protected final Level shortLevel;

	/** Level of the durations from the threshold up */
	protected final Level longLevel;

	/** The threshold, in nanoseconds */
	protected final long thresholdNs;

	/**
	 * @param shortLevel level of the durations below the threshold
	 * @param longLevel level of the durations from the threshold up
	 * @param thresholdNs the threshold, in nanoseconds
	 */
	public TwoLevelLoggingPolicy(Level shortLevel, Level longLevel, long thresholdNs) {
		this.shortLevel = shortLevel;
		this.longLevel = longLevel;
		this.thresholdNs = thresholdNs;
	}

	@Override
	public Level getLevel(long durationNs) {
		// Strict comparison: with threshold 1000, a duration of 999 is short and one of 1000 is
		// long.
		return durationNs < thresholdNs ? shortLevel : longLevel;
	}

}

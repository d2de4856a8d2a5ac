package com.selsaren.util.timing;

import java.util.logging.Level;

/**
 * Chooses the level at which the {@link IStopWatch} logs a measured duration.
 */
public interface IStopWatchLoggingPolicy {

	/**
	 * @param durationNs a measured duration, in nanoseconds
	 * @return the level to log it at
	 */
	Level getLevel(long durationNs);

}

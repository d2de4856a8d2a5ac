package com.selsaren.util.timing;

/**
 * A timer of an {@link IStopWatch}: it sums the durations between each {@link #start()} and the matching
 * {@link #stop()}, possibly run concurrently.
 */
public interface ITimer {

	/**
	 * Starts a measure.
	 */
	void start();

	/**
	 * Stops the last started measure.
	 *
	 * @return the measured duration in nanoseconds, or a negative value when measures overlapped
	 * @throws IllegalStateException if the timer was stopped more times than it was started
	 */
	long stop() throws IllegalStateException;

	/**
	 * @param policy the logging policy of the measures of this timer
	 */
	void setLoggingPolicy(IStopWatchLoggingPolicy policy);

	/**
	 * @return the logging policy of the measures of this timer
	 */
	IStopWatchLoggingPolicy getLoggingPolicy();

	/**
	 * Clears the accumulated duration and count.
	 */
	void clearAccumulated();

	/**
	 * @return <code>true</code> if a measure is started and not stopped
	 */
	boolean isRunning();

	/**
	 * @return the sum of the measured durations, in nanoseconds
	 */
	long getCumulatedDuration();

	/**
	 * @return the longest measured duration, in nanoseconds
	 * @throws UnsupportedOperationException if the timer does not keep it
	 */
	long getMaxDuration();

	/**
	 * @return the shortest measured duration, in nanoseconds
	 * @throws UnsupportedOperationException if the timer does not keep it
	 */
	long getMinDuration();

	/**
	 * @return the mean measured duration, in nanoseconds
	 * @throws UnsupportedOperationException if the timer does not keep it
	 */
	long getMeanDuration();

	/**
	 * @return the number of started measures
	 */
	long getCount();

	/**
	 * @return the maximum number of measures that ran at the same time
	 * @throws UnsupportedOperationException if the timer does not keep it
	 */
	int getParallelism();

}

package com.selsaren.util.timing;

import com.ixdaro.annotations.DeprecatedApi;

import java.io.OutputStream;

/**
 * Interface to allow printing of timings in multithreaded processes.
 * <p>
 * This interface is thread-safe and can be used by different threads to print timings about different methods/processes.
 * </p>
 * <p>
 * For a given timer, the measured time will be the sum of elapsed time between each <code>start(String)</code> and the corresponding
 * <code>stop(String)</code>. This allows profiling process which needs to be stopped between each run, for example if you
 * don't want to measure the pre and post-processing, or a process which is serial on a concurrent part.
 * </p>
 * <p>
 * Start and stop can be used concurrently on the same timer as the methods are thread-safe, allowing the measure to represent
 * the sum of sequential execution of threads. If this is not what you want, use two different timers for two different threads.
 * For instance if you want to measure a global process and some local step taken by a thread, using the same timer will lead to wrong
 * results. Using two different timers for the global and local will allow to get proper result.
 * </p>
 * <p>
 * If you only want to measure a global process, just use the main (global) timer ({@link StopWatch}) to get started, you
 * can get complex patterns of timers later.
 * </p>
 */
public interface IStopWatch {

	/**
	 * Calling <code>start(timerName)</code> causes the calling thread to "start" the timer named timerName. <br>
	 * The timer must be stopped by a corresponding <code>stop(String)</code>.
	 *
	 * @param timerName
	 *            Name of the timer
	 */
	void start(String timerName);

	/**
	 * Calling <code>stop(timerName)</code> causes the calling thread to "stop" the timer named timerName. <br>
	 * This also causes a logging of the result according to the timer's policy.
	 *
	 * @param timerName
	 *            Timer name.
	 *
	 * @return The measured duration in nanoseconds, or null if it could not be measured.
	 *
	 * @throws IllegalStateException
	 *             If the timer was never started.
	 */
	Long stop(String timerName);

	/**
	 * Clear the accumulated duration for that timer.
	 *
	 * @param timerName
	 *            the timer to reset
	 */
	void clearAccumulated(String timerName);

	/**
	 * Sets the parent timer for this timer in the display hierarchy
	 *
	 * @param timer
	 * @param parentTimer
	 */
	void setChild(String timer, String parentTimer);

	/**
	 * Set a message legend to be printed in the output from this main timer
	 *
	 * @param timer
	 *            the considered timer
	 * @param legend
	 *            the legend message
	 */
	void setLegend(String timer, String legend);

	/**
	 * Prints all timings.
	 */
	@Deprecated(since = "5.11.1", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0")
	void printTimings();

	/**
	 * Prints all timings to the given {@link OutputStream} with the given columns sizes.
	 *
	 * @param columnSizes
	 * @param out
	 * 		the output stream to write the timings in.
	 */
	@Deprecated(since = "5.11.1", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0")
	void printTimings(int[] columnSizes, OutputStream out);

	/**
	 * Append the timings to the given {@link StringBuilder}.
	 * <p>
	 * This method is a substitute for {@link #printTimings()}, which is deprecated.
	 * </p>
	 *
	 * @param stringBuilder
	 * 		the stringBuilder to which timing descriptions should be appended.
	 */
	void appendTimings(StringBuilder stringBuilder);

	/**
	 * Append the timings, with column sizes, to the given {@link StringBuilder}
	 *
	 * @param stringBuilder
	 * 		the stringBuilder to which timing descriptions should be appended.
	 * @param columnSizes
	 * 		The sizes of the columns to build the table to show timings.
	 */
	void appendTimings(int[] columnSizes, StringBuilder stringBuilder);

	/**
	 * Logs legend for timing results.
	 */
	void printTimingLegend();

	/**
	 * Set the global default logging policy.
	 * <p>
	 * The default is {@link TwoLevelLoggingPolicy}(Level.FINE, Level.INFO, 2 seconds)
	 *
	 * @param policy
	 */
	void setDefaultLoggingPolicy(IStopWatchLoggingPolicy policy);

	/**
	 * Sets a specific logging policy for a given timer.
	 *
	 * @param timer
	 * @param policy
	 */
	void setLoggingPolicy(String timer, IStopWatchLoggingPolicy policy);

	/**
	 * Returns the timer used for the specified name. If the timer does not already exist, it is created.
	 *
	 * @param timer
	 * 		the name of the timer
	 * @return the timer
	 */
	ITimer getTimer(String timer);

	/**
	 * Retrieves the durations of the child timers and sums them.
	 * <p> Useful when an activity sealed in one timer is executed concurrently.
	 * <p> The timer having children timers should have no successive {@link ITimer#start()} and {@link ITimer#stop()} calls in its own code (not in the code of its child timers)
	 * @param name the name of the reference timer
	 */
	void setPureSum(String name);
}

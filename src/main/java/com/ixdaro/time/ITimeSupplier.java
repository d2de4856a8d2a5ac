package com.ixdaro.time;

/**
 * Source of the current time, which also waits. Code reading the time through it can be run with
 * another clock than the system one.
 */
public interface ITimeSupplier {

	/**
	 * Returns the current time.
	 *
	 * @return the current time, in milliseconds since the epoch
	 */
	long currentTimeMillis();

	/**
	 * Waits for the given duration.
	 *
	 * @param millis the duration to wait, in milliseconds
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	void sleep(long millis) throws InterruptedException;
}

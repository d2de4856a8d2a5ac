package com.selsaren.util.impl;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;

import java.util.concurrent.CancellationException;

/**
 * Checks of the interruption of the running computation.
 */
public class InterruptionUtil {

	private InterruptionUtil() {}

	/**
	 * Checks that neither the current thread nor the cancellable task it runs was interrupted.
	 *
	 * @throws CancellationException if one of them was
	 */
	public static void checkInterruption() throws CancellationException {
		// isInterrupted reads the flag without clearing it, so the interruption stays visible to
		// later checks and to the caller.
		if (Thread.currentThread().isInterrupted()) {
			throw new CancellationException("The thread " + Thread.currentThread().getName() + " was interrupted.");
		}
		CancellationUtils.checkCurrentInterruption();
	}

}

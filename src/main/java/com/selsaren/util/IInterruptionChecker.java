package com.selsaren.util;

import java.util.concurrent.CancellationException;

/**
 * Checks whether the running computation was interrupted.
 */
public interface IInterruptionChecker {

	/**
	 * @throws CancellationException if the computation was interrupted
	 */
	void checkInterruption() throws CancellationException;

}

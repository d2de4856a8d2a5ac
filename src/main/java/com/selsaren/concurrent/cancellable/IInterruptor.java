package com.selsaren.concurrent.cancellable;

import java.util.concurrent.CancellationException;

/**
 * Interruption mechanism for tasks, e.g. to allow cancellation.
 * <p>
 * It allows registering callbacks that will be called on interruption.
 * <p>
 * Implementations of this interface are expected to be thread-safe.
 *
 * @see CancellationException
 */
public interface IInterruptor {

	/**
	 * Interrupts the cancellable task. If it has already been interrupted does nothing.
	 *
	 * @return <code>true</code> if the task is interrupted.
	 */
	boolean interrupt();

	/**
	 * @return Flag indicating if the task was interrupted or not.
	 */
	boolean isInterrupted();

	/**
	 * If the task is interrupted it throws an {@link CancellationException} with the interruption reason.
	 */
	void checkInterruption() throws CancellationException;

	/**
	 * Registers an interruption callback.
	 * <p>
	 * If for some reason these callbacks are blocking they may block the interruption altogether.
	 * <p> These callbacks may be lost in case of serialization,
	 * they are registered on the object the interruptor is attached to.
	 *
	 * @param callback Callback to be called after interruption.
	 */
	void registerCallbackOnInterruption(Runnable callback);
}

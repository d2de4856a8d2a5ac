package com.selsaren.concurrent.cancellable;

/**
 * A task that has an interruptor to allow its cancellation.
 *
 * @see CancellationException
 */
public interface ICancellableTask {

	/**
	 * @return Interruptor of the task.
	 */
	IInterruptor getInterruptor();
}

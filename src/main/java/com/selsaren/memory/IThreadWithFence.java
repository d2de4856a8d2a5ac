package com.selsaren.memory;

/**
 * A thread that keeps the fence it opened, so that nested reads of reclaimable memory reuse it
 * instead of opening one fence each.
 *
 * @see com.selsaren.memory.impl.ActiveCollector#acquireFence()
 */
public interface IThreadWithFence {

	/**
	 * @return the fence currently opened by this thread, or {@code null} if it holds none
	 */
	Object getLocalFence();

	/**
	 * Records the fence opened by this thread, or clears it with {@code null}.
	 *
	 * @param fence the fence opened by this thread, {@code null} once it is released
	 */
	void setLocalFence(Object fence);
}

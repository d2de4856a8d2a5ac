package com.selsaren.concurrent.locks.impl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple implementation of a try lock.
 */
public class TryLock extends AtomicBoolean {

	private static final long serialVersionUID = 1L;

	/**
	 * Tries to acquire the lock anc atomically set its state to true.
	 *
	 * @return true if the lock was not owned, false otherwise.
	 */
	public boolean tryLock() {
		// Only the thread whose CAS flips false to true owns the lock; the call never blocks.
		return compareAndSet(false, true);
	}

	/**
	 * Unlocks the lock, an exception is thrown if not locked.
	 *
	 * @exception IllegalStateException
	 */
	public void unlock() throws IllegalStateException {
		// Any thread can release the lock; only releasing an unheld lock throws.
		if (!get()) {
			throw new IllegalStateException("Cannot unlock a non-owned lock");
		} else {
			set(false);
		}
	}

	/**
	 * Returns true if the lock is currently owned.
	 *
	 * @return true if the lock is owned, false otherwise.
	 */
	public boolean isLocked() {
		return get();
	}

}

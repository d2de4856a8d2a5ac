package com.ixdaro.concurrent.locks.impl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A {@link Lock} that is not reentrant and has no owner: a thread holding it blocks if it locks it
 * again, and any thread may unlock it. It suits a lock taken when a transaction starts and released
 * when it ends, possibly by another thread.
 */
public class NonReentrantLock implements Lock {

	/** The synchronizer: state 1 when locked, 0 when free. */
	private final Sync sync = new Sync();

	@Override
	public void lock() {
		this.sync.acquire(1);
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		this.sync.acquireInterruptibly(1);
	}

	@Override
	public boolean tryLock() {
		// This calls tryAcquire directly, so it can take a free lock ahead of threads already
		// queued in lock().
		return this.sync.tryAcquire(1);
	}

	@Override
	public boolean tryLock(final long time, final TimeUnit unit) throws InterruptedException {
		// toNanos saturates at Long.MAX_VALUE instead of overflowing, so a huge timeout means
		// waiting practically forever.
		return this.sync.tryAcquireNanos(1, unit.toNanos(time));
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws IllegalMonitorStateException if the lock is not held
	 */
	@Override
	public void unlock() {
		this.sync.release(1);
	}

	/**
	 * Not supported: a condition needs an owner thread.
	 */
	@Override
	public Condition newCondition() {
		throw new UnsupportedOperationException("NonReentrantLock has no conditions");
	}

	@Override
	public String toString() {
		return "NonReentrantLock[" + (this.sync.isLocked() ? "locked" : "unlocked") + "]";
	}

	private static final class Sync extends AbstractQueuedSynchronizer {

		private static final long serialVersionUID = 1L;

		@Override
		protected boolean tryAcquire(final int acquires) {
			// No owner is recorded, so the holder gets false here like any other thread, and
			// lock() blocks it.
			return compareAndSetState(0, 1);
		}

		@Override
		protected boolean tryRelease(final int releases) {
			// Any thread may release. Releasing a free lock throws instead of leaving the state
			// unchanged or negative.
			if (!compareAndSetState(1, 0)) {
				throw new IllegalMonitorStateException("The lock is not held");
			}
			// Returning true lets the synchronizer wake the next queued thread.
			return true;
		}

		boolean isLocked() {
			return getState() == 1;
		}
	}
}

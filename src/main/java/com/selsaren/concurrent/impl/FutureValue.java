package com.selsaren.concurrent.impl;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link Future} where you can manually set the value to deliver. Much more performant then the
 * {@link java.util.concurrent.FutureTask} because using simple synchronization (instead of a CAS of a linked list of waiters).
 */
public class FutureValue<T> implements Future<T> {

	/**
	 * Default value to store when no value has been delivered yet
	 */
	private static final Object NOT_DELIVERED = new Object() {
		@Override
		public String toString() {
			return "pending";
		}
	};
	/**
	 * Special value to indicate that the value has not yet been delivered, but that some thread is waiting. Used to
	 * use simple synchronization instead of a CAS of a linked list of waiters on the hot path (when no thread is
	 * waiting for the value to be delivered).
	 */
	private static final Object SIGNAL = new Object() {
		@Override
		public String toString() {
			return "pending & waiting";
		}
	};

	/** The value to deliver */
	private volatile Object value;

	// ---------------------------------------------------------------
	// Creation
	// ---------------------------------------------------------------

	/**
	 * Default constructor: the value will not be delivered initially.
	 */
	public FutureValue() {
		this.value = NOT_DELIVERED;
	}

	/**
	 * Constructor, with a known value to deliver from start.
	 */
	public FutureValue(T value) {
		// A null value is a normal result: get() returns null. Any Throwable stored here is
		// rethrown by get() rather than returned.
		this.value = value;
	}

	/**
	 * Constructor, with an exception to deliver from start.
	 */
	public FutureValue(Exception ex) {
		this.value = ex;
	}

	// ---------------------------------------------------------------
	// isX() methods
	// ---------------------------------------------------------------

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// mayInterruptIfRunning is ignored. Returns false when a value or exception was already
		// delivered.
		return setException(new CancellationException());
	}

	/**
	 * Returns <code>true</code> if <code>cancel</code> was called.
	 */
	@Override
	public boolean isCancelled() {
		final Object v = this.value;
		// Only a stored CancellationException counts as cancelled, so one delivered through
		// setException or the constructor also reads as cancelled.
		return v != NOT_DELIVERED && v != SIGNAL && v instanceof CancellationException;
	}

	/**
	 * Returns <code>true</code> if the final value has already been delivered.
	 */
	@Override
	public boolean isDone() {
		final Object v = this.value;
		return v != NOT_DELIVERED && v != SIGNAL;
	}

	/**
	 * Returns <code>true</code> if the final value has already been set and is an exception
	 */
	public boolean hasException() {
		final Object v = this.value;
		return v != SIGNAL && v != NOT_DELIVERED && v instanceof Throwable;
	}

	// ---------------------------------------------------------------
	// get() methods
	// ---------------------------------------------------------------

	private T getValue(Object v) throws ExecutionException {
		if (v == NOT_DELIVERED || v == SIGNAL) {
			throw new IllegalStateException("Cannot call getValue() before setValue()");
		} else if (v == null) {
			return null;
		} else if (v instanceof Throwable) {
			// RuntimeExceptions, including the CancellationException stored by cancel(), are
			// rethrown as they are. Checked exceptions are wrapped in ExecutionException.
			if (v instanceof RuntimeException) {
				throw (RuntimeException) v;
			} else {
				throw new ExecutionException((Throwable) v);
			}
		} else {
			@SuppressWarnings("unchecked") final T output = (T) v;
			return output;
		}
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {

		// store the result in temporary
		Object v = this.value;
		// prepare a signal, if the value is not yet delivered (and warns the delivering thread)
		if (v == NOT_DELIVERED) {
			// if this CAS worked, the I know the value has not been delivered yet.
			// there is a write barrier with this cas! And the synchronized block in setValue will make sure I see the
			// written value
			if (casValue(this, NOT_DELIVERED, SIGNAL)) {
				v = SIGNAL;
			} else {
				// The CAS failed because a setter delivered or another getter already installed
				// SIGNAL. Reread to find out which.
				v = this.value;
			}
		}

		if (v == SIGNAL) {
			// The setter calls notifyAll under this monitor after its CAS, so testing the value
			// inside the lock cannot miss the wakeup.
			synchronized (this) {
				// we don't need to check again here, since synchronization has strong enough semantics!
				while ((v = this.value) == SIGNAL) {
					// Signal is connected! waiting for the notification...
					wait();
				}
			}
		}

		return getValue(v);
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// store the result in temporary
		Object v = this.value;
		// prepare a signal, if the value is not yet delivered (and warns the delivering thread)
		if (v == NOT_DELIVERED) {
			// if this CAS worked, the I know the value has not been delivered yet.
			// there is a write barrier with this cas! And the synchronized block in setValue will make sure I see the
			// written value
			if (casValue(this, NOT_DELIVERED, SIGNAL)) {
				v = SIGNAL;
			} else {
				v = this.value;
			}
		}

		if (v == SIGNAL) {
			final long startTime = System.nanoTime();
			final long timeoutInNanos = unit.toNanos(timeout);

			synchronized (this) {
				// we don't need to check again here, since synchronization has strong enough semantics!
				while ((v = this.value) == SIGNAL) {
					// Recomputed on each pass, because wait() can return early through notifyAll
					// for another waiter or a spurious wakeup.
					final long remaining = timeoutInNanos - (System.nanoTime()-startTime);
					if (remaining<=0) {
						throw new TimeoutException();
					} else {
						// Rounds up to whole milliseconds and never passes 0, which would wait
						// forever. 1 ns gives wait(1), 1000000 ns gives 1 ms, and 1000001 ns gives
						// 2 ms.
						wait(TimeUnit.MILLISECONDS.convert(remaining-1, TimeUnit.NANOSECONDS)+1);
					}
				}
			}

		}

		return getValue(v);
	}

	/**
	 * Returns false if a value is already delivered or the CAS lost a race. The lock is only taken
	 * when a waiter installed SIGNAL, which keeps the no-waiter path free of it.
	 */
	protected boolean trySetValueRef(Object val) {
		final Object v = this.value;
		if (v == NOT_DELIVERED || v == SIGNAL) {
			if (casValue(this, v, val)) {
				if (v == SIGNAL) {
					synchronized (this) {
						notifyAll();
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Retries because a getter can swap NOT_DELIVERED for SIGNAL between the read and the CAS.
	 * Throws once a value or exception is delivered.
	 */
	public void setValue(T val) {
		do {
			Object v = this.value;
			if(v != NOT_DELIVERED && v != SIGNAL) {
				throw new IllegalStateException("The future value can only bet set once");
			}
		} while(!trySetValueRef(val));
	}

	/**
	 * Same retry as setValue, but returns false instead of throwing when already delivered.
	 */
	public boolean setException(Exception ex) {
		do {
			Object c = this.value;
			if(c != NOT_DELIVERED && c != SIGNAL) {
				return false;
			}
		} while(!trySetValueRef(ex));
		return true;
	}

	// ---------------------------------------------------------------
	// Atomic field update for the `value` field
	// ---------------------------------------------------------------

	/** The VarHandle used for atomic accesses to the value.  */
	private static final VarHandle valueHandle;
	static {
		try {
			valueHandle = MethodHandles.lookup()
					.findVarHandle(FutureValue.class, "value", Object.class);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	/**
	 * Atomically sets the value of {@code futureValue} from {@code expect} to
	 * {@code update} with the semantics of
	 * {@link VarHandle#compareAndSet VarHandle.compareAndSet} on {@link #valueHandle}.
	 *
	 * @param futureValue the futureValue holding the field to be updated
	 * @param expect the expected value
	 * @param update the new value
	 * @return {@code true} if successful. False return indicates that
	 * the actual value was not equal to the expected value.
	 */
	private static boolean casValue(FutureValue<?> futureValue, Object expect, Object update) {
		return (boolean)valueHandle.compareAndSet(futureValue, expect, update);
	}
	
}

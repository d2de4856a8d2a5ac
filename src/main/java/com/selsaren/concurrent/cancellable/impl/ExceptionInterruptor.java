package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interruptor that interrupts a task when an exception is set. The nature of this
 * exception can be accessed by means of {@link #getException()}.
 *
 * A {@link CancellationException} is thrown by default if no other exception is specified.
 */
public class ExceptionInterruptor implements IInterruptor {
	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ExceptionInterruptor.class.getName());

	/** Exception set once the computation should stop. */
	protected volatile Throwable exception;

	/** Callback called when an interruption is triggered. */
	private final List<Runnable> callbacks = new ArrayList<>();

	/**
	 * Check if the current task is interrupted.
	 *
	 * @throws CancellationException if the computation is interrupted
	 */
	@Override
	public void checkInterruption() throws CancellationException {
		// The volatile field is read once so the null check and the throw use the same value.
		final Throwable underlyingException = this.exception;

		// If we have a non-null exception, reraise it
		if (underlyingException != null) {
			if (underlyingException instanceof CancellationException) {
				throw (CancellationException) (underlyingException);
			} else {
				UnsafeUtil.throwException(underlyingException);
			}
		}
	}

	@Override
	public boolean interrupt() {
		return interrupt(CancellationException::new);
	}

	public boolean interrupt(Throwable error) {
		return interrupt(() -> error);
	}

	protected boolean interrupt(Supplier<Throwable> throwableSupplier) {
		// Only the first interrupt wins. It stores its throwable and runs the callbacks; later
		// calls return false and keep the first error. The supplier is only called by the winner.
		boolean hasInterrupted = setExceptionIfNotInterrupted(throwableSupplier);
		if (hasInterrupted) {
			triggerCallbacks();
		}
		return hasInterrupted;
	}

	/**
	 * @return {@code true} if an exception is set in this interruptor.
	 */
	@Override
	public boolean isInterrupted() {
		return this.exception != null;
	}

	@Override
	public void registerCallbackOnInterruption(Runnable callback) {
		// If the interruption already happened, the callback runs at once on this thread.
		// Registration and setting are both synchronized, so each callback is either stored before
		// the exception is set or run here, never lost.
		boolean hasRegistered = registerCallbackIfNotInterrupted(callback);
		if (!hasRegistered) {
			callback.run();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[error=" + this.exception + "]";
	}

	/**
	 * @return Exception causing the interruption, or {@code null} if none.
	 */
	public Throwable getException() {
		return this.exception;
	}

	/**
	 * The check and the set must happen under the same lock as callback registration.
	 */
	private synchronized boolean setExceptionIfNotInterrupted(Supplier<Throwable> throwableSupplier) {
		if (exception == null) {
			this.exception = throwableSupplier.get();
			return true;
		}
		return false;
	}

	private synchronized boolean registerCallbackIfNotInterrupted(Runnable callback) {
		if (exception == null) {
			this.callbacks.add(callback);
			return true;
		}
		return false;
	}

	/**
	 * Runs without the lock. Once the exception is set no registration adds to the list, so
	 * iteration does not race with adds. A failing callback is logged and the remaining ones still
	 * run.
	 */
	private void triggerCallbacks() {
		for (Runnable callback : this.callbacks) {
			try {
				callback.run();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Failed to run a callback on interruption.", e);
			}
		}
		this.callbacks.clear();
	}
}

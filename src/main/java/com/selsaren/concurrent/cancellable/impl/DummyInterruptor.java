package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.CancellationException;

/**
 * A basic interruptor which never interrupts.
 */
final class DummyInterruptor implements IInterruptor {
	/** Singleton instance of this interruptor. */
	static final DummyInterruptor instance = new DummyInterruptor();

	/** Private constructor. */
	private DummyInterruptor() {
		// Nothing to do
	}

	@Override
	public void checkInterruption() throws CancellationException {
		// Never throws
	}

	@Override
	public boolean isInterrupted() {
		return false;
	}

	/**
	 * Only interruption and callback registration fail; the checks always report no interruption,
	 * so work run under this interruptor never stops early.
	 */
	@Override
	public boolean interrupt() {
		throw new UnsupportedOperationException("Cannot interrupt a task outside of the pool");
	}

	/**
	 * Interruption cannot happen here, so a registered callback could never run.
	 */
	@Override
	public void registerCallbackOnInterruption(Runnable callback) {
		throw new UnsupportedOperationException(
				"Cannot register interruptor callback outside of the pool");
	}
}

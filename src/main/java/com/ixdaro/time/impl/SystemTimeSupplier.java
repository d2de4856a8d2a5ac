package com.ixdaro.time.impl;

import com.ixdaro.time.ITimeSupplier;

/**
 * The {@link ITimeSupplier} of the system clock.
 */
public enum SystemTimeSupplier implements ITimeSupplier {

	/** The single instance. */
	INSTANCE;

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public void sleep(final long millis) throws InterruptedException {
		// Thread.sleep throws IllegalArgumentException for a negative duration.
		Thread.sleep(millis);
	}
}

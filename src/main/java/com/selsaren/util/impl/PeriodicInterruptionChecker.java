package com.selsaren.util.impl;

import com.selsaren.util.IInterruptionChecker;

import java.util.concurrent.CancellationException;

/**
 * {@link IInterruptionChecker} that only checks the interruption once every few calls: when the number of calls
 * masked by the given mask is zero.
 */
public class PeriodicInterruptionChecker implements IInterruptionChecker {

	/** The mask of the call count, a power of two minus one */
	protected final int mask;

	/** The number of calls */
	protected int count;

	/**
	 * @param mask the mask of the call count, a power of two minus one: the interruption is checked once every
	 *        <code>mask + 1</code> calls
	 */
	public PeriodicInterruptionChecker(final int mask) {
		this.mask = mask;
	}

	@Override
	public void checkInterruption() throws CancellationException {
		// Mask 7 checks on calls 8, 16, 24 and so on; mask 0 checks on every call. Only the low
		// bits matter, so overflow of count keeps the period.
		if ((++count & mask) == 0) {
			InterruptionUtil.checkInterruption();
		}
	}

}

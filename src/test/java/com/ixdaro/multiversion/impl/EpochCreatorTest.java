/*
 * Checks that EpochCreator gives consecutive ids across branches and stamps each epoch with the
 * time supplier's clock, read through a fake clock.
 */
package com.ixdaro.multiversion.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import com.ixdaro.time.ITimeSupplier;
import com.selsaren.multiversion.IEpoch;

/** Epochs, created with increasing ids shared by the branches. */
public class EpochCreatorTest {

	@Test
	public void testEpochsFollowEachOther() {
		final AtomicLong now = new AtomicLong(1000);
		final ITimeSupplier time = new ITimeSupplier() {
			@Override
			public long currentTimeMillis() {
				// Each read returns the current value and then advances it by 10, so the first
				// epoch is stamped 1000.
				return now.getAndAdd(10);
			}

			@Override
			public void sleep(final long millis) {
				now.addAndGet(millis);
			}
		};
		// Starting from the initial id, the first epoch gets id 1 and the next gets 2, even though
		// it is on another branch.
		final EpochCreator creator = new EpochCreator(IEpoch.INITIAL_EPOCH_ID, time);
		final IEpoch first = creator.createNewEpoch(IEpoch.MASTER_BRANCH_NAME, false);
		final IEpoch second = creator.createNewEpoch("other", true);

		assertEquals(1, first.getId());
		assertEquals(1000, first.getTimestamp());
		assertEquals(2, second.getId());
		// The branch name and id, between asterisks.
		assertEquals("*other:2*", second.toHumanString());
		assertTrue(first.compareTo(second) < 0);
		assertEquals(first, first.clone());
	}

}

/*
 * Checks nested timers of a stopwatch and their timing table, then a single timer started twice. A
 * child is declared before either timer runs, and the child is started and stopped inside its
 * parent. The table shows the child indented under the parent, and a pure-sum parent reports the
 * cumulated duration of its child.
 */
package com.selsaren.util.timing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.util.timing.ITimer;

import java.util.logging.Level;

import org.junit.jupiter.api.Test;

/** Nested timers of a stopwatch, their parallelism and the timing table. */
public class StopWatchTest {

	@Test
	public void testNestedTimersAndTable() throws InterruptedException {
		final StopWatch stopWatch = new StopWatch();
		stopWatch.setChild("load", "query");
		stopWatch.start("query");
		stopWatch.start("load");
		Thread.sleep(2);
		final Long loadDuration = stopWatch.stop("load");
		final Long queryDuration = stopWatch.stop("query");
		assertNotNull(loadDuration);
		// Query starts before load and stops after it, so its duration cannot be shorter.
		assertTrue(queryDuration >= loadDuration);
		assertEquals(1, stopWatch.getTimer("load").getCount());

		final StringBuilder table = new StringBuilder();
		stopWatch.appendTimings(table);
		final String text = table.toString();
		// The child is indented under its parent
		assertTrue(text.indexOf("query") < text.indexOf(" load"), text);
		assertTrue(text.contains("%"), text);

		// After this, query reports the sum of its children, here load alone.
		stopWatch.setPureSum("query");
		assertEquals(stopWatch.getCumulatedDuration("load"), stopWatch.getCumulatedDuration("query"));

		// Stopping an unknown timer is an error
		assertThrows(IllegalStateException.class, () -> stopWatch.stop("unknown"));
		// Stopping more than started is only logged
		assertNull(stopWatch.stop("load"));
	}

	@Test
	public void testOverlappingMeasuresAreNotReported() {
		// Durations below 1000 log at FINE and durations from 1000 up log at INFO, as the last two
		// assertions show.
		final ITimer timer = new Timer(new TwoLevelLoggingPolicy(Level.FINE, Level.INFO, 1_000L));
		timer.start();
		// A start while already running makes two overlapping measures; both stops return
		// INCORRECT_DURATION and the parallelism is 2.
		timer.start();
		assertTrue(timer.isRunning());
		assertEquals(Timer.INCORRECT_DURATION, timer.stop());
		assertEquals(Timer.INCORRECT_DURATION, timer.stop());
		assertFalse(timer.isRunning());
		assertEquals(2, timer.getParallelism());
		// Both starts are already stopped, so a third stop throws.
		assertThrows(IllegalStateException.class, timer::stop);

		assertEquals(Level.FINE, timer.getLoggingPolicy().getLevel(999L));
		assertEquals(Level.INFO, timer.getLoggingPolicy().getLevel(1_000L));
	}
}

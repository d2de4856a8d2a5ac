/*
 * Checks deferred cleanup. A registered cleaner runs at once when no fence is held; otherwise it
 * waits until every fence acquired before its registration is released. This is tested on a local
 * collector and, through static fast fences, on the shared INSTANCE. The file also checks how
 * cleaners merge, and that direct memory reservations add to and subtract from a global total that
 * the platform limit caps.
 */
package com.selsaren.memory.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The memory-reclamation core, and the direct memory accounting. */
public class ActiveCollectorTest {

	@Test
	public void cleanersWaitForTheFencesOpenedBeforeThem() {
		final ActiveCollector collector = new ActiveCollector();
		final List<String> cleaned = new ArrayList<>();

		collector.register(() -> cleaned.add("free"));
		assertEquals(List.of("free"), cleaned, "no fence: runs at once");

		final Object reader = collector.acquireFence();
		collector.register(() -> cleaned.add("old"));
		// laterReader is acquired after "old" was registered, so it does not hold "old" back, but
		// it holds back anything registered next.
		final Object laterReader = collector.acquireFence();
		assertEquals(List.of("free"), cleaned, "held back by the reader that may still see the old memory");

		collector.releaseFence(reader);
		assertEquals(List.of("free", "old"), cleaned, "a fence opened after the registration holds nothing back");

		// "new" is registered while laterReader is still open, so it waits for that fence.
		collector.register(() -> cleaned.add("new"));
		assertEquals(2, cleaned.size());
		collector.releaseFence(laterReader);
		assertEquals(List.of("free", "old", "new"), cleaned);
	}

	@Test
	public void fastFencesHoldBackTheGlobalCollector() {
		final List<String> cleaned = new ArrayList<>();
		// A fast fence is taken statically and holds back cleaners registered on the shared
		// INSTANCE until the finally block releases it.
		final Object fence = ActiveCollector.acquireFastFence();
		try {
			ActiveCollector.INSTANCE.register(() -> cleaned.add("chunk"));
			assertEquals(List.of(), cleaned);
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
		assertEquals(List.of("chunk"), cleaned);
	}

	@Test
	public void mergeRunsTheCleanersInOrderAndSkipsEmptyOnes() {
		final List<Integer> cleaned = new ArrayList<>();
		// merge drops nulls and EMPTY_CLEANER. With nothing left it yields EMPTY_CLEANER, and with
		// one cleaner left it returns that cleaner itself rather than a wrapper.
		assertSame(ActiveCollector.EMPTY_CLEANER, ActiveCollector.merge(ActiveCollector.EMPTY_CLEANER, null));
		final Runnable single = () -> cleaned.add(0);
		assertSame(single, ActiveCollector.merge(null, single, ActiveCollector.EMPTY_CLEANER));

		// With several cleaners left, the merged cleaner runs them in argument order.
		ActiveCollector.merge(() -> cleaned.add(1), null, () -> cleaned.add(2)).run();
		assertEquals(List.of(1, 2), cleaned);
	}

	@Test
	public void reservationsCountAgainstTheDirectMemoryLimit() {
		final long before = DirectMemoryTracker.getTotalReservedMemory();
		PlatformOperations.reserveDirectMemory(1 << 20);
		try {
			assertEquals(before + (1 << 20), DirectMemoryTracker.getTotalReservedMemory());
		} finally {
			PlatformOperations.unreserveDirectMemory(1 << 20);
		}
		assertEquals(before, DirectMemoryTracker.getTotalReservedMemory());

		// Reserves 2 GiB blocks up to the limit: the one beyond it is refused and not counted.
		final int block = Integer.MAX_VALUE;
		// Whole blocks that fit in the headroom. For example, with a 4 GiB limit and nothing
		// reserved before, 4294967296 / 2147483647 = 2, so the third reservation must throw.
		final long expected = (PlatformOperations.getMaxDirectMemory() - before) / block;
		int reserved = 0;
		try {
			// The loop tries one block more than expected so that the refusal is reached; if
			// nothing throws, reserved ends at expected + 1 and the assertion after the loop
			// fails.
			while (reserved <= expected) {
				PlatformOperations.reserveDirectMemory(block);
				reserved++;
			}
		} catch (OutOfMemoryError e) {
			assertEquals(expected, reserved);
		} finally {
			// reserved counts only the blocks that succeeded, so exactly those are given back.
			for (int i = 0; i < reserved; i++) {
				PlatformOperations.unreserveDirectMemory(block);
			}
		}
		assertEquals(expected, reserved);
		assertEquals(before, DirectMemoryTracker.getTotalReservedMemory());
	}
}

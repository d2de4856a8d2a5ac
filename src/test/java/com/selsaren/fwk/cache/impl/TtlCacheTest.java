/*
 * Drives a cache with a clock the test moves by hand. A value computed on the first get stays
 * until its time to live has passed or it is invalidated, and is then recomputed; each dropped
 * value is passed once to the expiry callback. Computed values end with a counter, so every
 * recomputation can be seen.
 */
package com.selsaren.fwk.cache.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixdaro.time.ITimeSupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Values cached for their time to live, recomputed after it or once invalidated. */
public class TtlCacheTest {

	/** A clock moved by the test. */
	static class ManualClock implements ITimeSupplier {

		/**
		 * Starts at 1000 ms; the tests move it by assigning now directly.
		 */
		long now = 1_000L;

		@Override
		public long currentTimeMillis() {
			return now;
		}

		@Override
		public void sleep(long millis) {
			now += millis;
		}
	}

	@Test
	public void testValuesLiveForTheirTimeToLive() {
		final ManualClock clock = new ManualClock();
		final AtomicInteger computations = new AtomicInteger();
		final List<String> expired = new ArrayList<>();
		final TtlCache<String, String> cache = new TtlCache<>(
				k -> k + computations.incrementAndGet(),
				500L,
				(k, v) -> expired.add(v),
				clock);

		// getOrNull does not compute a value; only get does, which gives "a1".
		assertNull(cache.getOrNull("a"));
		assertEquals("a1", cache.get("a"));
		// 499 ms later the value is still within its 500 ms time to live.
		clock.now += 499;
		assertEquals("a1", cache.get("a"));
		assertEquals(1, cache.getValidItemsCount());

		// Stale from the time to live on: recomputed, the old value expired
		clock.now += 1;
		// Exactly 500 ms after it was computed, the value is no longer valid.
		assertFalse(cache.containsValidValueForKey("a"));
		assertEquals("a2", cache.get("a"));
		assertEquals(List.of("a1"), expired);

		// An invalidated value is expired, and recomputed by the next get
		cache.invalidate("a");
		assertEquals(List.of("a1", "a2"), expired);
		// getOrElse returns the fallback and computes nothing, so the next get is the one that
		// makes "a3".
		assertEquals("fallback", cache.getOrElse("a", "fallback"));
		clock.now += 1;
		assertEquals("a3", cache.get("a"));

		cache.clear();
		assertEquals(0, cache.getSize());
	}

	@Test
	public void testInvalidatedValuesExpireOnce() {
		final List<String> expired = new ArrayList<>();
		final TtlCache<String, String> cache = new TtlCache<>(k -> k + "1", TtlCache.NO_EXPIRATION, (k, v) -> expired.add(v), new ManualClock());
		assertEquals("a1", cache.get("a"));
		// invalidateAll expires "a1", and clear expires nothing further, so the callback sees "a1"
		// only once.
		cache.invalidateAll();
		cache.clear();
		assertEquals(List.of("a1"), expired);
	}

	@Test
	public void testNoExpiration() {
		final ManualClock clock = new ManualClock();
		final TtlCache<Integer, Integer> cache = new TtlCache<>(k -> k * 2, TtlCache.NO_EXPIRATION, (k, v) -> {}, clock);
		assertEquals(42, cache.get(21));
		// Even a clock jump of Long.MAX_VALUE / 2 leaves a value without expiration valid.
		clock.now += Long.MAX_VALUE / 2;
		assertEquals(1, cache.getValidItemsCount());
	}
}

/*
 * Calls DoubleCheckedLockingLazyInitializer.get from eight threads that are released together, and
 * checks that the supplier runs once and that every thread gets the same instance. The second test
 * makes the supplier throw on its first call and return null afterwards. This shows that a failure
 * leaves the initializer uninitialized so the next get tries again, while a null result counts as
 * a built value and is kept.
 */
package com.ixdaro.concurrent.util.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** A lazily built value is built once, whatever the number of threads asking for it. */
public class DoubleCheckedLockingLazyInitializerTest {

	@Test
	public void theValueIsBuiltOnceForAllThreads() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		// The latch holds every task back until all eight are submitted, so the threads reach get
		// at about the same time; a single supplier call is only meaningful under that contention.
		final CountDownLatch start = new CountDownLatch(1);
		final DoubleCheckedLockingLazyInitializer<Object> initializer = new DoubleCheckedLockingLazyInitializer<>(() -> {
			calls.incrementAndGet();
			return new Object();
		});
		assertFalse(initializer.isInitialized());
		assertEquals("UNINITIALIZED", initializer.toString());

		final ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			final List<Future<Object>> results = new ArrayList<>();
			for (int i = 0; i < 8; i++) {
				results.add(pool.submit(() -> {
					start.await();
					return initializer.get();
				}));
			}
			start.countDown();
			// Future.get waits for each task, and assertSame against the first result checks
			// identity, not mere equality.
			final Object value = results.get(0).get();
			for (Future<Object> result : results) {
				assertSame(value, result.get());
			}
		} finally {
			// shutdownNow in finally stops the pool threads even when an assertion above fails.
			pool.shutdownNow();
		}
		assertEquals(1, calls.get());
		assertTrue(initializer.isInitialized());
	}

	@Test
	public void aFailureIsRetriedAndANullValueIsKept() {
		final AtomicInteger calls = new AtomicInteger();
		final DoubleCheckedLockingLazyInitializer<String> initializer = new DoubleCheckedLockingLazyInitializer<>(() -> {
			if (calls.incrementAndGet() == 1) {
				// This checked exception reaches the caller wrapped in IxdaRoRuntimeException, as
				// the assertThrows below expects.
				throw new Exception("first attempt fails");
			}
			return null;
		});
		assertThrows(IxdaRoRuntimeException.class, initializer::get);
		assertFalse(initializer.isInitialized());

		assertNull(initializer.get());
		// The repeated get does not call the supplier again: calls ends at 2, one failed attempt
		// and one that returned null.
		assertNull(initializer.get());
		assertTrue(initializer.isInitialized());
		assertEquals(2, calls.get());
	}
}

/*
 * Checks dictionaries that give each new key the next position from 0 and return the existing
 * position for a key they already hold. The tests cover growth from a small capacity, mapping from
 * four threads at once, a wrapper that also maps null, and dictionaries of int arrays, one of them
 * seen through a coordinate permutation. The int-array dictionaries return positions packed with
 * flags in a long, which Bits unpacks.
 */
package com.selsaren.dic.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.impl.Bits;

/** Dictionaries give dense positions to their keys. */
public class DictionaryTest {

	@Test
	public void testMapGrowsAndKeepsPositions() {
		// Both start at capacity 2, so the 1000 keys force growth, and every position must survive
		// it.
		final Dictionary<String> dictionary = new Dictionary<>(2);
		final StringDictionary strings = new StringDictionary(2);
		for (int i = 0; i < 1000; i++) {
			assertEquals(i, dictionary.map("key" + i));
			assertEquals(i, strings.map("key" + i));
		}
		assertEquals(1000, dictionary.size());
		// Mapping a known key returns its position and adds nothing, so the size stays 1000.
		assertEquals(17, dictionary.map("key17"));
		assertEquals(999, strings.getPosition("key999"));
		// getPosition never adds a key; an absent key gives -1.
		assertEquals(-1, dictionary.getPosition("missing"));
		assertEquals("key500", dictionary.read(500));
		assertEquals("key500", strings.readString(500));
		// The sum is 3 only if map("a") and mapInt(3) both return 0, that is, if each fresh
		// dictionary puts its first key at position 0.
		assertEquals(3, new StrategyDictionary<String>().map("a") + new StrategyDictionary<String>().mapInt(3) + 3);
	}

	@Test
	public void testConcurrentMapping() throws Exception {
		final ChristmasDictionary<Object> dictionary = new ChristmasDictionary<>();
		final ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			final Future<?>[] futures = new Future<?>[4];
			for (int t = 0; t < futures.length; t++) {
				futures[t] = pool.submit(() -> {
					for (int i = 0; i < 5000; i++) {
						// All four threads map the same 5000 keys, so every key is raced by every
						// thread.
						dictionary.map(Integer.valueOf(i));
					}
				});
			}
			for (final Future<?> future : futures) {
				future.get(1, TimeUnit.MINUTES);
			}
		} finally {
			pool.shutdownNow();
		}
		// Every key is mapped once, at a position between 0 and the size
		assertEquals(5000, dictionary.size());
		final Set<Object> keys = new HashSet<>();
		for (int p = 0; p < 5000; p++) {
			final Object key = dictionary.read(p);
			// add fails on a duplicate, so each position holds a distinct key, and looking that
			// key up gives back the same position.
			assertTrue(keys.add(key));
			assertEquals(p, dictionary.getPosition(key));
		}
	}

	@Test
	public void testNullableAndPointDictionaries() {
		final IWritableDictionary<Object> nullable = NullableDictionary.wrap(new ChristmasDictionary<>());
		assertEquals(0, nullable.map("a"));
		// null gets a position like any other key: here 1, after "a".
		assertEquals(1, nullable.map(null));
		assertEquals(1, nullable.getPosition(null));
		assertNull(nullable.read(1));
		assertTrue(nullable.isNullable());

		final IntegerArrayDictionary points = new IntegerArrayDictionary();
		final int[] point = {1, 2};
		final long added = points.mapWithFlags(point);
		// unpack2 extracts the position from the packed result.
		assertEquals(0, Bits.unpack2(added));
		// The array is kept, so it must not be reused
		assertFalse(Bits.isSet(added, IntegerArrayDictionary.REUSABLE_INPUT_FLAG));
		// An equal but separate array finds position 0 and sets the flag, so the caller may reuse
		// this array because the dictionary does not keep it.
		final long found = points.mapWithFlags(new int[] {1, 2});
		assertTrue(Bits.isSet(found, IntegerArrayDictionary.REUSABLE_INPUT_FLAG));
		// Order matters: {2, 1} is a new key, at position 1.
		assertEquals(1, points.map(new int[] {2, 1}));
		assertArrayEquals(point, points.readCoordinates(0));
		assertTrue(points.equals(0, 1, new int[0]));
		assertFalse(points.equals(0, 1, 0));
	}

	@Test
	public void testPermutedPointDictionary() {
		final IntegerArrayDictionaryWithHash points = new IntegerArrayDictionaryWithHash(3);
		assertEquals(0, points.map(new int[] {1, 2, 3}));
		// Coordinate i of the view is coordinate mapping[i] of the points
		final IWritableDictionary<int[]> permuted = DictionaryFactory.wrapDicRecursively(points, new int[] {2, 0, 1});
		assertArrayEquals(new int[] {3, 1, 2}, permuted.read(0));
		assertEquals(0, permuted.getPosition(new int[] {3, 1, 2}));
		// {6, 4, 5} goes into the points as {4, 5, 6}: point[2] = 6, point[0] = 4, point[1] = 5.
		// That is the point at position 1.
		assertEquals(1, permuted.map(new int[] {6, 4, 5}));
		// A permuted key is found at the same position by every way of mapping it
		final IntegerArrayPermutationDictionary view = (IntegerArrayPermutationDictionary) permuted;
		assertEquals(1, Bits.unpack2(view.mapAndHash(new int[] {6, 4, 5})));
		assertEquals(1, Bits.unpack2(view.mapWithFlags(new int[] {6, 4, 5})));
		final int[] stored = new int[3];
		// Copies the stored coordinates of position 1 into the given array, showing the unpermuted
		// order.
		points.transferCoordinates(1, stored);
		assertArrayEquals(new int[] {4, 5, 6}, stored);
	}

}

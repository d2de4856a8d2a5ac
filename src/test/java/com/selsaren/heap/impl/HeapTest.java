/*
 * Checks fixed-capacity heaps of ints and doubles, some of which keep an index with each value.
 * The tests cover peek and poll order, draining through the iterator, sorting a heap that holds
 * fewer values than its capacity, and the top and bottom values of a vector. After draining or
 * sorting, each value in the backing array still sits beside its own index.
 */
package com.selsaren.heap.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.util.IPrimitiveIterator;

import org.junit.jupiter.api.Test;

/**
 * Fixed-capacity heaps, as used for the top and bottom values of vectors.
 */
class HeapTest {

	@Test
	void heapsKeepTheirOrder() {
		final MaxHeapInteger max = new MaxHeapInteger(4);
		for (final int v : new int[] {3, 9, -1, 5}) {
			max.add(v);
		}
		assertEquals(9, max.peek());
		// Polling takes 9 and then 5, which leaves 3 and -1, so the size is 2.
		assertEquals(9, max.poll());
		assertEquals(5, max.poll());
		assertEquals(2, max.size());

		final MinHeapIntegerWithIndices min = new MinHeapIntegerWithIndices(3);
		min.add(7, 0);
		min.add(2, 1);
		min.add(4, 2);
		assertEquals(2, min.peek());
		// peekIndex gives the index added with the smallest value: 2 was added at index 1.
		assertEquals(1, min.peekIndex());

		final MaxHeapDoubleWithIndices maxDoubles = new MaxHeapDoubleWithIndices(3);
		maxDoubles.add(0.5, 0);
		maxDoubles.add(2.5, 1);
		maxDoubles.add(1.5, 2);
		assertEquals(2.5, maxDoubles.peek());
		assertEquals(1, maxDoubles.peekIndex());
	}

	@Test
	void drainingKeepsEachValueWithItsIndex() {
		final MaxHeapIntegerWithIndices max = new MaxHeapIntegerWithIndices(3);
		max.add(3, 0);
		max.add(9, 1);
		max.add(5, 2);
		while (max.hasNext()) {
			max.nextInt();
		}
		// After draining, the backing array holds 3, 5, 9 in ascending order, and the indices 0,
		// 2, 1 stay paired with their values.
		assertArrayEquals(new int[] {3, 5, 9}, max.getArray());
		assertArrayEquals(new int[] {0, 2, 1}, max.getArrayIndices());

		final MinHeapIntegerWithIndices min = new MinHeapIntegerWithIndices(3);
		min.add(7, 0);
		min.add(2, 1);
		min.add(4, 2);
		while (min.hasNext()) {
			min.nextInt();
		}
		assertArrayEquals(new int[] {2, 4, 7}, min.getArray());
		assertArrayEquals(new int[] {1, 2, 0}, min.getArrayIndices());
	}

	@Test
	void sortsAHeapBelowItsCapacity() {
		final MinHeapIntegerWithIndices min = new MinHeapIntegerWithIndices(4);
		min.add(7, 0);
		min.add(2, 1);
		min.add(4, 2);
		min.sort();
		// The capacity is 4 but only three values were added, so only the first three slots are
		// compared.
		assertArrayEquals(new int[] {2, 4, 7}, Arrays.copyOf(min.getArray(), 3));
		assertArrayEquals(new int[] {1, 2, 0}, Arrays.copyOf(min.getArrayIndices(), 3));

		final MaxHeapIntegerWithIndices max = new MaxHeapIntegerWithIndices(4);
		max.add(3, 0);
		max.add(9, 1);
		max.add(5, 2);
		max.sort();
		assertArrayEquals(new int[] {3, 5, 9}, Arrays.copyOf(max.getArray(), 3));
		assertArrayEquals(new int[] {0, 2, 1}, Arrays.copyOf(max.getArrayIndices(), 3));
	}

	@Test
	void topAndBottomValuesOfAVector() {
		final ArrayIntegerVector v = ArrayIntegerVector.of(6, 1, 8, 3, 5);
		final IPrimitiveIterator top = v.topK(2);
		final int first = top.nextInt();
		final int second = top.nextInt();
		assertFalse(top.hasNext());
		// The top two of 6, 1, 8, 3, 5 are 8 and 6. Their order is not checked, only their sum,
		// 14.
		assertEquals(14, first + second);
		// The two smallest values, 1 and 3, sit at indices 1 and 3.
		assertArrayEquals(new int[] {1, 3}, v.bottomKIndices(2));
	}

}

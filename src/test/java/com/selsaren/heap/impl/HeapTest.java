package com.selsaren.heap.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.util.IPrimitiveIterator;

import org.junit.jupiter.api.Test;

/**
 * C19: fixed-capacity heaps, as used for the top and bottom values of vectors.
 */
class HeapTest {

	@Test
	void heapsKeepTheirOrder() {
		final MaxHeapInteger max = new MaxHeapInteger(4);
		for (final int v : new int[] {3, 9, -1, 5}) {
			max.add(v);
		}
		assertEquals(9, max.peek());
		assertEquals(9, max.poll());
		assertEquals(5, max.poll());
		assertEquals(2, max.size());

		final MinHeapIntegerWithIndices min = new MinHeapIntegerWithIndices(3);
		min.add(7, 0);
		min.add(2, 1);
		min.add(4, 2);
		assertEquals(2, min.peek());
		assertEquals(1, min.peekIndex());

		final MaxHeapDoubleWithIndices maxDoubles = new MaxHeapDoubleWithIndices(3);
		maxDoubles.add(0.5, 0);
		maxDoubles.add(2.5, 1);
		maxDoubles.add(1.5, 2);
		assertEquals(2.5, maxDoubles.peek());
		assertEquals(1, maxDoubles.peekIndex());
	}

	@Test
	void topAndBottomValuesOfAVector() {
		final ArrayIntegerVector v = ArrayIntegerVector.of(6, 1, 8, 3, 5);
		final IPrimitiveIterator top = v.topK(2);
		final int first = top.nextInt();
		final int second = top.nextInt();
		assertFalse(top.hasNext());
		assertEquals(14, first + second);
		assertArrayEquals(new int[] {1, 3}, v.bottomKIndices(2));
	}

}

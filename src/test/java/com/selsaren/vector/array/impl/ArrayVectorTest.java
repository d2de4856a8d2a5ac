package com.selsaren.vector.array.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.vector.IVector;
import com.selsaren.vector.impl.AbsVector;
import com.selsaren.vector.impl.PositiveVector;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Vector maths, and the views over vectors.
 */
class ArrayVectorTest {

	@Test
	void statisticsOfAVector() {
		// Sorted: -1, 2, 4, 7, 9.
		final ArrayDoubleVector v = ArrayDoubleVector.of(4, -1, 7, 2, 9);
		assertEquals(21d, v.sumDouble());
		// 21 / 5 = 4.2.
		assertEquals(4.2, v.average(), 1e-9);
		// Nearest rank: the median of 5 values is the 3rd smallest.
		assertEquals(4d, v.quantileDouble(0.5));
		assertEquals(9d, v.quantileDouble(1));
		// Nearest rank has no 0th value, so quantile 0 is refused.
		assertThrows(UnsupportedOperationException.class, () -> v.quantileDouble(0));
		// The two smallest are -1 at index 1 and 2 at index 3.
		assertArrayEquals(new int[] {1, 3}, v.bottomKIndices(2));
		// ceil(0.6 * 5) = 3, so the 3rd smallest, 4, which is at index 0.
		assertEquals(0, v.quantileIndex(0.6));

		final ArrayIntegerVector ints = ArrayIntegerVector.of(5, 1, 3);
		assertEquals(9, ints.sumInt());
		assertEquals(3, ints.quantileInt(0.5));
		assertEquals(3d, ints.quantileDouble(0.5));
	}

	@Test
	void integerVectorHashAndVariance() {
		// The hash equals Arrays.hashCode of the same ints in the same order.
		assertEquals(Arrays.hashCode(new int[] {5, 1, 3}), ArrayIntegerVector.of(5, 1, 3).hashCode());
		// Each square passes Integer.MAX_VALUE.
		assertEquals(1d, ArrayIntegerVector.of(50000, 50002).variance());
	}

	@Test
	void objectVectorKeepsLongs() {
		// 2^53 + 1 has no exact double, so a long that went through a double would lose the 1.
		final long big = (1L << 53) + 1;
		final ArrayObjectVector v = ArrayObjectVector.of(0, 0, 0);
		v.fillLong(big);
		assertEquals(big, v.read(2));
		v.fillLong(1, 2, big + 2);
		assertEquals(big + 2, v.read(1));
		v.writeLong(0, big + 4);
		assertEquals(big + 4, v.readLong(0));
	}

	@Test
	void operationsAndViews() {
		final ArrayDoubleVector v = ArrayDoubleVector.of(1, 2, 3, 4);
		// Scale, then translate: 1 * 10 + 1 = 11.
		v.scale(10d);
		v.translate(1d);
		assertArrayEquals(new double[] {11, 21, 31, 41}, v.toDoubleArray());
		// An empty sub-vector needs no view; a range past the end is refused.
		assertEquals(0, v.subVector(2, 0).size());
		// Start 3 with 2 values would pass the 4 values of the vector.
		assertThrows(IndexOutOfBoundsException.class, () -> v.subVector(3, 2));

		// Equal values, equal vectors and hash codes; the copy does not share the array.
		final IVector copy = v.cloneOnHeap();
		assertEquals(v, copy);
		assertEquals(v.hashCode(), copy.hashCode());
		// Writing the copy leaves v unchanged, so they now differ.
		copy.writeDouble(0, 0);
		assertNotEquals(v, copy);

		// Views read the values of the vector they wrap.
		final ArrayDoubleVector signed = ArrayDoubleVector.of(-2, 3, -5);
		assertArrayEquals(new double[] {2, 3, 5}, new AbsVector(signed).toDoubleArray());
		// A view hashes like an array vector of equal values.
		assertEquals(ArrayDoubleVector.of(2, 3, 5).hashCode(), new AbsVector(signed).hashCode());
		// Negative values read as 0 through the positive view.
		assertArrayEquals(new double[] {0, 3, 0}, new PositiveVector(signed).toDoubleArray());
		// Adding a view goes through its binding.
		final ArrayDoubleVector target = ArrayDoubleVector.of(1, 1, 1);
		target.plus(new AbsVector(signed));
		// 1 + 2, 1 + 3, 1 + 5.
		assertArrayEquals(new double[] {3, 4, 6}, target.toDoubleArray());
	}

}

/*
 * Checks element-wise operations whose binding is chosen from the classes of the written and the
 * read vector. An integer source into a double target gets a generated binding; a double source
 * into a float target falls back to the generic binding. Sizes that differ throw.
 */
package com.selsaren.vector.binding.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.EmptyVector;
import com.selsaren.store.Types;

import org.junit.jupiter.api.Test;

/**
 * The element-wise operations between two vectors go through the binding of their classes.
 */
class VectorBindingsTest {

	@Test
	void aggregatesThroughTheGeneratedBinding() {
		final ArrayDoubleVector target = ArrayDoubleVector.of(1, 1, 1);
		final ArrayIntegerVector source = ArrayIntegerVector.of(2, -3, 4);
		assertInstanceOf(ArrayIntegerToArrayDoubleVectorBinding.class, VectorBindings.getBinding(target, source));
		target.plus(source);
		// 1 + 2, 1 - 3 and 1 + 4.
		assertArrayEquals(new double[] {3, -2, 5}, target.toDoubleArray());
		// Only the negative source value is subtracted: -2 - (-3) gives 1, and 3 and 5 stay.
		target.minusNegativeValues(source);
		assertArrayEquals(new double[] {3, 1, 5}, target.toDoubleArray());
		// 3 * 2, 1 * -3 and 5 * 4.
		target.applyAsDouble(source, (a, b) -> a * b);
		assertArrayEquals(new double[] {6, -3, 20}, target.toDoubleArray());
	}

	@Test
	void bindingRules() {
		// No generated binding narrows a double into a float: the generic binding does it.
		final ArrayFloatVector floats = ArrayFloatVector.of(1, 2);
		assertSame(GenericVectorBinding.INSTANCE, VectorBindings.getBinding(floats, ArrayDoubleVector.of(0.5, 0.25)));
		floats.plus(ArrayDoubleVector.of(0.5, 0.25));
		// The generic binding adds the doubles into the floats: 1 + 0.5 and 2 + 0.25.
		assertArrayEquals(new float[] {1.5f, 2.25f}, floats.toFloatArray());

		// The written vector must hold as many values as the read one.
		final ArrayLongVector shorter = ArrayLongVector.of(1);
		assertThrows(IndexOutOfBoundsException.class, () -> shorter.plus(ArrayLongVector.of(1, 2)));
		// An empty long vector and a one-value vector differ in size, so the generic copy throws
		// too.
		assertThrows(IndexOutOfBoundsException.class,
				() -> GenericVectorBinding.INSTANCE.copyFrom(EmptyVector.emptyVector(Types.TYPE_LONG), shorter));
	}

}

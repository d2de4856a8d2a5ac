package com.ixdaro.tech.jdbc.internal.read;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

/**
 * Reads a JSON array of numbers into a vector of {@code int}s.
 */
public class JsonIntegerArrayReader extends AJsonArrayReader<int[]> {

	public JsonIntegerArrayReader() {
		// The primitive class makes Jackson fill an int[] directly, with no boxed elements.
		super(int[].class);
	}

	@Override
	protected IVector toVector(final int[] array) {
		return new ArrayIntegerVector(array);
	}
}

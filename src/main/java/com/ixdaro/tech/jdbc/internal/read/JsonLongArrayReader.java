package com.ixdaro.tech.jdbc.internal.read;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

/**
 * Reads a JSON array of numbers into a vector of {@code long}s.
 */
public class JsonLongArrayReader extends AJsonArrayReader<long[]> {

	public JsonLongArrayReader() {
		// The primitive class makes Jackson fill a long[] directly, with no boxed elements.
		super(long[].class);
	}

	@Override
	protected IVector toVector(final long[] array) {
		return new ArrayLongVector(array);
	}
}

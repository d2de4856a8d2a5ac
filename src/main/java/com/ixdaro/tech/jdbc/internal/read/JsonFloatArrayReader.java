package com.ixdaro.tech.jdbc.internal.read;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

/**
 * Reads a JSON array of numbers into a vector of {@code float}s.
 */
public class JsonFloatArrayReader extends AJsonArrayReader<float[]> {

	public JsonFloatArrayReader() {
		// The primitive class makes Jackson fill a float[] directly, with no boxed elements.
		super(float[].class);
	}

	@Override
	protected IVector toVector(final float[] array) {
		return new ArrayFloatVector(array);
	}
}

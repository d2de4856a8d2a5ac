package com.ixdaro.tech.jdbc.internal.read;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

/**
 * Reads a JSON array of numbers into a vector of {@code double}s.
 */
public class JsonDoubleArrayReader extends AJsonArrayReader<double[]> {

	public JsonDoubleArrayReader() {
		// The primitive class makes Jackson fill a double[] directly, with no boxed elements.
		super(double[].class);
	}

	@Override
	protected IVector toVector(final double[] array) {
		return new ArrayDoubleVector(array);
	}
}

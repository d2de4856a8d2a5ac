package com.ixdaro.tech.jdbc.internal.read;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

/**
 * Reads a native SQL array of numbers into a vector of {@code double}s; null elements are read as 0.
 */
public class JdbcDoubleArrayReader extends AJdbcArrayReader {

	/** What to do with an array holding only nulls. */
	private final JdbcReaderUtils.ArrayWithOnlyNullBehavior onlyNullBehavior;

	/**
	 * With a null behavior, an array of only nulls is read as a vector of zeros.
	 */
	public JdbcDoubleArrayReader(final JdbcReaderUtils.ArrayWithOnlyNullBehavior onlyNullBehavior) {
		this.onlyNullBehavior = onlyNullBehavior;
	}

	@Override
	protected IVector read(final Object[] elements) {
		// This check runs before the conversion: with RETURN_NULL, [null, null] gives null instead
		// of [0.0, 0.0]. An empty array still gives an empty vector.
		if (this.onlyNullBehavior == JdbcReaderUtils.ArrayWithOnlyNullBehavior.RETURN_NULL
				&& JdbcReaderUtils.hasOnlyNulls(elements)) {
			return null;
		}
		final double[] values = new double[elements.length];
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] != null) {
				// Null elements are skipped and keep the default 0.0 of the new array. Non-numeric
				// elements fail the cast with a ClassCastException.
				values[i] = ((Number) elements[i]).doubleValue();
			}
		}
		return new ArrayDoubleVector(values);
	}
}

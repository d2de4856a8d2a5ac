package com.ixdaro.tech.jdbc.internal.read;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayObjectVector;

/**
 * Reads a native SQL array into a vector of objects, its elements kept as the driver gives them.
 */
public class JdbcObjectArrayReader extends AJdbcArrayReader {

	@Override
	protected IVector read(final Object[] elements) {
		// There is no only-null check here: null elements, and arrays holding only nulls, are kept
		// as given.
		return new ArrayObjectVector(elements);
	}
}

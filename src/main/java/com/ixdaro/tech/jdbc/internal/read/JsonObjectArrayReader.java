package com.ixdaro.tech.jdbc.internal.read;

import com.fasterxml.jackson.databind.type.TypeFactory;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayObjectVector;

/**
 * Reads a JSON array into a vector of objects whose elements are parsed as the given class.
 */
public class JsonObjectArrayReader extends AJsonArrayReader<Object[]> {

	public JsonObjectArrayReader(final Class<?> contentClass) {
		// The element class fixes the parsed type: String.class gives a String[], so elements are
		// not left to the maps and lists Jackson builds for Object.
		super(TypeFactory.defaultInstance().constructArrayType(contentClass));
	}

	@Override
	protected IVector toVector(final Object[] array) {
		return new ArrayObjectVector(array);
	}
}

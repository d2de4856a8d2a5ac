package com.ixdaro.tech.jdbc.internal.read;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import org.junit.jupiter.api.Test;

/**
 * Vectors gathered in SQL are read back from their JSON text.
 */
class JsonArrayReaderTest {

	/** Null elements of a primitive array are read as 0; a null text is a null vector. */
	@Test
	void readsPrimitiveArrays() {
		assertArrayEquals(new double[] {1.5, 0, 2}, new JsonDoubleArrayReader().read("[1.5,null,2]").toDoubleArray());
		// Longs come back boxed, as Long.
		assertArrayEquals(new Object[] {3L, 4L}, new JsonLongArrayReader().read("[3,4]").toArray());
		assertNull(new JsonDoubleArrayReader().read(null));
	}

	/** Object elements are parsed as the given class. */
	@Test
	void readsObjectArraysAsTheirContentClass() {
		// Null object elements stay null, unlike primitive ones.
		assertArrayEquals(new Object[] {"a", null}, new JsonObjectArrayReader(String.class).read("[\"a\",null]").toArray());
		// A string element cannot be read as a Boolean.
		assertThrows(IxdaRoRuntimeException.class, () -> new JsonObjectArrayReader(Boolean.class).read("[\"a\"]"));
	}
}

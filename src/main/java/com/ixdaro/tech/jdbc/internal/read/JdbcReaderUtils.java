package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 * Helpers shared by the readers turning SQL arrays, native or written as JSON, into vectors.
 */
public class JdbcReaderUtils {

	/** Parser of the JSON arrays. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JdbcReaderUtils() {
		// static class
	}

	/**
	 * What to do with a native array holding only nulls.
	 */
	public enum ArrayWithOnlyNullBehavior {
		/** The array is read as {@code null}. */
		RETURN_NULL
	}

	/**
	 * Returns the elements of an array given by a driver, whatever the class of its elements, as
	 * objects.
	 *
	 * @param array an array of objects or of primitives
	 * @return its elements
	 */
	public static Object[] toObjects(final Object array) {
		// An Object[] is returned as is, not copied, so callers share the array given by the
		// driver.
		if (array instanceof Object[]) {
			return (Object[]) array;
		}
		// Primitive arrays are boxed one element at a time, e.g. int[]{1, 2} gives Integer 1 and
		// Integer 2. A non-array argument makes Array.getLength throw IllegalArgumentException.
		final Object[] elements = new Object[Array.getLength(array)];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = Array.get(array, i);
		}
		return elements;
	}

	/**
	 * @return whether the array is not empty and holds only nulls
	 */
	public static boolean hasOnlyNulls(final Object[] elements) {
		// An empty array does not count as holding only nulls, so it still reads as an empty
		// vector.
		return elements.length > 0 && Arrays.stream(elements).allMatch(Objects::isNull);
	}

	/**
	 * Parses a JSON array. Missing or null elements of primitive arrays are read as 0.
	 *
	 * @param json the JSON text
	 * @param type the type of the array
	 * @return the array
	 */
	public static <T> T parseJsonArray(final String json, final JavaType type) {
		try {
			// A single shared ObjectMapper serves every reader; Jackson allows reading from one
			// configured mapper on several threads at once.
			return MAPPER.readValue(json, type);
		} catch (final IOException e) {
			// The whole JSON text goes into the message, so the failing value can be seen in the
			// log.
			throw new IxdaRoRuntimeException("Cannot read the JSON array " + json, e);
		}
	}
}

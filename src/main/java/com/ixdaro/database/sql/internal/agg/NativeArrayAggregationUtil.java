package com.ixdaro.database.sql.internal.agg;

import com.ixdaro.type.IFieldType;

public class NativeArrayAggregationUtil {

	private NativeArrayAggregationUtil() {
	}

	/**
	 *
	 * @param type The type to check
	 * @throws IllegalArgumentException if given type is not an array
	 */
	public static void ensureIsArrayOrThrow(IFieldType type)
			throws IllegalArgumentException {
		// Array-ness is checked only through IFieldType.isArray, so the element type is never
		// inspected.
		if (!type.isArray()) {
			throw new IllegalArgumentException("Expected an array type, but got " + type);
		}
	}
}

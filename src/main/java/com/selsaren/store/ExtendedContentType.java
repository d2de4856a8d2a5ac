package com.selsaren.store;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Enumeration of the expanded types supported by the data store.
 * 
 * This enum defines the supported scalar and array types, derived from the {@link Types data types}.
 * 
 *
 */
public enum ExtendedContentType {

	BOOLEAN,
	INTEGER,
	LONG,
	FLOAT,
	DOUBLE,
	STRING,
	OBJECT,
	BOOLEAN_ARRAY,
	INTEGER_ARRAY,
	LONG_ARRAY,
	FLOAT_ARRAY,
	DOUBLE_ARRAY,
	STRING_ARRAY,
	OBJECT_ARRAY;

	private final boolean isArray;

	private ExtendedContentType() {
		// Array-ness comes from the constant name, so every array constant must end in "_ARRAY"
		// and no scalar constant may.
		this.isArray = name().endsWith("_ARRAY");
	}

	public boolean isArray() {
		return this.isArray;
	}

	public static ExtendedContentType fromType(int dataType) {
		final int contentType = Types.getContentType(dataType);
		// The array flag is read from the full data type, while both switches map the same content
		// codes; only the branch decides scalar or array.
		if (Types.isArray(dataType)) {
			switch (contentType) {
				case 0:
					return BOOLEAN_ARRAY;
				case 48:
					return INTEGER_ARRAY;
				case 96:
					return DOUBLE_ARRAY;
				case 80:
					return FLOAT_ARRAY;
				case 64:
					return LONG_ARRAY;
				case 128:
					return OBJECT_ARRAY;
				case 144:
					return STRING_ARRAY;
				default:
					// Unknown content codes are rejected instead of falling back to OBJECT.
					throw new IllegalArgumentException(
							"Unknown data type: " + dataType + "(" + Types.toString(dataType) + ")");
			}
		} else {
			switch (contentType) {
				case 0:
					return BOOLEAN;
				case 48:
					return INTEGER;
				case 96:
					return DOUBLE;
				case 80:
					return FLOAT;
				case 64:
					return LONG;
				case 128:
					return OBJECT;
				case 144:
					return STRING;
				default:
					throw new IllegalArgumentException(
							"Unknown data type: " + dataType + "(" + Types.toString(dataType) + ")");
			}
		}
	}

	/**
	 * Gets the type of the array elements.
	 * 
	 * @return the element type of the array
	 * @throws IllegalArgumentException if the current type is {@link #isArray() not an array}
	 */
	public ExtendedContentType resolveArrayInnerType() {
		if(!isArray()) {
			final String message = MessageUtil.formMessage("Content type {0} must be an array", this);
			throw new IllegalArgumentException(message);
		}
		switch (this) {
			case BOOLEAN_ARRAY:
				return BOOLEAN;
			case INTEGER_ARRAY:
				return INTEGER;
			case LONG_ARRAY:
				return LONG;
			case FLOAT_ARRAY:
				return FLOAT;
			case DOUBLE_ARRAY:
				return DOUBLE;
			case STRING_ARRAY:
				return STRING;
			// Non-arrays are rejected above, so this branch only ever receives OBJECT_ARRAY.
			default:
				return OBJECT;
		}
	}
}

package com.ixdaro.tech.monitoring.internal;

/**
 * Type codes of monitoring attributes. They follow the layout of the store's type codes, so that
 * the type of a stored primitive, or of a vector's components, reads as an attribute type.
 */
public final class AttributeTypes {

	/** Multiplier moving a content type into the content zone */
	private static final int ZONE_JAVATYPE = 256;
	/** The array flag */
	private static final int MASK_ARRAY = ZONE_JAVATYPE;
	/** The primitive flag */
	private static final int MASK_PRIMITIVE = ZONE_JAVATYPE << 1;
	/** The content zone */
	private static final int MASK_CONTENT = 0xf000;

	/** Boolean content */
	public static final int CONTENT_BOOLEAN = 0x00;
	/** Int content */
	public static final int CONTENT_INT = 0x30;
	/** Long content */
	public static final int CONTENT_LONG = 0x40;
	/** Float content */
	public static final int CONTENT_FLOAT = 0x50;
	/** Double content */
	public static final int CONTENT_DOUBLE = 0x60;
	/** Object content, also the physical type of any array */
	public static final int CONTENT_OBJECT = 0x80;
	/** String content */
	public static final int CONTENT_STRING = 0x90;

	/** A primitive {@code boolean} */
	public static final int TYPE_BOOLEAN = createType(CONTENT_BOOLEAN, false, true);
	/** A primitive {@code int} */
	public static final int TYPE_INT = createType(CONTENT_INT, false, true);
	/** A primitive {@code long} */
	public static final int TYPE_LONG = createType(CONTENT_LONG, false, true);
	/** A primitive {@code float} */
	public static final int TYPE_FLOAT = createType(CONTENT_FLOAT, false, true);
	/** A primitive {@code double} */
	public static final int TYPE_DOUBLE = createType(CONTENT_DOUBLE, false, true);
	/** A {@code String} */
	public static final int TYPE_STRING = createType(CONTENT_STRING, false, false);

	private AttributeTypes() {}

	/**
	 * Builds a type code.
	 *
	 * @param contentType one of the {@code CONTENT_*} codes
	 * @param array {@code true} for an array of that content
	 * @param primitive {@code true} for a primitive content
	 * @return the type code
	 */
	public static int createType(final int contentType, final boolean array, final boolean primitive) {
		// Content codes must be multiples of 0x10 below 0x100. 0x30 * 256 = 0x3000 stays inside
		// MASK_CONTENT, whereas 0x31 * 256 = 0x3100 would set the array bit.
		int type = contentType * ZONE_JAVATYPE;
		if (array) {
			type |= MASK_ARRAY;
		}
		if (primitive) {
			// Worked example: TYPE_INT = 0x3000 | 0x200 | 0x30 = 0x3230. TYPE_STRING = 0x9000 |
			// 0x90 = 0x9090.
			type |= MASK_PRIMITIVE;
		}
		// The low byte holds the physical type: the content itself for a primitive or a string,
		// an object for anything else.
		if (!array && (primitive || contentType == CONTENT_STRING)) {
			return type | contentType;
		}
		// Example: an array of doubles built with primitive set gives 0x6000 | 0x100 | 0x200 |
		// 0x80 = 0x6380.
		return type | CONTENT_OBJECT;
	}

	/**
	 * @param type a type code
	 * @return its {@code CONTENT_*} code
	 */
	public static int getContentType(final int type) {
		// Example: (0x3230 & 0xf000) / 256 = 0x3000 / 256 = 0x30, that is CONTENT_INT.
		return (type & MASK_CONTENT) / ZONE_JAVATYPE;
	}

	/**
	 * @param type a type code
	 * @return {@code true} for an array type
	 */
	public static boolean isArray(final int type) {
		return (type & MASK_ARRAY) != 0;
	}

	/**
	 * @param type a type code
	 * @return {@code true} for a primitive content
	 */
	public static boolean isPrimitive(final int type) {
		return (type & MASK_PRIMITIVE) != 0;
	}
}

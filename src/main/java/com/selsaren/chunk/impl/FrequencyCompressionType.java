package com.selsaren.chunk.impl;

/**
 * The kinds of chunks that may be compressed by frequent value. Each kind is one bit of the
 * activation word read from the properties.
 */
public enum FrequencyCompressionType {

	/** Chunks of ints. */
	INTEGER,
	/** Chunks of longs. */
	LONG,
	/** Chunks of floats. */
	FLOAT,
	/** Chunks of doubles. */
	DOUBLE,
	/** Chunks of objects. */
	OBJECT;

	/** The activation word enabling every kind. */
	public static final int DEFAULT_COMPRESSIONS = (1 << values().length) - 1;

	/**
	 * Returns the bit of this kind in the activation word.
	 *
	 * @return the bit of this kind
	 */
	public int getMask() {
		// The bit follows the ordinal, so reordering the constants changes what a stored word
		// enables. With five kinds the default word is 31, all bits set.
		return 1 << ordinal();
	}

	/**
	 * Whether this kind is enabled in the given activation word.
	 *
	 * @param controlWord the activation word
	 * @return true when the bit of this kind is set
	 */
	public boolean isEnabled(final int controlWord) {
		// Example: word 5, binary 101, enables INTEGER and FLOAT.
		return (controlWord & getMask()) != 0;
	}

}

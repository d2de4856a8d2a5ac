package com.selsaren.index.impl;

/**
 * Helpers packing two ints in a long, and testing bits.
 */
public class Bits {

	private Bits() {}

	/**
	 * @param high the int kept in the upper 32 bits
	 * @param low the int kept in the lower 32 bits
	 * @return both ints in one long
	 */
	public static long pack(final int high, final int low) {
		// The mask stops a negative low int from setting the upper bits through sign extension.
		return ((long) high << 32) | (low & 0xFFFFFFFFL);
	}

	/**
	 * @param packed a long made by {@link #pack(int, int)}
	 * @return the int of its upper 32 bits
	 */
	public static int unpack1(final long packed) {
		return (int) (packed >>> 32);
	}

	/**
	 * @param packed a long made by {@link #pack(int, int)}
	 * @return the int of its lower 32 bits
	 */
	public static int unpack2(final long packed) {
		return (int) packed;
	}

	/**
	 * @param value a value
	 * @param flags some bits
	 * @return true if any of these bits is set in the value
	 */
	public static boolean isSet(final long value, final long flags) {
		return (value & flags) != 0;
	}

	/**
	 * @param bitCount a number of bits
	 * @return the number of longs holding that many bits
	 */
	public static int longWordCount(final int bitCount) {
		// This rounds up: 65 bits need 2 longs, 0 bits need 0. The unsigned shift keeps the result
		// right even when the sum overflows an int.
		return (bitCount + Long.SIZE - 1) >>> 6;
	}

}

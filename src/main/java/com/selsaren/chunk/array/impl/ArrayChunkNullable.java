package com.selsaren.chunk.array.impl;

import java.util.Arrays;

/**
 * Implementation of a nullable chunk.
 *
 * In order to manage whether a value is null or not, we use a lookup table holding one bit per position: a 1 means not null, a 0 means null.
 * To know whether a value is null or not, we divide its position by 64 to find its Long and test the corresponding bit in it.
 *
 */
public class ArrayChunkNullable {
	/**
	 * Creates a new lookup table with a capacity enough to hold the null/not null value of all the elements in a chunk.
	 * We divide the capacity by 64 to get the number of null slots to store, increased by 1 if we couldn't divide it evenly.
	 * @param capacity The size of the chunks, in number of elements.
	 * @return The newly created lookup table of the correct size, filled exclusively with 0 (all values null).
	 */
	public static long[] createNullable(int capacity) {
		// Number of whole 64-bit words; one more is added when capacity is not a multiple of 64,
		// e.g. 130 gives 2 + 1 = 3.
		final int floor = capacity >>> 6;
		if (floor << 6 != capacity) {
			return new long[floor + 1];
		} else {
			return new long[floor];
		}
	}

	/**
	 * Checks if a given value is null.
	 * We shift the position by 6 to the right to have the index of the Long in the lookup table
	 * We then create a Long which is equal to 1 shifted (position modulo 64) times to the left
	 * The value is null if the corresponding bit of the Long contained in the lookup table is 0
	 * @param position The position of the value we want to check in the chunk.
	 */
	public static boolean isNull(long[] nullable, int position) {
		// Position / 64 picks the word and position & 63 the bit; a position past capacity can
		// still fall in the last padded word without an exception.
		final long bucket = nullable[position >>> 6];
		return 0 == (1L << (position & 0x3F) & bucket);
	}

	/**
	 * Sets a value to null.
	 * We shift the position by 6 to the right to have the index of the Long in the lookup table
	 * We then create a long which is equal to 1 shifted (position modulo 64) times to the left
	 * We then do a bitwise AND with its complement on the number contained in the lookup table,
	 * resulting in the corresponding bit being replaced by a 0, representing that the value is indeed null.
	 * @param position The position of the value we want to set to null.
	 */
	public static void setNull(long[] nullable, int position) {
		final int bucketPosition = position >>> 6;
		final int bucketIndex = position & 0x3F;
		// Clears only this bit; other positions in the same word are unchanged. Not atomic under
		// concurrent writers.
		nullable[bucketPosition] &= ~(1L << bucketIndex);
	}

	/**
	 * Sets the bit of the given position to one in one of the Longs of the lookup table.
	 * @param nullable Lookup table.
	 * @param position Index of the position in one of the longs of the lookup table.
	 */
	public static void setNotNull(long[] nullable, int position) {
		final int bucketPosition = position >>> 6;
		final int bucketIndex = position & 0x3F;
		nullable[bucketPosition] |= 1L << bucketIndex;
	}

	/**
	 * Sets all the elements in the lookup table to 0.
	 * @param nullable The lookup table.
	 */
	public static void clear(long[] nullable) {
		// Resets every position to null, since 0 means null.
		Arrays.fill(nullable, 0);
	}
}

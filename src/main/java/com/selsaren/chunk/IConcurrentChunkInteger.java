package com.selsaren.chunk;

/**
 * A chunk of ints that can be read and written by several threads.
 */
public interface IConcurrentChunkInteger extends IChunkInteger {

	/** Reads the value at the given position with volatile semantics. */
	int readIntVolatile(int position);

	/** Writes the value at the given position with volatile semantics. */
	void writeIntVolatile(int position, int value);

	/**
	 * Atomically replaces the value at the given position if it equals the expected value.
	 *
	 * @return true when the value was replaced
	 */
	boolean compareAndSet(int position, int expectedValue, int updatedValue);

}

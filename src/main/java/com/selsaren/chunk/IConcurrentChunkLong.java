package com.selsaren.chunk;

/**
 * A chunk of longs that can be read and written by several threads.
 */
public interface IConcurrentChunkLong extends IChunkLong {

	/** Reads the value at the given position with volatile semantics. */
	long readLongVolatile(int position);

	/** Writes the value at the given position with volatile semantics. */
	void writeLongVolatile(int position, long value);

	/**
	 * Atomically replaces the value at the given position if it equals the expected value.
	 *
	 * @return true when the value was replaced
	 */
	boolean compareAndSet(int position, long expectedValue, long updatedValue);

}

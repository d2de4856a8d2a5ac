package com.selsaren.buf;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Allocates the {@code java.nio} buffers holding the data of buffer chunks and vectors. The
 * buffers are read and written with absolute positions, from index 0 to their capacity.
 */
public interface IBufferAllocator {

	/**
	 * @param size the number of bytes
	 * @return a new buffer of that capacity
	 */
	ByteBuffer allocateByteBuffer(int size);

	/**
	 * @param size the number of shorts
	 * @return a new buffer of that capacity
	 */
	ShortBuffer allocateShortBuffer(int size);

	/**
	 * @param size the number of ints
	 * @return a new buffer of that capacity
	 */
	IntBuffer allocateIntBuffer(int size);

	/**
	 * @param size the number of longs
	 * @return a new buffer of that capacity
	 */
	LongBuffer allocateLongBuffer(int size);

	/**
	 * @param size the number of floats
	 * @return a new buffer of that capacity
	 */
	FloatBuffer allocateFloatBuffer(int size);

	/**
	 * @param size the number of doubles
	 * @return a new buffer of that capacity
	 */
	DoubleBuffer allocateDoubleBuffer(int size);
}

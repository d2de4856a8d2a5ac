package com.selsaren.buf.impl;

import com.selsaren.buf.IBufferAllocator;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * {@link IBufferAllocator} of direct buffers, in the native byte order. Their memory counts in
 * the JDK's direct memory, and is freed once the buffers are garbage collected.
 */
public class DirectBufferAllocator implements IBufferAllocator {

	/**
	 * @param buffer a direct buffer
	 * @return the bytes of direct memory the buffer holds
	 */
	public static long getAllocatedMemory(final Buffer buffer) {
		// The cast to long comes before the multiplication. Otherwise 300,000,000 longs would give
		// 2,400,000,000 bytes, which overflows an int.
		return (long) buffer.capacity() * elementSize(buffer);
	}

	/**
	 * @param buffer a buffer
	 * @return the size in bytes of one of its elements
	 */
	protected static int elementSize(final Buffer buffer) {
		if (buffer instanceof ByteBuffer) {
			return Byte.BYTES;
		} else if (buffer instanceof ShortBuffer) {
			return Short.BYTES;
		} else if (buffer instanceof IntBuffer) {
			return Integer.BYTES;
		} else if (buffer instanceof LongBuffer) {
			return Long.BYTES;
		} else if (buffer instanceof FloatBuffer) {
			return Float.BYTES;
		} else if (buffer instanceof DoubleBuffer) {
			return Double.BYTES;
		} else {
			// Any other buffer kind, in practice a CharBuffer, counts 2 bytes per element.
			return Character.BYTES;
		}
	}

	@Override
	public ByteBuffer allocateByteBuffer(final int size) {
		// A ByteBuffer is big-endian by default. Setting native order here also gives it to the
		// typed views made below.
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	@Override
	public ShortBuffer allocateShortBuffer(final int size) {
		return allocateByteBuffer(size * Short.BYTES).asShortBuffer();
	}

	@Override
	public IntBuffer allocateIntBuffer(final int size) {
		return allocateByteBuffer(size * Integer.BYTES).asIntBuffer();
	}

	@Override
	public LongBuffer allocateLongBuffer(final int size) {
		// size * Long.BYTES is an int product, so size must stay at or below Integer.MAX_VALUE /
		// 8. The view takes the native order of the byte buffer.
		return allocateByteBuffer(size * Long.BYTES).asLongBuffer();
	}

	@Override
	public FloatBuffer allocateFloatBuffer(final int size) {
		return allocateByteBuffer(size * Float.BYTES).asFloatBuffer();
	}

	@Override
	public DoubleBuffer allocateDoubleBuffer(final int size) {
		return allocateByteBuffer(size * Double.BYTES).asDoubleBuffer();
	}
}

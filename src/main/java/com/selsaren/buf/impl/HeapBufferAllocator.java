/*
 * Hands out heap-backed buffers from the java.nio allocate factories, sized in elements; Buffers
 * uses it to rebuild serialized buffers that were not direct.
 */
package com.selsaren.buf.impl;

import com.selsaren.buf.IBufferAllocator;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * {@link IBufferAllocator} of buffers backed by arrays on the heap.
 */
public class HeapBufferAllocator implements IBufferAllocator {

	@Override
	public ByteBuffer allocateByteBuffer(final int size) {
		// No byte order is set, so this buffer keeps the big-endian default, unlike the direct
		// allocator's native order.
		return ByteBuffer.allocate(size);
	}

	@Override
	public ShortBuffer allocateShortBuffer(final int size) {
		// Each typed buffer gets its own array, not a view over a byte buffer.
		return ShortBuffer.allocate(size);
	}

	@Override
	public IntBuffer allocateIntBuffer(final int size) {
		return IntBuffer.allocate(size);
	}

	@Override
	public LongBuffer allocateLongBuffer(final int size) {
		return LongBuffer.allocate(size);
	}

	@Override
	public FloatBuffer allocateFloatBuffer(final int size) {
		return FloatBuffer.allocate(size);
	}

	@Override
	public DoubleBuffer allocateDoubleBuffer(final int size) {
		return DoubleBuffer.allocate(size);
	}
}

/*
 * Checks chunks backed by buffers: an on-heap double chunk supports write, add and capacity, and
 * an off-heap int chunk reports the off-heap memory it retains and is released through destroy. It
 * also checks that a nullable double chunk keeps null flags that survive a read followed by a
 * write.
 */
package com.selsaren.chunk.buffer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.buf.impl.HeapBufferAllocator;
import com.selsaren.chunk.IChunk;

import org.junit.jupiter.api.Test;

/**
 * Chunks held in buffers, on or off the heap.
 */
class BufferChunkTest {

	@Test
	void buffersHoldTheValues() {
		final BufferChunkDouble onHeap = new BufferChunkDouble(32, new HeapBufferAllocator());
		onHeap.writeDouble(31, 2.5);
		// addDouble adds to the stored value: 2.5 + 1 = 3.5, in row 31, the last of 32.
		onHeap.addDouble(31, 1d);
		assertEquals(3.5, onHeap.readDouble(31));
		assertEquals(32, onHeap.capacity());

		final BufferChunkPrimitiveInts offHeap = new BufferChunkPrimitiveInts(32, new DirectBufferAllocator());
		offHeap.writeInt(0, -7);
		assertEquals(-7, offHeap.readInt(0));
		assertTrue(offHeap.getMemoryStatistic().getRetainedOffHeap() > 0);
		// destroy returns an action, and it is run here so the chunk's off-heap buffer is released
		// when the test ends.
		offHeap.destroy().run();
	}

	@Test
	void nullableBufferChunk() {
		final BufferChunkDoubleNullable chunk = new BufferChunkDoubleNullable(16, new HeapBufferAllocator());
		chunk.writeDouble(1, 4d);
		chunk.write(2, null);
		assertFalse(chunk.isNull(1));
		assertTrue(chunk.isNull(2));
		final IChunk<Double> copy = new BufferChunkDoubleNullable(16, new HeapBufferAllocator());
		// Reading the null row gives null, and writing that null marks the copy's row as null.
		copy.write(0, chunk.read(2));
		assertTrue(copy.isNull(0));
	}

}

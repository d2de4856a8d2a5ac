/*
 * Checks the Buffers helpers: per-row bit flags kept in a LongBuffer across the boundary between
 * two words, zeroing, and the memory a direct allocation reports. It also checks that serialized
 * int buffers keep both their contents and whether they were direct or heap, and that an allocator
 * can be created from its class name.
 */
package com.selsaren.buf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.junit.jupiter.api.Test;

import com.selsaren.buf.IBufferAllocator;

/** The buffers of buffer chunks, their null flags and their serialization. */
public class BuffersTest {

	@Test
	public void bitsAreReadWrittenAndCleared() {
		final LongBuffer flags = new DirectBufferAllocator().allocateLongBuffer(2);
		Buffers.writeBit(flags, 0, 1);
		// Bits 63 and 64 lie on either side of the boundary between the two longs; clearing bit 0
		// afterwards must leave both set.
		Buffers.writeBit(flags, 63, 1);
		Buffers.writeBit(flags, 64, 1);
		Buffers.writeBit(flags, 0, 0);
		assertEquals(0, Buffers.readBit(flags, 0));
		assertEquals(1, Buffers.readBit(flags, 63));
		assertEquals(1, Buffers.readBit(flags, 64));
		assertEquals(0, Buffers.readBit(flags, 65));
		// Two longs of 8 bytes each make 16 bytes.
		assertEquals(16L, DirectBufferAllocator.getAllocatedMemory(flags));

		Buffers.zeroize(flags);
		assertEquals(0, Buffers.readBit(flags, 63));
		assertEquals(0, Buffers.readBit(flags, 64));
	}

	@Test
	public void buffersAreReadBackAsWrittenWithTheirKind() throws IOException, ClassNotFoundException {
		final IntBuffer direct = new DirectBufferAllocator().allocateIntBuffer(3);
		final IntBuffer heap = new HeapBufferAllocator().allocateIntBuffer(2);
		for (int i = 0; i < 3; i++) {
			direct.put(i, -i * 1000);
		}
		heap.put(1, 42);

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// Both buffers go to one stream and are read back in the same order, so the first read
			// returns the direct buffer.
			Buffers.writeExternal(direct, out);
			Buffers.writeExternal(heap, out);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			final IntBuffer directCopy = Buffers.readExternalInt(in);
			final IntBuffer heapCopy = Buffers.readExternalInt(in);
			assertTrue(directCopy.isDirect());
			// IntBuffer.equals compares the remaining elements, so this checks the contents 0,
			// -1000 and -2000.
			assertEquals(direct, directCopy);
			assertFalse(heapCopy.isDirect());
			assertEquals(heap, heapCopy);
		}

		final IBufferAllocator allocator = Buffers.createAllocator(DirectBufferAllocator.class.getName());
		assertTrue(allocator.allocateDoubleBuffer(1).isDirect());
	}
}

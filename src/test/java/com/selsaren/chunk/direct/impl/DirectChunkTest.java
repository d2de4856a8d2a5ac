package com.selsaren.chunk.direct.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.direct.allocator.impl.UnsafeNativeMemoryAllocator;

import org.junit.jupiter.api.Test;

/**
 * Chunks held in native memory, taken from a native memory allocator and given back to it.
 */
class DirectChunkTest {

	private final INativeMemoryAllocator allocator = new UnsafeNativeMemoryAllocator();

	@Test
	void nativeChunksHoldTheValues() {
		final DirectChunkDouble doubles = new DirectChunkDouble(100, this.allocator);
		assertEquals(100, doubles.capacity());
		// A new chunk reads 0 in every row.
		assertEquals(0d, doubles.readDouble(99));
		doubles.writeDouble(99, -2.5);
		assertEquals(-2.5, doubles.readDouble(99));
		// 100 doubles of 8 bytes each is 800 bytes.
		assertEquals(800, doubles.getMemoryStatistic().getRetainedOffHeap());
		// The memory is given back once, however often the cleaner runs.
		final Runnable cleaner = doubles.destroy();
		cleaner.run();
		cleaner.run();

		// Values of more bits than the chunk has move it to a wider chunk.
		final DirectChunkPositiveInteger positive = new DirectChunkPositiveInteger(64, 1, this.allocator);
		positive.writeInt(3, 1);
		// 300 needs 9 bits, more than the 1 bit the chunk starts with; the 1 written before must
		// survive the widening.
		positive.writeInt(4, 300);
		assertEquals(1, positive.readInt(3));
		assertEquals(300, positive.readInt(4));
		positive.destroy().run();
	}

	@Test
	void fillWithMinusOne() {
		final DirectChunkDouble doubles = new DirectChunkDouble(4, this.allocator);
		// Every row is filled, up to the last one.
		doubles.fill(-1.);
		assertEquals(-1., doubles.readDouble(3));
		doubles.destroy().run();
		final DirectChunkFloat floats = new DirectChunkFloat(4, this.allocator);
		floats.fill(-1f);
		assertEquals(-1f, floats.readFloat(3));
		floats.destroy().run();
	}

	@Test
	void refusesSizesWhoseByteSizeOverflows() {
		// 2^29 + 1 longs need 2^32 + 8 bytes, which wrap to 8 in an int.
		assertThrows(IllegalArgumentException.class, () -> new DirectChunkLong((1 << 29) + 1, this.allocator));
	}

	@Test
	void nullFlags() {
		// 130 rows need more than two 64-bit words of flags; no row starts null.
		final DirectChunkIntegerNullable chunk = new DirectChunkIntegerNullable(130, this.allocator);
		assertFalse(chunk.isNull(129));
		chunk.write(129, null);
		chunk.writeInt(64, 7);
		assertTrue(chunk.isNull(129));
		// Marking row 129 null leaves its neighbour untouched.
		assertFalse(chunk.isNull(128));
		assertEquals(7, chunk.read(64));
		// Writing a value clears the null flag of the row.
		chunk.writeInt(129, 1);
		assertFalse(chunk.isNull(129));
		chunk.destroy().run();
	}

}

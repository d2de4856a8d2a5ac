/*
 * Checks the on-heap ArrayChunkAllocator. Primitive, nullable, object and vector chunks read back
 * what is written, the vector allocator is reused for the same allocation settings, and a
 * positive-integer chunk widens as larger values arrive. It also checks that a concurrent int
 * chunk supports volatile reads and compare-and-set, that a binding copies rows by index pairs and
 * by ranges, and that chunk ids increase.
 */
package com.selsaren.chunk.array.allocator.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;

import org.junit.jupiter.api.Test;

/**
 * The on-heap allocator builds the array chunk of each type, and its chunks hold what is
 * written in them.
 */
class ArrayChunkAllocatorTest {

	/**
	 * Each test gets a new allocator, because JUnit creates a new instance for each test method.
	 */
	private final IChunkAllocator allocator = new ArrayChunkAllocator();

	@Test
	void allocatesAChunkPerType() {
		final IChunk<?> ints = this.allocator.allocateChunk(Types.TYPE_INT, 16);
		ints.writeInt(3, 42);
		assertEquals(42, ints.readInt(3));
		assertEquals(48, ints.getBindingType());

		final IChunk<?> doubles = this.allocator.allocateChunk(Types.TYPE_DOUBLE_NULLABLE, 16);
		doubles.write(2, null);
		doubles.writeDouble(5, 1.5);
		assertTrue(doubles.isNull(2));
		assertEquals(1.5, doubles.readDouble(5));

		final IChunk<?> objects = this.allocator.allocateChunk(Types.TYPE_OBJECT, 16);
		objects.write(0, "a");
		assertEquals("a", objects.read(0));
		// An object row that was never written reads as null.
		assertNull(objects.read(1));

		// Array types get a chunk of vectors allocated with the given settings.
		final IChunk<?> vectors = this.allocator.allocateChunk(Types.TYPE_DOUBLE_ARRAY, 4, VectorsAllocationSettings.createDouble(8));
		assertInstanceOf(IVectorChunk.class, vectors);
		final IVectorAllocator vectorAllocator = this.allocator.getVectorAllocator(((IVectorChunk) vectors).getAllocationSettings());
		final IVector vector = vectorAllocator.allocateNewVector(3);
		vector.writeDouble(2, 4d);
		((IVectorChunk) vectors).writeVector(1, vector);
		assertEquals(4d, vectors.readVector(1).readDouble(2));
		// Asking again with the same settings must return the very same allocator instance.
		assertSame(vectorAllocator, this.allocator.getVectorAllocator(((IVectorChunk) vectors).getAllocationSettings()));
	}

	@Test
	void positiveChunkWidensOnWrite() {
		// The chunk has 100 rows and starts at order 1, as read through its internal chunk.
		final IChunkPositiveInteger chunk = this.allocator.allocateChunkPositiveInteger(100, 1);
		chunk.writeInt(0, 1);
		assertEquals(1, chunk.getInternalChunk().getOrder());
		// 70 000 needs 17 bits because 2^16 = 65 536 is smaller, so the order must reach at least
		// 17 while row 0 keeps its value 1.
		chunk.writeInt(99, 70_000);
		assertTrue(chunk.getInternalChunk().getOrder() >= 17);
		assertEquals(1, chunk.readInt(0));
		assertEquals(70_000, chunk.readInt(99));
		// Negative values are refused.
		assertThrows(IllegalArgumentException.class, () -> chunk.writeInt(1, -1));
	}

	@Test
	void concurrentChunkAndBinding() {
		// Eight rows, each starting at -1.
		final IConcurrentChunkInteger chunk = this.allocator.allocateConcurrentChunkInteger(8, -1);
		assertEquals(-1, chunk.readIntVolatile(7));
		// The first compare-and-set finds the expected -1 and writes 3. The second also expects -1
		// but finds 3, so it fails and 3 stays.
		assertTrue(chunk.compareAndSet(7, -1, 3));
		assertFalse(chunk.compareAndSet(7, -1, 4));
		assertEquals(3, chunk.readInt(7));

		// A binding copies rows by (source, destination) pairs.
		final IChunk<?> target = this.allocator.allocateChunk(Types.TYPE_INT, 8);
		final IChunkBinding binding = Chunks.bind(chunk, target);
		// The array holds the pairs (7,0) and (6,1), and 2 pairs are used: row 7 (value 3) goes to
		// target row 0, and row 6 (value -1) goes to row 1.
		binding.transfer(new int[] {7, 0, 6, 1}, 2);
		assertEquals(3, target.readInt(0));
		assertEquals(-1, target.readInt(1));
		// Rows 6 and 7 go to target rows 4 and 5, so row 5 gets 3.
		binding.copy(6, 4, 2);
		assertEquals(3, target.readInt(5));
		// Two ids taken one after the other from the shared allocator increase.
		assertTrue(Chunks.allocator().createChunkId() < Chunks.allocator().createChunkId());
	}

}

/*
 * Allocates integer vectors from blocks of native memory and checks how they share blocks, how
 * reference counts free a block, and the refusals for a size above the block or of zero. Double
 * vectors come from native memory and from buffers, and a buffer vector can copy and add a native
 * one. Each integer allocator is released at the end of its test.
 */
package com.selsaren.vector.direct.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.memory.DiscardedDataException;
import com.selsaren.chunk.direct.allocator.impl.UnsafeNativeMemoryAllocator;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.ABufferVectorAllocator.BufferDoubleVectorAllocator;
import com.selsaren.vector.impl.ABlockVector;
import com.selsaren.vector.impl.EmptyVector;

import org.junit.jupiter.api.Test;

/**
 * Vectors allocated in shared blocks of native memory or of buffers.
 */
class DirectVectorAllocatorTest {

	@Test
	void allocatesVectorsInBlocks() {
		// Blocks of 8 int values in native memory.
		final ADirectVectorAllocator.DirectIntegerVectorAllocator allocator = new ADirectVectorAllocator.DirectIntegerVectorAllocator(
				VectorsAllocationSettings.createInt(8), new UnsafeNativeMemoryAllocator());
		// Sizes 5 and 3 fill the 8 values of one block, and the 4 of the third do not fit in what
		// is left.
		final IReleasableVector first = (IReleasableVector) allocator.allocateNewVector(5);
		final IReleasableVector second = (IReleasableVector) allocator.allocateNewVector(3);
		final IReleasableVector third = (IReleasableVector) allocator.allocateNewVector(4);
		first.copyFrom(new int[] {1, 2, 3, 4, 5});
		second.fillInt(7);
		// 1 + 2 + 3 + 4 + 5 and 3 * 7.
		assertEquals(15, first.sumInt());
		assertEquals(21, second.sumInt());
		assertEquals(AllocationType.DIRECT, first.getAllocation());
		// The first two fill one block of 8 values; the third needs another one.
		final DirectIntegerVectorBlock block = ((ABlockVector<DirectIntegerVectorBlock>) first).getBlock();
		assertEquals(block.getId(), ((ABlockVector<DirectIntegerVectorBlock>) second).getBlock().getId());
		assertNotEquals(block.getId(), ((ABlockVector<DirectIntegerVectorBlock>) third).getBlock().getId());

		// The block is freed once its vectors and the allocator are done with it.
		first.acquireReference();
		second.acquireReference();
		first.releaseReference();
		assertFalse(block.isDead());
		second.releaseReference();
		assertTrue(block.isDead());
		// The first vector's block is freed, so reading it throws.
		assertThrows(DiscardedDataException.class, () -> first.readInt(0));

		// 9 values exceed the block size of 8.
		assertThrows(IllegalStateException.class, () -> allocator.allocateNewVector(9));
		// A zero-size request returns an empty vector.
		assertInstanceOf(EmptyVector.class, allocator.allocateNewVector(0));
		// The copy holds 9 and 8, summing to 17.
		final IVector copy = allocator.copy(ArrayIntegerVector.of(9, 8));
		assertEquals(17, copy.sumInt());
		allocator.release();
	}

	@Test
	void varianceOfLargeIntegers() {
		final ADirectVectorAllocator.DirectIntegerVectorAllocator allocator = new ADirectVectorAllocator.DirectIntegerVectorAllocator(
				VectorsAllocationSettings.createInt(8), new UnsafeNativeMemoryAllocator());
		final IVector v = allocator.allocateNewVector(2);
		// Each square passes Integer.MAX_VALUE.
		v.copyFrom(new int[] {40000, 40002});
		// The mean is 40001 and each value lies 1 from it, so the variance is 1.
		assertEquals(1d, v.variance());
		allocator.release();
	}

	@Test
	void doubleBlocksInNativeMemoryAndBuffers() {
		// Blocks of 16 double values in native memory.
		final ADirectVectorAllocator.DirectDoubleVectorAllocator direct = new ADirectVectorAllocator.DirectDoubleVectorAllocator(
				VectorsAllocationSettings.createDouble(16), new UnsafeNativeMemoryAllocator());
		final IVector d = direct.allocateNewVector(3);
		d.copyFrom(new double[] {0.5, 1.5, -2});
		assertEquals(1.5, d.readDouble(1));
		// 0.5 + 1.5 - 2.
		assertEquals(0d, d.sumDouble());
		// Of 3 values, the 0.1 quantile is the smallest, -2.
		assertEquals(-2d, d.quantileDouble(0.1));

		final IVector b = new BufferDoubleVectorAllocator(VectorsAllocationSettings.createDouble(16)).allocateNewVector(3);
		b.copyFrom(d);
		// b holds d's values and then adds them again, doubling them: 1.5 gives 3.
		b.plus(d);
		assertEquals(3d, b.readDouble(1));
		assertEquals(d.readDouble(2) * 2, b.readDouble(2));
	}

}

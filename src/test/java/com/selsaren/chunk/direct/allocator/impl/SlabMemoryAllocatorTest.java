package com.selsaren.chunk.direct.allocator.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.chunk.direct.impl.DirectChunkLong;
import com.selsaren.util.impl.UnsafeUtil;

import org.junit.jupiter.api.Test;

/**
 * The slab allocator hands out blocks of each size from regions of virtual memory, per NUMA
 * node, and keeps freed blocks in its cache.
 */
class SlabMemoryAllocatorTest {

	/** A slab allocator of at most the given memory, whose regions commit block by block. */
	private static ASlabMemoryAllocator slab(final long maxMemory, final double cacheRatio) {
		// Every NUMA node gets a block allocator sharing the tracker of this allocator.
		return new ASlabMemoryAllocator(maxMemory, cacheRatio, null) {

			@Override
			protected boolean hasEnoughMemorySpace(final long requestedSize) {
				// A request fits while reserved plus requested memory stays within the maximum;
				// equal is allowed, so one 8192-byte block fits in 8192 bytes.
				return this.tracker.getReservedMemory() + requestedSize <= this.tracker.getMaxMemory();
			}

			@Override
			protected IBlockAllocatorFactory createBlockAllocatorFactory(final int nodeId) {
				return (capacity, size, hugePage) -> new BlockAllocator(this.tracker, size, capacity, hugePage);
			}
		};
	}

	@Test
	void directChunksOnTheSlab() {
		final ASlabMemoryAllocator allocator = slab(1L << 24, 0.5);
		final int node = allocator.getNode();
		final DirectChunkLong chunk = new DirectChunkLong(512, allocator);
		chunk.writeLong(511, 42L);
		assertEquals(42L, chunk.readLong(511));
		// 512 longs of 8 bytes reserve 4096 bytes.
		assertEquals(4096L, allocator.tracker.getReservedMemory());

		final long a = allocator.allocateMemory(100, node);
		final long b = allocator.allocateMemory(100, node);
		// Two live allocations of the same size never share an address.
		assertNotEquals(a, b);
		UnsafeUtil.getUnsafe().putLong(b, 7L);
		assertEquals(7L, UnsafeUtil.getUnsafe().getLong(b));

		// A freed block stays committed in the cache and is handed out again first.
		allocator.freeMemory(b, 100, node);
		assertTrue(allocator.tracker.getCacheMemory() > 0);
		assertEquals(b, allocator.allocateMemory(100, node));
		// An address that is not the start of a block cannot be freed.
		assertThrows(IllegalArgumentException.class, () -> allocator.freeMemory(a + 1, 100, node));

		chunk.destroy().run();
		allocator.freeMemory(a, 100, node);
		// b was handed out again above, so it is freed a second time here.
		allocator.freeMemory(b, 100, node);
		// Evicting with ratio 1.0 empties the cache, and with nothing live no memory stays
		// reserved.
		allocator.cacheEvictOperation(node, 1.0d);
		assertEquals(0L, allocator.tracker.getCacheMemory());
		assertEquals(0L, allocator.tracker.getReservedMemory());
	}

	@Test
	void reusesTheAddressOfAFreedBlockOutsideTheCache() {
		// Without a cache a freed block is given back at once; its address is handed out again.
		final ASlabMemoryAllocator allocator = slab(1L << 24, 0);
		final int node = allocator.getNode();
		final long a = allocator.allocateMemory(100, node);
		final long b = allocator.allocateMemory(100, node);
		allocator.freeMemory(b, 100, node);
		assertEquals(b, allocator.allocateMemory(100, node));
		allocator.freeMemory(a, 100, node);
		allocator.freeMemory(b, 100, node);
	}

	@Test
	void refusesBeyondItsMemory() {
		final ASlabMemoryAllocator allocator = slab(8192, 0.5);
		final long block = allocator.allocateMemory(8192, allocator.getNode());
		// All 8192 bytes are reserved, so any further request is refused with an OutOfMemoryError.
		assertThrows(OutOfMemoryError.class, () -> allocator.allocateMemory(4096, allocator.getNode()));
		allocator.freeMemory(block, 8192, allocator.getNode());
		// The refused request reserved nothing.
		assertEquals(0L, allocator.tracker.getReservedMemory());
	}

}

package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.direct.allocator.IBlockAllocator;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Allocates the native memory of one NUMA node: one block allocator per allocation size, sizes
 * being rounded up to whole pages.
 */
public class NumaNodeBlockAllocator {

	/** The slab allocator this node belongs to. */
	protected final ASlabMemoryAllocator owner;

	/** The smallest size of the regions of virtual memory, in bytes. */
	protected final long virtualBlockSize;

	/** The node. */
	protected final int nodeId;

	/** The position in {@link #allocators} of the allocator of each size. */
	protected final Map<Long, Integer> allocatorIndex = new ConcurrentHashMap<>();

	/** The allocators, one per size. */
	protected volatile IBlockAllocator[] allocators = new IBlockAllocator[0];

	/**
	 * Constructor.
	 *
	 * @param owner the slab allocator this node belongs to
	 * @param virtualBlockSize the smallest size of the regions of virtual memory, in bytes
	 * @param nodeId the node
	 */
	public NumaNodeBlockAllocator(final ASlabMemoryAllocator owner, final long virtualBlockSize, final int nodeId) {
		this.owner = owner;
		this.virtualBlockSize = virtualBlockSize;
		this.nodeId = nodeId;
	}

	/**
	 * Rounds a size up to whole pages.
	 *
	 * @param size the size, in bytes
	 * @return the size of the blocks allocated for it
	 */
	protected static long blockSizeOf(final long size) {
		// With a page size P, sizes 1 to P give P, P + 1 gives 2P, and 0 still gives P through the
		// max.
		return Math.max(1L, (size + INativeMemoryAllocator.PAGE_SIZE - 1) / INativeMemoryAllocator.PAGE_SIZE) * INativeMemoryAllocator.PAGE_SIZE;
	}

	/**
	 * Returns the position of the allocator of a size.
	 *
	 * @param size the size of the blocks, in bytes
	 * @return the position in {@link #allocators}, or -1 if no allocator has this size
	 */
	public int getAllocatorPosition(final long size) {
		// The lookup uses the rounded size, so any size within the same number of pages finds the
		// same allocator.
		final Integer position = this.allocatorIndex.get(blockSizeOf(size));
		return position == null ? -1 : position;
	}

	/**
	 * Allocates memory.
	 *
	 * @param size the size, in bytes
	 * @param nodeId the node
	 * @return the address
	 */
	public long allocateMemory(final long size, final int nodeId) {
		final long blockSize = blockSizeOf(size);
		final long ptr = allocatorOf(blockSize).allocate();
		if (ptr == 0L) {
			throw new OutOfMemoryError("Could not allocate " + size + " bytes of native memory on node " + nodeId);
		}
		return ptr;
	}

	/**
	 * Frees memory allocated by {@link #allocateMemory(long, int)}.
	 *
	 * @param address the address
	 * @param size the size it was allocated with, in bytes
	 * @param nodeId the node
	 */
	public void freeMemory(final long address, final long size, final int nodeId) {
		final int position = getAllocatorPosition(size);
		// A position found in the index is always inside the array, because the array is published
		// before the position is put.
		if (position == -1 || !this.allocators[position].free(address)) {
			throw new IllegalArgumentException("The memory at " + address + " of " + size + " bytes was not allocated on node " + nodeId);
		}
	}

	private IBlockAllocator allocatorOf(final long blockSize) {
		// Lock-free on the common path; checked again under the lock so two threads never create
		// two allocators for one size.
		final Integer position = this.allocatorIndex.get(blockSize);
		if (position != null) {
			return this.allocators[position];
		}
		synchronized (this) {
			final Integer created = this.allocatorIndex.get(blockSize);
			if (created != null) {
				return this.allocators[created];
			}
			final IBlockAllocator allocator = new BlockAllocatorManager(this.owner.createBlockAllocatorFactory(this.nodeId),
					Math.max(this.virtualBlockSize, blockSize), blockSize, false);
			// The array is copied rather than changed, so readers holding the old one still find
			// every position they know.
			final IBlockAllocator[] grown = Arrays.copyOf(this.allocators, this.allocators.length + 1);
			grown[grown.length - 1] = allocator;
			this.allocators = grown;
			// Put after the array is published, so a reader that sees this position also sees an
			// array holding it.
			this.allocatorIndex.put(blockSize, grown.length - 1);
			return allocator;
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (final Map.Entry<Long, Integer> entry : this.allocatorIndex.entrySet()) {
			sb.append(entry.getKey()).append(" bytes: ").append(this.allocators[entry.getValue()]).append(System.lineSeparator());
		}
		return sb.toString();
	}

}

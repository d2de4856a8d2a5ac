package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.chunk.direct.allocator.impl.ASlabMemoryAllocator.IBlockAllocatorFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Allocates blocks of one size from as many regions as needed: a new region is added when every
 * region is full.
 */
public class BlockAllocatorManager implements IBlockAllocator {

	/** Creates the allocators of the regions. */
	protected final IBlockAllocatorFactory factory;

	/** The size of the regions, in bytes. */
	protected final long regionSize;

	/** The size of a block, in bytes. */
	protected final long size;

	/** Whether the regions use huge pages. */
	protected final boolean useHugePage;

	/** The allocators of the regions. */
	protected final List<ABlockAllocator> allocators = new CopyOnWriteArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param factory creates the allocators of the regions
	 * @param regionSize the size of the regions, in bytes
	 * @param size the size of a block, in bytes
	 * @param useHugePage whether the regions use huge pages
	 */
	public BlockAllocatorManager(final IBlockAllocatorFactory factory, final long regionSize, final long size, final boolean useHugePage) {
		this.factory = factory;
		this.regionSize = regionSize;
		this.size = size;
		this.useHugePage = useHugePage;
	}

	@Override
	public long allocate() {
		// The copy-on-write list is scanned without a lock, on a snapshot; a region added
		// meanwhile may be missed for this call.
		for (final ABlockAllocator allocator : this.allocators) {
			final long ptr = allocator.allocate();
			if (ptr != 0L) {
				return ptr;
			}
		}
		// Creating regions under the lock keeps additions ordered, but threads that each found
		// every region full may still each add one.
		synchronized (this) {
			final ABlockAllocator allocator = this.factory.create(this.regionSize, this.size, this.useHugePage);
			this.allocators.add(allocator);
			return allocator.allocate();
		}
	}

	@Override
	public boolean free(final long address) {
		for (final ABlockAllocator allocator : this.allocators) {
			if (allocator.free(address)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasCache() {
		for (final ABlockAllocator allocator : this.allocators) {
			if (allocator.hasCache()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long cacheEvictOperation(final long target) {
		long evicted = 0L;
		for (final ABlockAllocator allocator : this.allocators) {
			if (target >= 0 && evicted >= target) {
				break;
			}
			// Each region is asked only for what remains: with a target of 10000 and 8,192 bytes
			// from the first, the next is asked for 1,808. -1 is passed on so emptied regions can
			// be released.
			evicted += allocator.cacheEvictOperation(target < 0 ? -1 : target - evicted);
		}
		return evicted;
	}

}

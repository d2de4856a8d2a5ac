package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.direct.allocator.IBlockAllocator;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Allocates blocks of one size in one region of virtual memory, committed block by block. A freed
 * block is kept committed in a cache while the tracker lets the cache grow, and reused first.
 */
public abstract class ABlockAllocator implements IBlockAllocator {

	/** The accounting of the memory. */
	protected final ISlabMemoryTracker tracker;

	/** The size of a block, in bytes. */
	protected final long size;

	/** The size of the region of virtual memory, in bytes. */
	protected final long blockSize;

	/** The number of blocks of the region. */
	protected final long capacity;

	/** Whether the region uses huge pages. */
	protected final boolean useHugePage;

	/** The number of blocks in use. */
	protected long count;

	/** The freed blocks still committed, ready to be reused. */
	protected final Deque<Long> cache = new ArrayDeque<>();

	/** The freed blocks given back to the system, whose addresses can be committed again. */
	private final Deque<Long> freed = new ArrayDeque<>();

	/** The address of the region, 0 while it is not reserved. */
	protected long address;

	/** The number of blocks of the region ever committed. */
	protected long used;

	/**
	 * Constructor.
	 *
	 * @param tracker the accounting of the memory
	 * @param size the size of a block, in bytes
	 * @param blockSize the size of the region of virtual memory, in bytes
	 * @param useHugePage whether the region uses huge pages
	 */
	protected ABlockAllocator(final ISlabMemoryTracker tracker, final long size, final long blockSize, final boolean useHugePage) {
		this.tracker = tracker;
		this.size = size;
		this.blockSize = blockSize;
		// At least one block per region, so a block larger than the region still gets one. With a
		// 2,097,152-byte region and 4,096-byte blocks the capacity is 512.
		this.capacity = Math.max(1, blockSize / size);
		this.useHugePage = useHugePage;
	}

	/**
	 * Reserves a region of virtual memory.
	 *
	 * @param size the size of the region, in bytes
	 * @return its address
	 */
	protected abstract long virtualAlloc(long size);

	/**
	 * Commits a block.
	 *
	 * @param ptr the address of the block
	 * @param size the size of the block
	 */
	protected abstract void doAllocate(long ptr, long size);

	/**
	 * Gives back the memory of a block, keeping its address reserved.
	 *
	 * @param ptr the address of the block
	 * @param size the size of the block
	 */
	protected abstract void doFree(long ptr, long size);

	/**
	 * Gives back the region of virtual memory.
	 *
	 * @param ptr the address of the region
	 * @param size the size of the region
	 */
	protected abstract void doRelease(long ptr, long size);

	@Override
	public synchronized long allocate() {
		// A cached block is still committed and still counted as reserved, so only the cache
		// accounting changes.
		final Long cached = this.cache.pollFirst();
		if (cached != null) {
			this.tracker.uncache(this.size);
			this.count++;
			return cached;
		}
		// Given-back addresses are committed again before untouched ones, so the used part of the
		// region grows only when nothing can be reused.
		final Long decommitted = this.freed.pollFirst();
		if (decommitted != null) {
			doAllocate(decommitted, this.size);
			this.tracker.reserve(this.size);
			this.count++;
			return decommitted;
		}
		// Returning 0 tells a manager to try another region or add one.
		if (this.used == this.capacity) {
			return 0L;
		}
		// The region is reserved on first use, and again after a whole-region release has set the
		// address back to 0.
		if (this.address == 0L) {
			this.address = virtualAlloc(this.capacity * this.size);
		}
		final long ptr = this.address + this.used * this.size;
		doAllocate(ptr, this.size);
		this.tracker.reserve(this.size);
		this.used++;
		this.count++;
		return ptr;
	}

	@Override
	public synchronized boolean free(final long ptr) {
		// Only aligned addresses below the used part belong to this region; any other returns
		// false so a manager can try the next region.
		if (this.address == 0L || ptr < this.address || ptr >= this.address + this.used * this.size
				|| (ptr - this.address) % this.size != 0) {
			return false;
		}
		this.count--;
		// tryCache both checks the limit and records the growth; when refused, the block is
		// decommitted and its bytes unreserved.
		if (this.tracker.tryCache(this.size)) {
			this.cache.addFirst(ptr);
		} else {
			doFree(ptr, this.size);
			this.tracker.unreserve(this.size);
			this.freed.addFirst(ptr);
		}
		return true;
	}

	@Override
	public synchronized boolean hasCache() {
		return !this.cache.isEmpty();
	}

	/**
	 * Gives back cached blocks; emptying the cache of a region with no block in use gives the
	 * whole region back.
	 */
	@Override
	public synchronized long cacheEvictOperation(final long target) {
		// The whole region can go only when no block is in use. The given-back addresses are
		// forgotten because the region no longer exists.
		if (target < 0 && this.count == 0 && this.address != 0L) {
			final long evicted = updateCacheMemoryAfterRelease() * this.size;
			doRelease(this.address, this.capacity * this.size);
			this.address = 0L;
			this.used = 0L;
			this.freed.clear();
			return evicted;
		}
		long evicted = 0L;
		// A negative target empties the cache; otherwise whole blocks are evicted until the target
		// is reached, so 5000 bytes with 4,096-byte blocks evicts 8,192.
		while ((target < 0 || evicted < target) && !this.cache.isEmpty()) {
			final long ptr = this.cache.pollFirst();
			doFree(ptr, this.size);
			this.tracker.uncache(this.size);
			this.tracker.unreserve(this.size);
			this.freed.addFirst(ptr);
			evicted += this.size;
		}
		return evicted;
	}

	/**
	 * Drops the cached blocks of a region being given back.
	 *
	 * @return the number of blocks dropped
	 */
	protected int updateCacheMemoryAfterRelease() {
		final int blocks = this.cache.size();
		this.cache.clear();
		// Cached blocks count both as cached and as reserved, so both totals go down.
		this.tracker.uncache(blocks * this.size);
		this.tracker.unreserve(blocks * this.size);
		return blocks;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[size=" + this.size + ", capacity=" + this.capacity + ", count=" + this.count
				+ ", cache=" + this.cache.size() + "]";
	}

}

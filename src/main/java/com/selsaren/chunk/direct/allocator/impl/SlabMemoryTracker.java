package com.selsaren.chunk.direct.allocator.impl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Accounts for the native memory of the slab allocators; the caches may hold up to a share of the
 * maximum memory.
 */
public class SlabMemoryTracker implements ISlabMemoryTracker {

	/** Whether freed blocks may be cached. */
	protected final boolean cacheEnabled;

	/** The share of the maximum memory the caches may hold. */
	protected final double cacheRatio;

	/** The memory the allocators may hold. */
	protected final long maxMemory;

	/** The memory the allocators hold. */
	protected final AtomicLong reserved = new AtomicLong();

	/** The memory of the cached blocks. */
	protected final AtomicLong cache = new AtomicLong();

	/**
	 * Constructor.
	 *
	 * @param cacheEnabled whether freed blocks may be cached
	 * @param cacheRatio the share of the maximum memory the caches may hold
	 * @param maxMemory the memory the allocators may hold, in bytes
	 */
	public SlabMemoryTracker(final boolean cacheEnabled, final double cacheRatio, final long maxMemory) {
		this.cacheEnabled = cacheEnabled;
		this.cacheRatio = cacheRatio;
		this.maxMemory = maxMemory;
	}

	@Override
	public long getMaxMemory() {
		return this.maxMemory;
	}

	@Override
	public long getReservedMemory() {
		return this.reserved.get();
	}

	@Override
	public long getCacheMemory() {
		return this.cache.get();
	}

	@Override
	public double getCacheRatio() {
		return this.cacheRatio;
	}

	@Override
	public boolean useCache() {
		return this.cacheEnabled;
	}

	@Override
	public void reserve(final long size) {
		this.reserved.addAndGet(size);
	}

	@Override
	public void unreserve(final long size) {
		this.reserved.addAndGet(-size);
	}

	@Override
	public boolean tryCache(final long size) {
		if (!this.cacheEnabled) {
			return false;
		}
		// A ratio of 0.25 with 1,000,000 bytes of maximum memory lets the caches hold 250,000
		// bytes.
		final long limit = (long) (this.cacheRatio * this.maxMemory);
		long current;
		do {
			current = this.cache.get();
			// The check and the add form one compare-and-set loop, so concurrent callers cannot
			// together pass the limit; a lost race reads the total again.
			if (current + size > limit) {
				return false;
			}
		} while (!this.cache.compareAndSet(current, current + size));
		return true;
	}

	@Override
	public void uncache(final long size) {
		this.cache.addAndGet(-size);
	}

}

package com.selsaren.chunk.direct.allocator.impl;

/**
 * Accounts for the native memory of the slab allocators: the memory in use and the memory kept in
 * their caches.
 */
public interface ISlabMemoryTracker {

	/** @return the memory the allocators may hold, in bytes */
	long getMaxMemory();

	/** @return the memory the allocators hold, cached blocks included, in bytes */
	long getReservedMemory();

	/** @return the memory of the cached blocks, in bytes */
	long getCacheMemory();

	/** @return the share of the memory the caches may hold */
	double getCacheRatio();

	/** @return whether freed blocks may be cached */
	boolean useCache();

	/**
	 * Records memory taken from the system.
	 *
	 * @param size the number of bytes
	 */
	void reserve(long size);

	/**
	 * Records memory given back to the system.
	 *
	 * @param size the number of bytes
	 */
	void unreserve(long size);

	/**
	 * Records a freed block kept in a cache, if the cache may grow that much.
	 *
	 * @param size the number of bytes of the block
	 * @return whether the block may be cached
	 */
	boolean tryCache(long size);

	/**
	 * Records a block leaving a cache.
	 *
	 * @param size the number of bytes of the block
	 */
	void uncache(long size);

}

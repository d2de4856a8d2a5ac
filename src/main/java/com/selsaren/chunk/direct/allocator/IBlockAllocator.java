package com.selsaren.chunk.direct.allocator;

/**
 * Allocates native memory by blocks of one size, and keeps freed blocks in a cache to reuse them.
 */
public interface IBlockAllocator {

	/**
	 * Allocates a block.
	 *
	 * @return the address of the block, or 0 if this allocator has no block left
	 */
	long allocate();

	/**
	 * Frees a block of this allocator; it may be kept in the cache.
	 *
	 * @param address the address of the block
	 * @return false if the block is not one of this allocator
	 */
	boolean free(long address);

	/**
	 * Whether freed blocks are kept in the cache.
	 *
	 * @return true if the cache holds blocks
	 */
	boolean hasCache();

	/**
	 * Gives back to the system blocks of the cache.
	 *
	 * @param target the number of bytes to give back, or -1 for the whole cache
	 * @return the number of bytes given back
	 */
	long cacheEvictOperation(long target);

}

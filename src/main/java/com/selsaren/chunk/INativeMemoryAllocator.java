package com.selsaren.chunk;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.util.impl.UnsafeUtil;

/**
 * Provides methods to allocate and free off heap (native) memory.
 * <p>
 * The access to the memory is not done through this interface.
 *
 */
@InternalApi(since = "6.0.5")
public interface INativeMemoryAllocator {
	/** Size of a page. */
	long PAGE_SIZE = UnsafeUtil.pageSize();

	/**
	 * Allocates a block of the specified {@code size}.
	 *
	 * @return the address of the allocated block.
	 */
	long allocateMemory(long size, int numa);

	/**
	 * Frees a memory block at the given {@code address}.
	 *
	 * @param address the address returned by {@link #allocateMemory(long, int)}
	 * @param length length of the memory block
	 */
	void freeMemory(long address, long length, int numa);

	/**
	 * Returns the NUMA node to which this allocator is associated with.
	 *
	 * @return the NUMA node to which this allocator is associated with.
	 */
	int getNode();
}

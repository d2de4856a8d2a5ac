package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.platform.IPlatform;

/**
 * Where the native memory allocators take their memory from.
 */
public class NativeMemoryAllocatorUtil {

	/** Whether the memory is allocated on the NUMA node of the allocating thread. */
	public static final boolean NUMA_AWARE = IPlatform.CURRENT_PLATFORM.isNumaAvailable()
			&& IPlatform.CURRENT_PLATFORM.getNUMANodeCount() > 1;

	private NativeMemoryAllocatorUtil() {
	}

	/**
	 * Returns the node the current thread allocates on: its NUMA node, or 0 when the allocation
	 * is not NUMA aware.
	 *
	 * @return the node
	 */
	public static int getCurrentNumaNode() {
		// With NUMA support missing or a single node, every thread reports node 0 and shares one
		// node's allocators.
		return NUMA_AWARE ? IPlatform.CURRENT_PLATFORM.getCurrentNumaNode() : 0;
	}

}

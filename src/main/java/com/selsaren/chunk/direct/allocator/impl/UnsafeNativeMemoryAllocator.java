package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.util.impl.UnsafeUtil;

import sun.misc.Unsafe;

/**
 * Allocates native memory directly from the operating system, one call per allocation, on no
 * particular NUMA node.
 */
public class UnsafeNativeMemoryAllocator implements INativeMemoryAllocator {

	/** The node reported by an allocator bound to no NUMA node. */
	public static final int NO_NODE = -1;

	private static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	@Override
	public long allocateMemory(final long size, final int numa) {
		// The node is ignored; the memory goes wherever the system places it.
		return UNSAFE.allocateMemory(size);
	}

	@Override
	public void freeMemory(final long address, final long length, final int numa) {
		// Only the address is needed here; the length and node are ignored.
		UNSAFE.freeMemory(address);
	}

	@Override
	public int getNode() {
		return NO_NODE;
	}

}

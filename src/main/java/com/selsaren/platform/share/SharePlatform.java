package com.selsaren.platform.share;

import com.selsaren.platform.IPlatform;
import com.selsaren.util.impl.UnsafeUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import sun.misc.Unsafe;

/**
 * Portable implementation of the {@link IPlatform} interface, for the systems without a native
 * one: a single NUMA node, the base page size, and memory from the C heap.
 * <p>
 * Memory is allocated with its pages at {@link #virtualAlloc(long, boolean)}: committing does
 * nothing, and {@link #munmap(long, long)} frees a whole allocation from its start.
 */
public class SharePlatform implements IPlatform {

	/**
	 * Needed to allocate, zero and free off-heap memory outside the Java heap.
	 */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** Set once under the class lock in getInstance. */
	protected static SharePlatform INSTANCE;

	/**
	 * Protected so WindowsPlatform can extend it; callers go through getInstance.
	 */
	protected SharePlatform() {
	}

	/**
	 * Gets or creates the {@link SharePlatform} instance.
	 *
	 * @return the {@link SharePlatform} instance
	 */
	public static synchronized SharePlatform getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SharePlatform();
		}
		return INSTANCE;
	}

	@Override
	public int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public int getCurrentProcessorId() {
		// No processor ID can be read here, so -1 is returned; callers must not use it as an
		// index.
		return -1;
	}

	@Override
	public long getCurrentProcessId() {
		return ProcessHandle.current().pid();
	}

	@Override
	public int getNumaNode(final int processorId) {
		return 0;
	}

	@Override
	public int getCurrentNumaNode() {
		return 0;
	}

	@Override
	public void setNumaNode(final int node) {
		// A single node: threads already run on it
	}

	@Override
	public int getNUMANodeCount() {
		return 1;
	}

	@Override
	public boolean isNumaAvailable() {
		return false;
	}

	@Override
	public int numaDistance(final int node1, final int node2) {
		// Default ACPI value;
		return 10;
	}

	@Override
	public int getPointerNode(final long pointer) {
		return 0;
	}

	@Override
	public long mmapAnon(final long size) {
		final long ptr = UNSAFE.allocateMemory(size);
		// Anonymous mappings start zeroed.
		UNSAFE.setMemory(ptr, size, (byte) 0);
		return ptr;
	}

	@Override
	public void munmap(final long ptr, final long size) {
		// The size is ignored: ptr must be the start of a block from mmapAnon or virtualAlloc, and
		// the whole block is freed at once, never a range of it.
		UNSAFE.freeMemory(ptr);
	}

	@Override
	public long virtualAlloc(final long allocationSize, final boolean useLargePages) {
		// useLargePages is ignored, and unlike mmapAnon the memory is not zeroed, so callers must
		// write before reading.
		return UNSAFE.allocateMemory(allocationSize);
	}

	@Override
	public void commit(final long address, final long size, final boolean useLargePages) {
		// Already allocated by virtualAlloc
	}

	@Override
	public void decommit(final long address, final long size) {
		// The memory stays allocated until munmap
	}

	@Override
	public long getAvailableVirtualMemory() {
		// Memory is allocated at once, so no more than the physical memory can be.
		return ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class).getTotalMemorySize();
	}

	@Override
	public long[] getSupportedPageSizes() {
		// A single size, so large pages are never offered.
		return new long[] { UnsafeUtil.pageSize() };
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[single NUMA node]";
	}
}

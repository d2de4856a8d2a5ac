package com.selsaren.memory.impl;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;

/**
 * Reports the direct memory held by the process: the JDK's direct buffers, plus the memory
 * reserved through {@link PlatformOperations}.
 */
public final class DirectMemoryTracker {

	/** The JDK's pool of direct buffers */
	private static final BufferPoolMXBean DIRECT_POOL = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)
			.stream()
			.filter(pool -> "direct".equals(pool.getName()))
			.findFirst()
			.orElse(null);

	/**
	 * Static methods only, so there is no instance.
	 */
	private DirectMemoryTracker() {}

	/**
	 * @return the number of direct allocations not yet freed
	 */
	public static long getTotalCount() {
		// The pool is null when the JVM exposes no "direct" buffer pool. Only the reservations are
		// counted then.
		return (DIRECT_POOL == null ? 0L : DIRECT_POOL.getCount()) + PlatformOperations.getReservationCount();
	}

	/**
	 * @return the total capacity of the direct allocations not yet freed, in bytes
	 */
	public static long getTotalCapacity() {
		return (DIRECT_POOL == null ? 0L : DIRECT_POOL.getTotalCapacity()) + PlatformOperations.getReservedMemory();
	}

	/**
	 * @return the direct memory reserved by the allocations not yet freed, in bytes
	 */
	public static long getTotalReservedMemory() {
		// Unlike getTotalCapacity, this counts the memory the JDK buffers use, not their capacity.
		return getDirectBufferMemory() + PlatformOperations.getReservedMemory();
	}

	/**
	 * @return the memory reserved by the JDK's direct buffers, in bytes
	 */
	static long getDirectBufferMemory() {
		// PlatformOperations reads this to check the JDK buffers against the shared limit.
		return DIRECT_POOL == null ? 0L : DIRECT_POOL.getMemoryUsed();
	}
}

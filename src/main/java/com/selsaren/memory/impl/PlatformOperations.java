package com.selsaren.memory.impl;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accounts for the direct memory allocated outside of the JDK's direct buffers, against the same
 * limit: the {@code -XX:MaxDirectMemorySize} JVM parameter.
 */
public final class PlatformOperations {

	/** The direct memory limit of this JVM */
	private static final long MAX_DIRECT_MEMORY = readMaxDirectMemory();

	/** Bytes reserved through {@link #reserveDirectMemory(int)} */
	private static final AtomicLong RESERVED_MEMORY = new AtomicLong();

	/** Number of reservations not yet released */
	private static final AtomicLong RESERVATION_COUNT = new AtomicLong();

	private PlatformOperations() {}

	/**
	 * @return the maximum amount of direct memory this JVM may use, in bytes
	 */
	public static long getMaxDirectMemory() {
		return MAX_DIRECT_MEMORY;
	}

	/**
	 * Reserves direct memory before allocating it.
	 *
	 * @param size the number of bytes to reserve
	 * @throws OutOfMemoryError if the reservation would exceed {@link #getMaxDirectMemory()},
	 *         counting the JDK's direct buffers
	 */
	public static void reserveDirectMemory(final int size) {
		// The bytes are added before the check, so two concurrent reservations each see the other
		// and cannot both take the same free room.
		final long reserved = RESERVED_MEMORY.addAndGet(size);
		final long used = reserved + DirectMemoryTracker.getDirectBufferMemory();
		if (used > MAX_DIRECT_MEMORY) {
			// The failed reservation is rolled back. For example, with a max of 100, 60 reserved
			// and 30 used by the JDK, reserving 20 gives 110. The reserved total goes back to 60,
			// and the message reports 90 used.
			RESERVED_MEMORY.addAndGet(-size);
			throw new OutOfMemoryError("Cannot reserve " + size + " bytes of direct memory (used: "
					+ (used - size) + ", max: " + MAX_DIRECT_MEMORY + ")");
		}
		// Only successful reservations are counted.
		RESERVATION_COUNT.incrementAndGet();
	}

	/**
	 * Releases direct memory reserved by {@link #reserveDirectMemory(int)}.
	 *
	 * @param size the number of bytes to release
	 */
	public static void unreserveDirectMemory(final int size) {
		// Nothing checks this size. It must equal the size that was reserved, or both totals
		// drift.
		RESERVED_MEMORY.addAndGet(-size);
		RESERVATION_COUNT.decrementAndGet();
	}

	/**
	 * @return the bytes currently reserved through {@link #reserveDirectMemory(int)}
	 */
	static long getReservedMemory() {
		return RESERVED_MEMORY.get();
	}

	/**
	 * @return the number of reservations not yet released
	 */
	static long getReservationCount() {
		return RESERVATION_COUNT.get();
	}

	/**
	 * Reads {@code -XX:MaxDirectMemorySize}; when it is not set, the JVM allows as much direct
	 * memory as heap.
	 */
	private static long readMaxDirectMemory() {
		// A value that fails to parse also falls back to the default below.
		try {
			final HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
			final long max = Long.parseLong(bean.getVMOption("MaxDirectMemorySize").getValue());
			// 0 means the option is not set.
			if (max > 0) {
				return max;
			}
		} catch (RuntimeException e) {
			// Not a HotSpot JVM: the default below applies
		}
		return Runtime.getRuntime().maxMemory();
	}
}

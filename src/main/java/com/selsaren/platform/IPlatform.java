package com.selsaren.platform;

import com.selsaren.platform.share.PlatformHelper;

/**
 * Interface providing access to platform-specific code.
 *
 * @category Internal API
 */
public interface IPlatform {

	/**
	 * Returns a working implementation of {@link IPlatform}.
	 */
	final IPlatform CURRENT_PLATFORM = PlatformHelper.CURRENT_PLATFORM;

	/**
	 * @return the number of system processors.
	 */
	int getProcessorCount();

	/**
	 * @return the index of the processor executing the current thread,
	 *         -1 if  this is not available.
	 */
	int getCurrentProcessorId();

	/**
	 * @return the current process id.
	 */
	long getCurrentProcessId();

	/**
	 * Returns the NUMA node associated with a given processor according to the system.
	 *
	 * @return the NUMA node associated with a given processor according to the system.
	 *         Note that this interface does *not* support platforms with a number of
	 *         NUMA node per CPU socket, and thus will always return the ID of a NUMA node,
	 *         even in the absence of (known) support for NUMA. If NUMA is not supported,
	 *         it will return 0.
	 */
	int getNumaNode(int processorId);

	/**
	 * @return the NUMA node associated with the current thread.
	 */
	int getCurrentNumaNode();

	/**
	 * Sets the NUMA node on which the current thread (and the threads it will create)
	 * can be executed.
	 *
	 * @param node The NUMA node on which the current thread can be executed.
	 *             A value of -1 enables *all* system nodes.
	 */
	void setNumaNode(int node);

	/**
	 * Returns the number of NUMA nodes in the current system.
	 *
	 * @return the number of NUMA-nodes in the current system.
	 */
	int getNUMANodeCount();

	/**
	 * @return {@code true} if NUMA support is available, {@code false} otherwise.
	 */
	boolean isNumaAvailable();

	/**
	 * Returns the distance between two NUMA nodes, following the SLIT / ACPI specification.
	 * Note that the specification does not indicate any normative maximum distance.
	 * In practice, however, many servers use a typical distance matrix where crossing a single
	 * intermediate NUMA node jumps to a distance of 0x28 (i.e. 2.8 times more than local access).
	 *
	 * @param node1 The first NUMA node.
	 * @param node2 The second NUMA node.
	 *
	 * @return the distance between two NUMA nodes.
	 */
	int numaDistance(int node1, int node2);

	/**
	 * Returns the NUMA node bound to a given pointer.
	 * In case NUMA is not supported, then 0 is returned.
	 * 
	 * @param pointer The pointer.
	 *
	 * @return (positive) the NUMA node bound to pointer, 0 otherwise.
	 */
	int getPointerNode(long pointer);


	/**
	 * Maps anonymous memory for given size.
	 *
	 * @param size The requested size.
	 *
	 * @return        the native pointer to mapped area.
	 */
	long mmapAnon(long size);

	/**
	 * Releases previously mapped memory. If that's not successful it throws exception to notify the caller about that.
	 *
	 * @param ptr  The native pointer to release.
	 * @param size The requested size.
	 */
	void munmap(long ptr, long size);

	/**
	 * Allocate virtual memory on operating system.
	 * Memory will be {@link IPlatform#commit(long, long, boolean) committed}, but not physically allocated, on any {@link IPlatform#getCurrentNumaNode()}, one should
	 * usually {@link IPlatform#commit(long, long, boolean) commit} from a determined NUMA node.
	 *
	 * @param allocationSize  number of bytes to allocate.
	 * @param useLargePages   {@code true} if large pages size supported by the platform should be used, {@code false} otherwise.
	 *
	 * @return virtual memory address of the start of allocation.
	 */
	long virtualAlloc(long allocationSize, boolean useLargePages);

	/**
	 * Commit a range of virtual memory on NUMA node that belongs to current thread.
	 *
	 * @param address        native pointer to the start of range to commit.
	 * @param size           number of bytes to commit
	 * @param useLargePages  {@code true} if large pages size supported by the platform should be used, {@code false} otherwise.
	 */
	void commit(long address, long size, boolean useLargePages);

	/**
	 * Decommit a range of virtual memory. {@code address} and {@code size} may go beyond allocated range, and doing so is valid.
	 *
	 * @param address        native pointer to the start of range to decommit.
	 * @param size           number of bytes to decommit
	 */
	void decommit(long address, long size);

	/**
	 * Gets amount of virtual memory that can be allocated without failure, according to platform.
	 *
	 * @return  amount of virtual memory that can be allocated.
	 */
	long getAvailableVirtualMemory();

	/**
	 * Get a list of the page sizes supported by the platform, as identified by {@link IPlatform#virtualAlloc(long, boolean)}.
	 *
	 * @return list of supported page sizes, in ascending order.
	 */
	long[] getSupportedPageSizes();
}

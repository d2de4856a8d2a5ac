/*
 * Wraps a real IPlatform and exposes only a chosen subset of NUMA nodes, renumbered from 0 in the
 * order they are given. Virtual node ids passed in are turned into real ids through
 * availableNodes, and real ids returned by the wrapped platform are turned back through
 * reverseMapping. Processor, process and memory calls pass straight through. PlatformHelper builds
 * one when allowed nodes are configured.
 */
package com.selsaren.platform.share;

import com.selsaren.platform.IPlatform;

import java.util.Arrays;

/**
 * Class to expose a virtual NUMA topology per process.
 *
 */
public class VirtualPlatform implements IPlatform {


	/** The actual platform this instance wraps **/
	protected final IPlatform underlying;

	/** The list of available NUMA node ids **/
	protected final int[] availableNodes;

	/** A mapping from actual node ids to available ones. For example, if availableNodes == [2, 3] then reverseMapping == [-1, -1, 0, 1] */
	protected final int[] reverseMapping;

	/** The reported available number of processors **/
	protected final int processorCount;


	/**
	 * Sizes reverseMapping to the real node count, fills it with -1 for excluded nodes, then
	 * stores each allowed node's position; an allowed id at or beyond the real count throws
	 * IllegalArgumentException, and a repeated id keeps its last position.
	 */
	public VirtualPlatform(final IPlatform underlying, final int[] availableNodes, int processorCount) {
		super();
		this.underlying = underlying;
		this.availableNodes = availableNodes;
		// Compute reverse mapping
		this.reverseMapping = new int[underlying.getNUMANodeCount()];
		for(int i = 0; i < reverseMapping.length; i++) {
			reverseMapping[i] = -1;
		}
		for(int i = 0; i < availableNodes.length; i++) {
			final int node = availableNodes[i];
			if (node >= reverseMapping.length) {
				throw new IllegalArgumentException("The node " + node + " is not available in the current system.");
			}
			reverseMapping[node] = i;
		}
		// A count of zero or less, such as the -1 PlatformHelper passes when no processor property
		// is set, falls back to the real processor count.
		this.processorCount = processorCount > 0 ? processorCount : this.underlying.getProcessorCount();
	}

	@Override
	public int getProcessorCount() {
		return processorCount;
	}

	@Override
	public int getCurrentProcessorId() {
		return this.underlying.getCurrentProcessorId();
	}

	@Override
	public long getCurrentProcessId() {
		return this.underlying.getCurrentProcessId();
	}

	@Override
	public int getNumaNode(final int processorId) {
		// The real node is looked up in reverseMapping, so a processor on an excluded node yields
		// -1.
		return reverseMapping[this.underlying.getNumaNode(processorId)];
	}

	@Override
	public int getCurrentNumaNode() {
		return reverseMapping[this.underlying.getCurrentNumaNode()];
	}

	@Override
	public void setNumaNode(final int node) {
		// -1 passes through unchanged to allow every real node; any other value is a virtual
		// index, so with availableNodes [2, 3] node 1 binds to real node 3.
		this.underlying.setNumaNode(
				node == -1
					? node
					: availableNodes[node]
		);
	}

	@Override
	public int getNUMANodeCount() {
		return availableNodes.length;
	}

	@Override
	public boolean isNumaAvailable() {
		return this.underlying.isNumaAvailable();
	}

	@Override
	public int numaDistance(final int node1, final int node2) {
		// Both arguments are virtual indices and are translated to real ids before the wrapped
		// platform measures them.
		return this.underlying.numaDistance(availableNodes[node1], availableNodes[node2]);
	}


	@Override
	public int getPointerNode(final long pointer) {
		// Memory on a node outside the allowed set maps to -1.
		return reverseMapping[this.underlying.getPointerNode(pointer)];
	}

	@Override
	public String toString() {
		return "VirtualPlatform["+ " Underlying platform: " + this.underlying + "," + System.lineSeparator() + " Allowed nodes: " + Arrays.toString(this.availableNodes) + "]";
	}

	@Override
	public long mmapAnon(final long size) {
		return this.underlying.mmapAnon(size);
	}

	@Override
	public void munmap(final long ptr, final long size) {
		this.underlying.munmap(ptr, size);
	}

	@Override
	public long virtualAlloc(final long allocationSize, final boolean useLargePages) {
		return this.underlying.virtualAlloc(allocationSize, useLargePages);
	}

	@Override
	public void commit(final long address, final long size, final boolean useLargePages) {
		underlying.commit(address, size, useLargePages);
	}

	@Override
	public void decommit(final long address, final long size) {
		underlying.decommit(address, size);
	}

	@Override
	public long getAvailableVirtualMemory() {
		return underlying.getAvailableVirtualMemory();
	}

	@Override
	public long[] getSupportedPageSizes() {
		return underlying.getSupportedPageSizes();
	}

	/**
	 * Gives access to the wrapped platform and its real node numbering.
	 */
	public IPlatform getUnderlying() {
		return underlying;
	}
}

package com.selsaren.store.part;

/**
 * Chooses the NUMA node where each partition lives.
 */
@FunctionalInterface
public interface INumaNodeSelector {

	/**
	 * @param partitionId the id of a partition
	 * @return the NUMA node of the partition
	 */
	int getNumaNode(int partitionId);

	/**
	 * @return the selector placing each partition on the node of the same id
	 */
	static INumaNodeSelector identity() {
		// Partition 3 goes to node 3, so partition IDs must stay below the node count.
		return partitionId -> partitionId;
	}

}

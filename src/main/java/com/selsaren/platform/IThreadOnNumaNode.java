package com.selsaren.platform;

/**
 * All threads that can be bound to a particular NUMA node should implement this interface.
 */
public interface IThreadOnNumaNode {
	/**
	 * @return the NUMA node this thread is bound to.
	 */
	int getNodeId();
}

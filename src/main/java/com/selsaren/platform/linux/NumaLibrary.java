/*
 * Binds the libnuma library through JNA for node counts, CPU-to-node lookup, running threads on a
 * node, inter-node distances and moving or locating pages.
 */
package com.selsaren.platform.linux;

import com.sun.jna.Library;

/**
 * Sub-interface for NUMA support on the Linux platform.
 */
interface NumaLibrary extends Library {
	String LIBRARY_NAME = "numa";

	int numa_available();

	int numa_num_configured_nodes();

	int numa_max_node();

	int numa_node_of_cpu(int cpu);

	int numa_run_on_node(int node);

	int numa_distance(int a, int b);

	int numa_move_pages(int pid, int count, long[] pages, int[] nodes, int[] status, int flags);
}

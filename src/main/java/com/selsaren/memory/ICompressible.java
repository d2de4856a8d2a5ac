package com.selsaren.memory;

import com.selsaren.pool.ATasksPerNumaNode;

/**
 * A structure whose memory can be compacted, or whose discarded parts can be freed.
 */
public interface ICompressible {

	/**
	 * Creates the tasks compressing this structure. The tasks are grouped by the NUMA node
	 * holding the memory they work on, and run by the caller.
	 *
	 * @param destroyOnly {@code true} to only free the parts that are no longer needed,
	 *        {@code false} to also compact the remaining ones
	 * @return the compression tasks, possibly empty
	 */
	ATasksPerNumaNode compress(boolean destroyOnly);
}

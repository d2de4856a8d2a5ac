package com.selsaren.monitoring.memory;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

/**
 * A structure able to report the memory it holds.
 */
public interface IMemoryMonitored {

	/**
	 * Computes the memory statistic of this structure, with the statistics of the structures it
	 * holds as children.
	 *
	 * @return the memory statistic
	 */
	IMemoryStatistic getMemoryStatistic();
}

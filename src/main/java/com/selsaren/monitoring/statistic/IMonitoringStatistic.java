package com.selsaren.monitoring.statistic;

import java.util.Collection;
import java.util.Map;

/**
 * A node of a tree of statistics: named attributes, and child statistics.
 */
public interface IMonitoringStatistic {

	/**
	 * @return the child statistics
	 */
	Collection<? extends IMonitoringStatistic> getChildren();

	/**
	 * @return the attributes, by name
	 */
	Map<String, ? extends IStatisticAttribute> getAttributes();

	/**
	 * @param name the name of the attribute
	 * @return the attribute with that name, {@code null} if there is none
	 */
	IStatisticAttribute getAttribute(String name);

	/**
	 * @return the statistic this one is a child of, {@code null} for a root
	 */
	IMonitoringStatistic getParent();

	/**
	 * Sets the statistic this one is a child of.
	 *
	 * @param parent the parent statistic
	 */
	void setParent(IMonitoringStatistic parent);
}

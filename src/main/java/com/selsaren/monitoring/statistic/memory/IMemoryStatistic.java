package com.selsaren.monitoring.statistic.memory;

import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

import java.util.Collection;
import java.util.Map;

/**
 * Class representing a part of the Datastore memory.
 * <p>
 * Memory is measured in bytes.
 * <p>
 * There are 2 types of measures: <br>
 * (1): "shallow" footprint: amount of memory/storage directly allocated,
 * without including any underlying containers. <br>
 * (2): "full" footprint: amount of memory/storage allocated to this
 * measure, including memory allocated by underlying nodes. <br>
 * <p>
 * For example, a column vector (each value is shallow represented by a
 * numeric) may contain integer constants, related to its shallow size,
 * plus a reference to a dictionary (amount of memory held by the
 * dictionary is not 0). <br>
 * A value is not deemed as shallow as soon as it has child.
 * <p>
 * To compute full memory footprints, the memory analyzer takes note of the
 * structure of the datastore components, detects shared memory pointers and
 * avoid counting them twice. This method is consistent with the concept of
 * "Retained Heap" used in eclipse MAT. <br>
 * So, this is not some kind of rough transitive sum, this is the current
 * memory footprint of a given node, and of all its descendants.
 */
public interface IMemoryStatistic extends IMonitoringStatistic {
	/**
	 * Returns first child with given name that can be found.<br>
	 * Return {@code null} if there is no such child.
	 *
	 * @param childName Name of child to retrieve
	 */
	IMemoryStatistic getChildByName(String childName);

	/**
	 * Appends the provided {@link IMemoryStatistic} to the children collection
	 * and returns it. Leverages {@link #append(Collection)}.
	 *
	 * @param children
	 *            the child to append
	 * @return the current instance
	 * @see #append(Collection)
	 */
	IMemoryStatistic append(IMemoryStatistic... children);

	/**
	 * Appends the provided {@link IMemoryStatistic IMemoryStatistics} to the
	 * children collection and returns it. The list of children is created if
	 * it was {@code null}.
	 *
	 * @param children
	 *            the children to append
	 * @return the current instance
	 */
	IMemoryStatistic append(Collection<? extends IMemoryStatistic> children);

	/**
	 * Returns the list of children of the current instance. If there is no child,
	 * returns null.
	 *
	 * @return the children
	 */
	@Override
	Collection<? extends IMemoryStatistic> getChildren();

	/**
	 * Returns the map of attributes of the current instance. If there is no attribute,
	 * returns null.
	 *
	 * @return the attributes
	 */
	@Override
	Map<String, IStatisticAttribute> getAttributes();

	/**
	 * Returns the parent statistic of the current instance, if there is one.
	 *
	 * @return the parent
	 */
	@Override
	IMemoryStatistic getParent();

	/**
	 * Returns the name of the current instance.
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Returns the shallow allocation of off heap memory attributable to this
	 * statistic (and not to its children).
	 *
	 * @return the shallowOffHeap
	 */
	long getShallowOffHeap();

	/**
	 * Returns the shallow allocation of on heap memory attributable to this
	 * statistic (and not to its children).
	 *
	 * @return the shallowOnHeap
	 */
	long getShallowOnHeap();

	/**
	 * Returns the total allocation of off heap memory attributable to this
	 * statistic and its children.
	 *
	 * @return the retainedOffHeap
	 */
	long getRetainedOffHeap();

	/**
	 * Returns the total allocation of on heap memory attributable to this
	 * statistic and its children.
	 *
	 * @return the retainedOnHeap
	 */
	long getRetainedOnHeap();

	/** Sets the children of the current instance. */
	IMonitoringStatistic setChildren(Collection<IMemoryStatistic> children);
	/** Sets the attributes of the current instance. */
	IMonitoringStatistic setAttributes(Map<String, IStatisticAttribute> attributes);
	/** Sets the name of the current instance. */
	IMemoryStatistic setName(String name);
	/** Sets the shallow on heap allocation of the current instance. */
	IMemoryStatistic setShallowOnHeap(long value);
	/** Sets the shallow off heap allocation of the current instance. */
	IMemoryStatistic setShallowOffHeap(long value);

	/**
	 * Accepts a {@code IMemoryStatisticsVisitor}.
	 *
	 * @param visitor the visitor
	 * @return the visited {@code IMemoryStatistic}'s computed value
	 */
	<R> R accept(IMemoryStatisticVisitor<R> visitor);
}

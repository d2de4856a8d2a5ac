package com.selsaren.monitoring.statistic.impl;

import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IStatisticAttribute;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Basic implementation of {@link IMonitoringStatistic}. Two statistics are equal when their
 * attributes and children are, whatever their parents.
 *
 * @param <C> the type of the child statistics
 * @param <A> the type of the attributes
 */
public class MonitoringStatistic<C extends IMonitoringStatistic, A extends IStatisticAttribute> implements IMonitoringStatistic {

	/** The child statistics */
	protected Collection<C> children;

	/** The attributes, by name. The map is modifiable. */
	protected Map<String, A> attributes;

	/** The parent statistic */
	protected IMonitoringStatistic parent;

	/**
	 * Creates a statistic with no child and no attribute.
	 */
	public MonitoringStatistic() {
		// The empty list is immutable, so children come only through setChildren. The attribute
		// map can take new entries.
		this(Collections.emptyList(), new HashMap<>());
	}

	/**
	 * Creates a statistic.
	 *
	 * @param children the child statistics
	 * @param attributes the attributes, by name
	 */
	public MonitoringStatistic(final Collection<C> children, final Map<String, A> attributes) {
		// Both collections are kept as given, not copied, so later changes to them show in equals
		// and hashCode.
		this.children = children;
		this.attributes = attributes;
	}

	@Override
	public Collection<C> getChildren() {
		return this.children;
	}

	@Override
	public Map<String, A> getAttributes() {
		return this.attributes;
	}

	@Override
	public A getAttribute(final String name) {
		// A null attribute map gives null instead of throwing.
		return this.attributes == null ? null : this.attributes.get(name);
	}

	@Override
	public IMonitoringStatistic getParent() {
		return this.parent;
	}

	@Override
	public void setParent(final IMonitoringStatistic parent) {
		// This does not add this statistic to the parent's children.
		this.parent = parent;
	}

	/**
	 * Replaces the child statistics.
	 *
	 * @param children the child statistics
	 * @return this statistic
	 */
	public MonitoringStatistic<C, A> setChildren(final Collection<C> children) {
		this.children = children;
		return this;
	}

	/**
	 * Replaces the attributes.
	 *
	 * @param attributes the attributes, by name
	 * @return this statistic
	 */
	public MonitoringStatistic<C, A> setAttributes(final Map<String, A> attributes) {
		this.attributes = attributes;
		return this;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		// Subclasses pass this check, and canEqual lets them refuse equality.
		if (!(o instanceof MonitoringStatistic)) {
			return false;
		}
		final MonitoringStatistic<?, ?> other = (MonitoringStatistic<?, ?>) o;
		// Checking canEqual in both directions keeps equals symmetric when a subclass overrides it.
		return other.canEqual(this)
				&& Objects.equals(this.children, other.children)
				&& Objects.equals(this.attributes, other.attributes);
	}

	/**
	 * @param other another object
	 * @return {@code true} if the other object may be equal to this statistic
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof MonitoringStatistic;
	}

	@Override
	public int hashCode() {
		// The parent is left out of equals and hashCode. Comparing it would recurse back into this
		// statistic through the parent's children. Changing the children or the attributes changes
		// the hash.
		return Objects.hash(this.children, this.attributes);
	}
}

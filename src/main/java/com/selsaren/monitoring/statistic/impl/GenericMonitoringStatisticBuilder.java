/*
 * Fluent builder that collects named attributes in a HashMap and child statistics in an ArrayList,
 * then hands both to a MonitoringStatistic in build. Each typed withAttribute overload wraps its
 * value in the matching attribute class, and every with method returns this cast to B so calls
 * chain on the concrete builder type.
 */
package com.selsaren.monitoring.statistic.impl;

import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder;
import com.selsaren.monitoring.statistic.IStatisticAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Common base for all monitoring builders.
 */
public class GenericMonitoringStatisticBuilder<C extends IMonitoringStatistic, A extends IStatisticAttribute, B extends IMonitoringStatisticBuilder<C, A, B>>
		implements IMonitoringStatisticBuilder<C, A, B> {
	/** Collection of attributes */
	protected Map<String, IStatisticAttribute> attributes = new HashMap<>(4);
	/** Collection of children */
	protected Collection<C> children = new ArrayList<C>(4);


	/**
	 * If a subclass or same-package code has set a field to null, an empty list or a fresh HashMap
	 * is used instead; otherwise the builder's own collections are passed to the new statistic.
	 */
	@Override
	public IMonitoringStatistic build() {
		return new MonitoringStatistic<C, IStatisticAttribute>(
				(children == null) ? Collections.emptyList() : children,
				(attributes == null) ? new HashMap<>() : attributes);
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withChild(C child) {
		children.add(child);
		// The cast is unchecked: it holds only when the runtime builder is an instance of B, and a
		// mismatch shows up as a ClassCastException where the caller uses the result.
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withChildren(C... children) {
		// An empty varargs call adds nothing and still returns the builder; a null array throws a
		// NullPointerException on length.
		if (children.length > 0) {
			Collections.addAll(this.children, children);
		}
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withChildren(Collection<? extends C> children) {
		this.children.addAll(children);
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, int value) {
		// Keys are field names in a HashMap, so a repeated name replaces the earlier attribute:
		// withAttribute("n", 3) then withAttribute("n", 5L) leaves one LongStatisticAttribute
		// under "n". Java picks the overload by static type, so 3, 3L, 3.0 and 3.0f land in the
		// int, long, double and float versions.
		this.attributes.put(fieldName, new IntegerStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, long value) {
		this.attributes.put(fieldName, new LongStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, double value) {
		this.attributes.put(fieldName, new DoubleStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, float value) {
		this.attributes.put(fieldName, new FloatStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, boolean value) {
		this.attributes.put(fieldName, new BooleanStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, String value) {
		this.attributes.put(fieldName, new StringStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, int... value) {
		this.attributes.put(fieldName, new IntegerArrayStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, long... value) {
		this.attributes.put(fieldName, new LongArrayStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, double... value) {
		this.attributes.put(fieldName, new DoubleArrayStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, float... value) {
		this.attributes.put(fieldName, new FloatArrayStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, boolean... value) {
		this.attributes.put(fieldName, new BooleanArrayStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, String... value) {
		this.attributes.put(fieldName, new StringArrayStatisticAttribute(value));
		return (B) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B withAttribute(String fieldName, A attribute) {
		// Unlike the typed overloads, the caller's attribute instance is stored as given, under
		// the same replace-on-duplicate rule.
		this.attributes.put(fieldName, attribute);
		return (B) this;
	}

}

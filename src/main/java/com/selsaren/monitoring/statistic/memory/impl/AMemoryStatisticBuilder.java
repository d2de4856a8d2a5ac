/*
 * Collects a statistic's name, shallow off-heap and on-heap footprint, attributes and children,
 * then assembles them in build(). Concrete subclasses only supply createStatistic(), so the shared
 * build() fills whatever statistic type they return. withCreatorClasses must be called before
 * build(), because build() refuses to run without the creatorClass attribute it sets.
 */
package com.selsaren.monitoring.statistic.memory.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.GenericMonitoringStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Abstract base class of default implementations of {@link IMemoryStatisticBuilder}.
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AMemoryStatisticBuilder extends GenericMonitoringStatisticBuilder<IMemoryStatistic, IStatisticAttribute, IMemoryStatisticBuilder> implements IMemoryStatisticBuilder {

	/** @see IMemoryStatistic#getName() */
	protected String name;

	/** @see IMemoryStatistic#getShallowOffHeap() */
	protected long offHeap = 0;

	/** @see IMemoryStatistic#getShallowOnHeap() */
	protected long onHeap = 0;


	@Override
	public IMemoryStatistic build() {
		// The creatorClass attribute is required; without it build() throws, and the message shows
		// the name, which may still be null here.
		final IStatisticAttribute parentClass = this.attributes.get("creatorClass");
		if (parentClass == null) {
			throw new IxdaRoRuntimeException("It is mandatory to add a parent class to statistic with name '" + this.name + "'");
		}
		// With no explicit name, the creator class text becomes the name, e.g.
		// withCreatorClasses(String.class) yields java.lang.String.
		if (this.name == null) {
			this.name = parentClass.asText();
		}
		final IMemoryStatistic statistic = this.createStatistic();
		statistic.setShallowOffHeap(this.offHeap);
		statistic.setShallowOnHeap(this.onHeap);
		statistic.setName(this.name);
		statistic.setAttributes(this.attributes);
		// Children are attached only when present, and each gets the new statistic as its parent
		// so navigation upward from a child works.
		if (this.children != null && !this.children.isEmpty()) {
			statistic.setChildren(this.children);
			for (final IMemoryStatistic child : this.children) {
				child.setParent(statistic);
			}
		}
		return statistic;
	}

	/**
	 * Create a new {@link IMemoryStatistic} instance for the {@link #build()} method.
	 *
	 * @return a new {@link IMemoryStatistic} instance
	 */
	protected abstract IMemoryStatistic createStatistic();

	@Override
	public IMemoryStatisticBuilder withName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public IMemoryStatisticBuilder withCreatorClasses(Class<?>... parentClass) {
		// Several classes are stored as one comma-joined value, e.g.
		// java.lang.String,java.lang.Integer.
		withAttribute("creatorClass", Arrays.stream(parentClass)
				.map(Class::getName)
				.collect(Collectors.joining(",")));
		return this;
	}

	@Override
	public IMemoryStatisticBuilder withMemoryFootPrint(long offHeap, long onHeap) {
		this.onHeap = onHeap;
		this.offHeap = offHeap;
		return this;
	}

}

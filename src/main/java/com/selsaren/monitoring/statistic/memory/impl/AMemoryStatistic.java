package com.selsaren.monitoring.statistic.memory.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.MonitoringStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Base implementation of the {@link IMemoryStatistic} interface.
 */
public abstract class AMemoryStatistic extends MonitoringStatistic<IMemoryStatistic, IStatisticAttribute> implements IMemoryStatistic {

	/** The name of this statistic */
	protected String name;

	/** The off-heap memory footprint of this object without taking the children into consideration */
	protected long shallowOffHeap;

	/** The on-heap memory footprint of this object without taking the children into consideration */
	protected long shallowOnHeap;

	/**
	 * Get the parent of this statistic
	 * @return the parent of this statistic
	 */
	@Override
	public IMemoryStatistic getParent() {
		return (IMemoryStatistic) super.getParent();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return this.name;
	}

	/** {@inheritDoc} */
	@Override
	public AMemoryStatistic setName(final String name) {
		this.name = name;
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public long getShallowOffHeap() {
		return this.shallowOffHeap;
	}

	/** {@inheritDoc} */
	@Override
	public IMemoryStatistic setShallowOffHeap(long shallowOffHeap) {
		this.shallowOffHeap = shallowOffHeap;
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public long getShallowOnHeap() {
		return this.shallowOnHeap;
	}

	/** {@inheritDoc} */
	@Override
	public IMemoryStatistic setShallowOnHeap(long shallowOnHeap) {
		this.shallowOnHeap = shallowOnHeap;
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public long getRetainedOffHeap() {
		// Retained size is computed on every call by walking the whole subtree, so the cost grows
		// with the number of descendants and nothing is cached.
		return getShallowOffHeap() + sum(this.getChildren(), true);
	}

	/** {@inheritDoc} */
	@Override
	public long getRetainedOnHeap() {
		return getShallowOnHeap() + sum(this.getChildren(), false);
	}

	/** {@inheritDoc} */
	@Override
	public IMemoryStatistic getChildByName(String name) {
		Objects.requireNonNull(name, "No name provided");

		// With no children list there is nothing to search, so null is returned just as when no
		// child matches.
		if (children == null) {
			return null;
		}

		for (final IMemoryStatistic child : getChildren()) {
			// The call is made on the requested name, so a child whose name is null never matches
			// and does not throw.
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public IMemoryStatistic append(final IMemoryStatistic... children) {
		if (children != null) {
			// When the current list is empty it is replaced by a new growable list before adding.
			// Any other non-empty list must accept additions.
			if (this.children.isEmpty()) {
				this.children = new ArrayList<>();
			}
			Collections.addAll(this.children, children);
		}
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public IMemoryStatistic append(Collection<? extends IMemoryStatistic> children) {
		// A null or empty collection leaves the children untouched.
		if (children != null && !children.isEmpty()) {
			if (this.children.isEmpty()) {
				// The incoming elements are copied into a new list rather than kept, so later
				// changes to the caller's collection do not show up here.
				this.children = new ArrayList<>(children);
			} else {
				this.children.addAll(children);
			}
		}
		return this;
	}

	@java.lang.Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(" [name=");
		sb.append(this.name);
		sb.append(", children count=");
		sb.append(this.children == null ? 0 : this.children.size());
		sb.append(", attributes=");
		sb.append("{");
		final Iterator<Map.Entry<String, IStatisticAttribute>> i = this.attributes.entrySet().iterator();
		while (i.hasNext()) {
			final Map.Entry<String, IStatisticAttribute> e = i.next();
			sb.append(e.getKey()).append("=").append(e.getValue().asText());
			if (i.hasNext()) {
				sb.append(',');
			}
		}
		sb.append("}]");
		return sb.toString();
	}

	/**
	 * Tells the user how much heap memory an array of the given element type and length takes.
	 * Element types that are not handled count as zero bytes per item.
	 *
	 * @param klass The type of the array's elements (a primitive class or {@link Object}).
	 * @param length The size of the array.
	 * @return The heap memory usage of the given array (in bytes).
	 */
	public static long arrayHeapFootPrint(final Class<?> klass, int length) {
		long bytesPerItem = 0;
		if (klass == char.class) {
			bytesPerItem = Character.BYTES;
		} else if (klass == int.class) {
			bytesPerItem = Integer.BYTES;
		} else if (klass == long.class) {
			bytesPerItem = Long.BYTES;
		} else if (klass == float.class) {
			bytesPerItem = Float.BYTES;
		} else if (klass == boolean.class) {
			// Boolean elements are counted as one byte each.
			bytesPerItem = Byte.BYTES;
		} else if (klass == double.class) {
			bytesPerItem = Double.BYTES;
		} else if (klass == short.class) {
			bytesPerItem = Short.BYTES;
		} else if (klass == byte.class) {
			bytesPerItem = Byte.BYTES;
		} else if (klass == Object.class) {
			// Object elements are counted as 8-byte references.
			bytesPerItem = 8;
		}
		// Fixed array overhead plus the aligned body
		return 8 * 3 + alignMemory(bytesPerItem * length);
	}

	/**
	 * Aligns the given byte count into a byte count that is a multiple of 8.
	 */
	protected static long alignMemory(long bytesCount) {
		// Rounds up to the next multiple of 8 by dropping the low three bits and adding 8 when any
		// were set. For example, 13 gives 13 - 5 + 8 = 16, 16 stays 16, and 0 stays 0.
		return bytesCount - (bytesCount & 7) + 8 * Integer.signum((int) (bytesCount & 7));
	}

	/**
	 * Tells the user how much direct memory an array of the given attribute type and length takes.
	 *
	 * If the type is not a handled primitive type, this returns 0.
	 * @param type The attribute type of the array's elements.
	 * @param length The size of the array.
	 * @return The direct memory usage of the given array (in bytes).
	 */
	public static long arrayDirectFootPrint(final int type, int length) {
		long directUsage = 0;
		if (type == AttributeTypes.TYPE_BOOLEAN) {
			directUsage = Byte.BYTES;
		} else if (type == AttributeTypes.TYPE_INT || type == AttributeTypes.TYPE_FLOAT) {
			directUsage = Integer.BYTES;
		} else if (type == AttributeTypes.TYPE_LONG || type == AttributeTypes.TYPE_DOUBLE) {
			directUsage = Long.BYTES;
		}
		// Unhandled attribute types give 0 bytes per item, so the result is 0 whatever the length.
		return directUsage * length;
	}

	/**
	 * Sums the retained off-heap or on-heap memory of all the given statistics.
	 *
	 * @param elements Collection of stats.
	 * @param offHeap {@code true} to sum off-heap memory, {@code false} for on-heap memory.
	 * @return The sum.
	 */
	public static long sum(final Collection<? extends IMemoryStatistic> elements, final boolean offHeap) {
		// Each element contributes its retained size, which already includes its own children, so
		// the sum covers whole subtrees. An empty collection gives 0.
		return elements.stream().mapToLong(offHeap ?
				IMemoryStatistic::getRetainedOffHeap : IMemoryStatistic::getRetainedOnHeap).sum();
	}

	@java.lang.Override
	public boolean equals(java.lang.Object o) {
		if (o == this) return true;
		if (!(o instanceof AMemoryStatistic)) return false;
		final AMemoryStatistic other = (AMemoryStatistic) o;
		// Checking canEqual in both directions keeps equals symmetric when a subclass overrides
		// canEqual.
		if (!other.canEqual((java.lang.Object) this)) return false;
		if (!super.equals(o)) return false;
		if (this.getShallowOffHeap() != other.getShallowOffHeap()) return false;
		if (this.getShallowOnHeap() != other.getShallowOnHeap()) return false;
		final java.lang.Object this$name = this.getName();
		final java.lang.Object other$name = other.getName();
		if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
		return true;
	}

	@java.lang.Override
	protected boolean canEqual(final java.lang.Object other) {
		return other instanceof AMemoryStatistic;
	}

	@java.lang.Override
	public int hashCode() {
		final int PRIME = 59;
		int result = super.hashCode();
		final long $shallowOffHeap = this.getShallowOffHeap();
		// Each long is folded into an int by XOR-ing its high and low halves.
		result = result * PRIME + (int) ($shallowOffHeap >>> 32 ^ $shallowOffHeap);
		final long $shallowOnHeap = this.getShallowOnHeap();
		result = result * PRIME + (int) ($shallowOnHeap >>> 32 ^ $shallowOnHeap);
		final java.lang.Object $name = this.getName();
		// A null name hashes to the constant 43.
		result = result * PRIME + ($name == null ? 43 : $name.hashCode());
		return result;
	}
}

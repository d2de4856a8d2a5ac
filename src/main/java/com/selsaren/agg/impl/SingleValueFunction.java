package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.Types;
import com.syvirel.fwk.QuartetPluginValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The "SINGLE_VALUE" aggregation function: the aggregate is the value all the contributions share, or null when they
 * differ (or when there are none).
 * <p>
 * The history counts the occurrences of each value, so contributions can be removed. Null contributions are skipped.
 */
public class SingleValueFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	/** Serial version UID. */
	private static final long serialVersionUID = 60000L;

	/** Plugin key. */
	public static final String PLUGIN_KEY = SINGLE_VALUE_PLUGIN_KEY;

	/** Constructor. */
	public SingleValueFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// The result is one of the inputs, or null when they differ or there are none.
		return Types.setNullable(sourceType);
	}

	@Override
	public IHistory createHistory(final int sourceType) {
		return new History();
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		return new HistoryAggregation(sourceIdentifier, this, sourceType, getAggregatedType(sourceType));
	}

	/**
	 * The values contributed, each with its number of occurrences.
	 */
	public static class History implements IHistory {

		private static final long serialVersionUID = 60000L;

		/** Value mapped to its number of occurrences */
		protected final Map<Object, Integer> values;

		public History() {
			this(new HashMap<>());
		}

		/**
		 * @param values the values already contributed with their occurrences, kept as they are
		 */
		public History(final Map<Object, Integer> values) {
			// The map is kept, not copied, so changes made through this history show in the
			// caller's map.
			this.values = values;
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			final Object input = parameters[0];
			if (input != null) {
				// A removal counts -1 against the value. Removing a value that holds no occurrence
				// makes add throw.
				add(input, toRemove ? -1 : 1);
			}
		}

		/**
		 * Adds occurrences of a value, dropping it when none is left.
		 *
		 * @param value the value
		 * @param occurrences the number of occurrences added, negative to remove some
		 */
		protected void add(final Object value, final int occurrences) {
			// Take a value recorded 2 times: adding -1 leaves 1, and adding -3 gives -1 and
			// throws. The message then reports the 2 recorded occurrences.
			final int count = this.values.getOrDefault(value, 0) + occurrences;
			if (count < 0) {
				throw new IllegalStateException("Removing " + (-occurrences) + " occurrence(s) of " + value
						+ " while only " + (count - occurrences) + " are recorded.");
			} else if (count == 0) {
				// Values with no occurrence left are dropped, so the map size is the number of
				// distinct values still present.
				this.values.remove(value);
			} else {
				this.values.put(value, count);
			}
		}

		@Override
		public Object getContent() {
			// A map {a=3} gives a, while {a=1, b=2} and an empty map both give null.
			return this.values.size() == 1 ? this.values.keySet().iterator().next() : null;
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final Map<Object, Integer> other = ((History) historyToMerge).values;
			// Merging a map into itself would change it through add while iterating it.
			if (other == this.values) {
				throw new IllegalArgumentException("Illegal merge operation: trying to merge history with itself.");
			}
			for (final Map.Entry<Object, Integer> entry : other.entrySet()) {
				// Occurrences are added entry by entry. If one removal throws, the entries before
				// it stay applied.
				add(entry.getKey(), toRemove ? -entry.getValue() : entry.getValue());
			}
		}

		@Override
		public void clear() {
			this.values.clear();
		}

		@Override
		public History clone() {
			// The map is copied, so the clone and this history change separately.
			return new History(new HashMap<>(this.values));
		}

		@Override
		public String toString() {
			return "SingleValue" + this.values;
		}
	}

	/**
	 * The single value of values that are each the single value of a part of the contributions, such as those an
	 * external database computes per group (which refuses {@value SingleValueFunction#PLUGIN_KEY}): the value they all
	 * are, or null when they differ. A null value is a part whose values differ.
	 */
	@QuartetPluginValue(intf = IGenericAggregationFunction.class)
	public static class OfSingleValues extends CopyFunction {

		private static final long serialVersionUID = 60000L;

		/** Plugin key. */
		public static final String PLUGIN_KEY = "VALLAREL_SINGLE_VALUE";

		@Override
		public Object key() {
			return PLUGIN_KEY;
		}

		@Override
		public int getAggregatedType(final int sourceType) {
			// Null when the values differ.
			return Types.setNullable(sourceType);
		}

		@Override
		public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
			// Only the aggregated type is passed on: values are stored in their own type, made
			// nullable.
			return new SingleValuesAggregation(sourceIdentifier, this, getAggregatedType(sourceType));
		}
	}

	/** Single value of single values, stored in a chunk of their type. */
	protected static class SingleValuesAggregation extends CopyFunction.CopyAggregation {

		private static final long serialVersionUID = 60000L;

		public SingleValuesAggregation(final String id, final OfSingleValues aggFun, final int type) {
			super(id, aggFun, type);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new SingleValuesBinding(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial single values combine the same way as source values.
			return new SingleValuesBinding(source, destination);
		}
	}

	/** Copies the first value, then writes null over it when another one differs. */
	public static class SingleValuesBinding extends CopyFunction.CopyBinding {

		protected SingleValuesBinding(final IArrayReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void aggregate(final int from, final int to) {
			// A null cell stays null, because a non-null input differs from it. A null input
			// written over a non-null cell sets it to null, which marks a part whose values
			// differ.
			if (!Objects.equals(this.input.read(from), ((IArrayReader) this.output).read(to))) {
				this.output.write(to, null);
			}
		}
	}
}

package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.store.Types;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the distinct values contributed. The history keeps the set of the values, so contributions cannot be
 * removed: {@link #withRemovalSupport()} gives the {@link DistinctCountSupportingRemovalsFunction}, which counts them.
 */
public class DistinctCountFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	private static final long serialVersionUID = 60006L;

	/** The key of the function. */
	public static final String PLUGIN_KEY = IAggregationFunction.DISTINCT_COUNT_PLUGIN_KEY;

	public DistinctCountFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// The count of distinct values is null while nothing is contributed.
		return Types.TYPE_LONG_NULLABLE;
	}

	@Override
	public IHistory createHistory(final int sourceType) {
		return new History();
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		// The cell value comes from the history, so the result is nullable, as getAggregatedType
		// says.
		return new HistoryAggregation(sourceIdentifier, this, sourceType, getAggregatedType(sourceType));
	}

	@Override
	public IAggregationFunction withRemovalSupport() {
		// A set cannot tell a value contributed once from one contributed twice, so removing needs
		// the occurrences the other function keeps.
		return new DistinctCountSupportingRemovalsFunction();
	}

	/**
	 * The set of the distinct values contributed.
	 */
	public static class History implements IHistory {

		private static final long serialVersionUID = 60006L;

		/** The distinct values. */
		protected final Set<Object> distinctValues;

		public History() {
			this(new HashSet<>());
		}

		/**
		 * @param distinctValues the distinct values already contributed, kept as they are
		 */
		public History(final Set<Object> distinctValues) {
			// The set is kept, not copied, so later changes made through this history show in the
			// caller's set and the other way round.
			this.distinctValues = distinctValues;
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			if (toRemove) {
				// Any removal fails, before the value is even read.
				throw new UnsupportedOperationException("A distinct count without history cannot remove a value.");
			}
			final Object input = parameters[0];
			// Null is not a value, so it is not counted
			if (input != null) {
				this.distinctValues.add(input);
			}
		}

		@Override
		public Long getContent() {
			final int size = this.distinctValues.size();
			// An empty set gives null rather than 0, to match the nullable aggregated type. A set
			// {a, b} gives 2.
			return size == 0 ? null : (long) size;
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			if (toRemove) {
				throw new UnsupportedOperationException("A distinct count without history cannot remove values.");
			}
			// This is a union: a value held by both histories still counts once. A history of
			// another class makes the cast throw ClassCastException.
			this.distinctValues.addAll(((History) historyToMerge).distinctValues);
		}

		@Override
		public void clear() {
			this.distinctValues.clear();
		}

		@Override
		public History clone() {
			// The set is copied, so the clone and this history change separately.
			return new History(new HashSet<>(this.distinctValues));
		}

		@Override
		public String toString() {
			return "DistinctCount" + this.distinctValues;
		}

	}

}

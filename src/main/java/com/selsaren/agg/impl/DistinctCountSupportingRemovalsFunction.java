package com.selsaren.agg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.store.Types;
import com.selsaren.trove.impl.QObjectLongMap;

import gnu.trove.impl.Constants;
import gnu.trove.map.TObjectLongMap;

/**
 * Distinct count aggregation function implementation that supports removals of contributions.
 */
public class DistinctCountSupportingRemovalsFunction extends AAggregationFunction implements IHistoryAggregationFunction {
	/** serialVersionUID */
	private static final long serialVersionUID = 60006L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "DISTINCT_COUNT_HISTORY";

	/**
	 * Constructor.
	 */
	public DistinctCountSupportingRemovalsFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int sourceType) {
		// The result is a count of distinct values, so it is a nullable long whatever the source
		// type is; null stands for "nothing contributed".
		return Types.TYPE_LONG_NULLABLE;
	}

	@Override
	public IHistory createHistory(int sourceType) {
		// Each history keeps its own map from value to contribution count, which is what lets a
		// removal be undone without rescanning the source.
		return new History();
	}

	@Override
	public IAggregation createAggregation(String sourceIdentifier, int sourceType) {
		return new HistoryAggregation(sourceIdentifier, this, sourceType, getAggregatedType(sourceType));
	}

	/**
	 * A History implementation for a DISTINCT_COUNT aggregation function that supports removal of contributors.
	 */
	public static class History implements IHistory {

		/** serialVersionUID */
		private static final long serialVersionUID = 60006L;

		/* Stores for each distinct value found the number of time it was contributed. */
		protected final TObjectLongMap<Object> distinctValues;

		/**
		 * Constructor
		 */
		public History() {
			this(new QObjectLongMap(Constants.DEFAULT_LONG_NO_ENTRY_VALUE));
		}

		/**
		 * Constructor
		 *
		 * @param size the initial size of the trove map.
		 */
		public History(int size) {
			this(new QObjectLongMap(Constants.DEFAULT_LONG_NO_ENTRY_VALUE, size));
		}

		/**
		 * Constructor.
		 *
		 * @param distinctValues the existing distinctValues map.
		 */
		public History(TObjectLongMap<Object> distinctValues) {
			this.distinctValues = distinctValues;
		}

		@Override
		public void contribute(boolean toRemove, Object... parameters) {
			// Only the first parameter is read; any extra parameters are ignored.
			final Object input = parameters[0];
			// Null inputs are neither counted nor removed, so a null removal stays a no-op just as
			// a null addition does.
			if (input == null) {
				return;
			}

			if (toRemove) {
				// Removing a value never added is refused before the map is touched, so the count
				// can never go below zero.
				if (!this.distinctValues.containsKey(input)) {
					throw new NullPointerException("Cannot disaggregate an element before it has been aggregated.");
				}

				final long currentCount = this.distinctValues.get(input);
				// A value whose last contribution goes away must leave the map, because the
				// distinct count is the map size. For example, a value added twice and removed
				// twice goes 2 -> 1 -> removed.
				if (currentCount == 1) {
					this.distinctValues.remove(input);
				} else {
					this.distinctValues.adjustValue(input, -1);
				}
			} else {
				// The first contribution inserts 1; each later one adds 1 to the stored count.
				this.distinctValues.adjustOrPutValue(input, 1, 1);
			}
		}

		@Override
		public Long getContent() {
			final int size = this.distinctValues.size();
			// An empty history reports null rather than 0, which matches the nullable aggregated
			// type.
			return size == 0 ? null : (long) size;
		}

		@Override
		public void merge(boolean toRemove, IHistory historyToMerge) {
			final TObjectLongMap<Object> otherValues = ((History) historyToMerge).distinctValues;

			// Merging a map into itself would change it while it is being iterated, so this case
			// is rejected up front.
			if (this.distinctValues == otherValues) {
				throw new IllegalArgumentException("Illegal merge operation: trying to merge history with itself.");
			}

			/*
			 * Merge the distinct values of 'historyToMerge' into this History.
			 * If 'toRemove' is false, then the count for each distinct value is incremented. Otherwise, it is decremented.
			 */
			if (toRemove) {
				otherValues.forEachEntry((otherValue, otherCount) -> {

					// adjustValue returns false when the key is absent, so removing a history that
					// holds a value this one never saw fails here.
					if (!this.distinctValues.adjustValue(otherValue, -otherCount)) {
						throw new IxdaRoRuntimeException("The value " + otherValue + " is never contributed to the history.");
					}

					final long newCount = this.distinctValues.get(otherValue);
					// A count of zero means every contribution of that value is gone, so the key
					// is dropped to keep the map size equal to the distinct count. For example, 3
					// minus 3 gives 0 and the key is removed.
					if (newCount == 0) {
						this.distinctValues.remove(otherValue);
					} else if (newCount < 0) {
						// A negative count means more was removed than was added; the error is
						// raised after the adjustment, so the map is already changed when it is
						// thrown.
						throw new IxdaRoRuntimeException("The value " + otherValue + " should have already been remove from the history.");
					}
					return true;
				});
			} else {
				otherValues.forEachEntry((otherValue, otherCount) -> {
					// When adding, the counts are summed per value. For example, {a=2} merged with
					// {a=1, b=1} gives {a=3, b=1}.
					this.distinctValues.adjustOrPutValue(otherValue, otherCount, otherCount);
					return true;
				});
			}
		}

		@Override
		public IHistory clone() {
			// The clone is sized to the current entry count so that putAll does not need to grow
			// it.
			final History clone = new History(this.distinctValues.size());
			clone.distinctValues.putAll(this.distinctValues);
			return clone;
		}

	}

}

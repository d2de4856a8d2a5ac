package com.selsaren.agg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;

import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Aggregation function keeping track of all the added values, returning the max.
 */
public class MaxHistoryFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key of the {@link MaxHistoryFunction} */
	public static final String PLUGIN_KEY = "MAX_HISTORY";

	/**
	 * Constructor
	 */
	public MaxHistoryFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		} else {
			switch (ExtendedContentType.fromType(sourceType)) {
				case INTEGER:
				case LONG:
				case FLOAT:
				case DOUBLE:
				case OBJECT:
					// The result is one of the inputs, so the aggregated type is the source type
					// unchanged.
					return sourceType;
				default:
					throw unsupportedSourceType(sourceType);
			}
		}
	}

	@Override
	public IHistory createHistory(final int sourceType) {
		return new History();
	}

	@Override
	public IAggregation createAggregation(final String id, final int sourceType) {
		final int aggregatedType = getAggregatedType(sourceType);
		return new HistoryAggregation(id, this, sourceType, aggregatedType);
	}

	/**
	 * History keeping track of all the added values, returning the max.
	 */
	public static class History implements IHistory {

		private static final long serialVersionUID = -4449989694983382580L;

		/** Input value mapped to a counter of occurrences */
		protected final NavigableMap<Comparable<?>, Integer> history;

		{
			// The TreeMap orders keys by their natural ordering, so lastKey() is the max; all
			// inputs must be mutually comparable.
			history = new TreeMap<>(); // key is the actual ID (member), value is number of values aggregated
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			// Only the first parameter is read, and null inputs are ignored for both adding and
			// removing.
			final Comparable<?> input = (Comparable<?>) parameters[0];
			if (input != null) {
				if (!toRemove) {
					// usual case: we add a new input
					Integer nb = history.get(input);

					if (nb == null) {
						nb = 1;
					} else {
						nb++;
					}
					history.put(input, nb);
				} else {
					// an input is removed from the records
					final Integer nb = history.get(input);
					// When the count reaches zero the key is dropped, so getContent() falls back
					// to the next largest value.
					if (nb > 1) {
						// 1/ the input was recorded; 2/ its number of occurrences is decremented
						history.put(input, nb - 1);
					} else {
						// 1/ the input was recorded; 2/ now, that value's number of occurrences is 0, thus removed
						// from the history
						history.remove(input);
					}
				}
			}
		}

		@Override
		public Object getContent() {
			if (history.isEmpty()) {
				return null;
			} else {
				// Because duplicates are counted, removing one copy of the max keeps it while
				// another copy remains: add 5 twice, remove once, and the content is still 5.
				return history.lastKey();
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final SortedMap<Comparable<?>, Integer> setToMerge = ((History) historyToMerge).history;
			// Merging a history into itself would change the map while its entries are iterated,
			// so it is rejected.
			if (history == setToMerge) {
				throw new IllegalArgumentException("Illegal merge operation: trying to merge history with itself.");
			}

			for (final Map.Entry<Comparable<?>, Integer> inputValue : setToMerge.entrySet()) {
				final Comparable<?> input = inputValue.getKey();
				if (!toRemove) {
					// usual case: we merge the histories
					Integer nb = history.get(input);
					if (nb == null) {
						nb = inputValue.getValue();
					} else {
						nb += inputValue.getValue();
					}
					history.put(input, nb);
				} else {
					// remove some records of history: to be called if the inputs contained in setToMerge are already in
					// history
					final Integer nb = history.get(input);
					// Removed counts must not exceed recorded ones: with 3 recorded, removing 2
					// leaves 1, removing 3 drops the key, and removing 4 throws.
					if (nb > inputValue.getValue()) {
						// 1/ The input was recorded;
						// 2/ its number of occurrences is updated: to be decremented by inputValue.getValue()
						history.put(input, nb - inputValue.getValue());
					} else if (!inputValue.getValue().equals(nb)) {
						// Cannot remove the inputs contained in setToMerge if they are not all recorded
						throw new IxdaRoRuntimeException(
								"For key " + inputValue.getKey()
										+ ", trying to remove " + inputValue.getValue()
										+ " occurences while only " + nb
										+ " are recorded.");
					} else {
						// 1/ The input was recorded; 2/ now, that value's number of occurrences is 0, thus removed from
						// the history
						history.remove(input);
					}
				}
			}
		}

		@Override
		public IHistory clone() {
			final History clone = new History();
			// The counts are immutable Integers, so copying the entries gives a clone whose counts
			// change independently.
			clone.history.putAll(history);
			return clone;
		}

	}

}

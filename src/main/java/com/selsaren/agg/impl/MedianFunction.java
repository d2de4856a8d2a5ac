package com.selsaren.agg.impl;

import com.ixdaro.heap.impl.ResizableMaxHeapDouble;
import com.ixdaro.heap.impl.ResizableMaxHeapFloat;
import com.ixdaro.heap.impl.ResizableMaxHeapInteger;
import com.ixdaro.heap.impl.ResizableMaxHeapLong;
import com.ixdaro.heap.impl.ResizableMinHeapDouble;
import com.ixdaro.heap.impl.ResizableMinHeapFloat;
import com.ixdaro.heap.impl.ResizableMinHeapInteger;
import com.ixdaro.heap.impl.ResizableMinHeapLong;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;

/**
 * The median {@link IAggregationFunction} returns the median of all the values it has aggregated.
 * <p>
 * Median will return the value in the middle of all values aggregated so far.
 * In case of an even amount of aggregated values, it returns the mean of the two middle values.
 * <p>
 * If the source field it aggregates is a primitive type (integer, long, float and double),
 * values are stored unboxed (see {@link MedianHeapHistoryInt}, {@link MedianHeapHistoryDouble}, etc).
 * Else, values are stored in a {@link MedianHeapHistoryDouble} after conversion to a double.
 */
public class MedianFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	/** The key of this function. */
	public static final String PLUGIN_KEY = "MEDIAN";

	/** Constructor */
	protected MedianFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public IHistory createHistory(final int sourceType) {
		// For better performance, dedicated histories are used for primitive types.
		switch (ExtendedContentType.fromType(sourceType)) {
			// Each primitive type gets a heap of its own type, so values are not boxed while
			// stored.
			case INTEGER:
				return new MedianHeapHistoryInt();
			case LONG:
				return new MedianHeapHistoryLong();
			case FLOAT:
				return new MedianHeapHistoryFloat();
			case DOUBLE:
			case OBJECT:
				// OBJECT inputs share the double history, which converts every input through
				// Number.doubleValue(), so they must be Numbers.
				return new MedianHeapHistoryDouble();
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	protected int getAggregatedType(final int sourceType) {
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		} else {
			switch (ExtendedContentType.fromType(sourceType)) {
				case INTEGER:
				case LONG:
				case FLOAT:
				case DOUBLE:
				case OBJECT:
					/* If the source type is of type Integer,
					 * then we know the median value will only be a round or an *.5 number.
					 * As the mean of two long values can exceed what can be represented by a long,
					 * the returned type cannot be the same as the source type.
					 */
					return Types.TYPE_DOUBLE_NULLABLE;
				default:
					throw unsupportedSourceType(sourceType);
			}
		}
	}

	@Override
	protected IAggregation createAggregation(final String fieldName, final int inputDataType) {
		final int aggregatedType = getAggregatedType(inputDataType);
		return new HistoryAggregation(fieldName, this, inputDataType, aggregatedType);
	}

	/** Median function storing all values (as Doubles) into two heaps and maintaining their median on the fly. */
	private static class MedianHeapHistoryDouble implements IHistory {

		/** Lower half of the values, sorted in a max heap such that the largest value is at the first index */
		ResizableMaxHeapDouble lowerHeap = new ResizableMaxHeapDouble();

		/** Upper half of the values, sorted in a min heap such that the smallest value is at the first index */
		ResizableMinHeapDouble upperHeap = new ResizableMinHeapDouble();

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			final Object input = parameters[0];
			if (input == null) {
				return;
			}
			// Any Number is accepted here, so OBJECT sources are compared as doubles.
			final double inputDouble = ((Number) input).doubleValue();
			if (toRemove) {
				// A removal that finds no matching value throws instead of silently changing the
				// count.
				if (!removeFromHeap(inputDouble)) {
					throw new NullPointerException(
							"Attempting to remove " + inputDouble + " from history, but this element was not found.");
				}
			} else {
				insertIntoHeap(inputDouble);
			}
			// The heaps are rebalanced after every single change, so getContent() can read the
			// heads directly.
			balanceHeaps();
		}

		/**
		 * Inserts the given input into one of the two heaps depending on whether the input value is bigger or not then the head of the lower heap.
		 * Does not verify if the resulting heap sizes are sufficiently balanced.
		 *
		 * @param input value to insert in heap.
		 */
		private void insertIntoHeap(final double input) {
			// Note: the first element is inserted in the left heap
			if (!lowerHeap.hasNext() || input <= lowerHeap.peek()) {
				// A value equal to the lower head goes low. Any value above it is also >=
				// everything in lowerHeap, so the ordering invariant holds even while the sizes
				// are unbalanced.
				lowerHeap.add(input);
			} else {
				upperHeap.add(input);
			}
		}

		/**
		 * Balances the sizes of the lower and upper heap such that:
		 * - lowerHeap must have the same amount or 1 more value than upperHeap.
		 *
		 * The median is therefore either:
		 * - The mean of the lowerHeap and upperHeap heads if they have the same sizes.
		 * - The head of the lowerHeap if it has 1 more value than the upperHeap.
		 *
		 * After calling this method, the heaps are considered balanced.
		 */
		private void balanceHeaps() {
			// heaps may be initially empty:
			while (lowerHeap.size() < upperHeap.size()) {
				// Moving the upper head down keeps the ordering, because it is the smallest value
				// in upperHeap.
				lowerHeap.add(upperHeap.poll());
			}

			while (lowerHeap.size() > upperHeap.size() + 1) {
				// Moving the lower head up keeps the ordering, because it is the largest value in
				// lowerHeap.
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final MedianHeapHistoryDouble otherHistory = ((MedianHeapHistoryDouble) historyToMerge);

			// We either remove each element of the lower and upper heap of the history to remove
			// or iterate on both heaps and add each value to this object:
			if (toRemove) {
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
					// Values are read in raw array order, not sorted order. This is fine because
					// removeFromHeap routes by value, and that routing relies only on the ordering
					// invariant, not on balanced sizes.
					if (!removeFromHeap(otherHistory.lowerHeap.getRawValue(i))) {
						throw new NullPointerException("Attempting to remove " + otherHistory.lowerHeap.getRawValue(i) + " from history, but this element was not found.");
					}
				}
				for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
					if (!removeFromHeap(otherHistory.upperHeap.getRawValue(i))) {
						throw new NullPointerException("Attempting to remove " + otherHistory.upperHeap.getRawValue(i) + " from history, but this element was not found.");
					}
				}
			} else {
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
					// Inserting one value at a time keeps the ordering invariant; the sizes are
					// fixed once, after both loops.
					insertIntoHeap(otherHistory.lowerHeap.getRawValue(i));
				}
				for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
					insertIntoHeap(otherHistory.upperHeap.getRawValue(i));
				}
			}

			// One rebalance at the end is enough, because insertion and removal depend only on the
			// ordering, not on the sizes.
			balanceHeaps();
		}

		/**
		 * Removes the given element from the lower or upper heap depending on its value.
		 *
		 * @param e the element to remove
		 * @return {@code true} if the element was removed from one of the heaps
		 */
		private boolean removeFromHeap(final double e) {
			// Ties go to lowerHeap, matching insertIntoHeap, so a value equal to the lower head is
			// looked for where it was placed.
			return lowerHeap.hasNext() && e <= lowerHeap.peek() ? lowerHeap.remove(e) : upperHeap.remove(e);
		}

		@Override
		public Double getContent() {
			// Equal sizes mean either no values, which returns null, or an even count, which
			// returns the mean of the two heads.
			if (lowerHeap.size() == upperHeap.size()) {
				// an even amount of values: the median is the mean of the central elements:
				return lowerHeap.hasNext() // avoids peeking into empty heaps
						? (lowerHeap.peek() + upperHeap.peek()) / 2.0
						: null;
			} else {
				// odd amount of values: median is stored at the front of the lower heap:
				return lowerHeap.peek();
			}
		}

		@Override
		public IHistory clone() {
			final MedianHeapHistoryDouble cloned = new MedianHeapHistoryDouble();
			// The heaps are copied through their copy constructors, so later changes to the clone
			// do not touch this history.
			cloned.lowerHeap = new ResizableMaxHeapDouble(this.lowerHeap);
			cloned.upperHeap = new ResizableMinHeapDouble(this.upperHeap);
			return cloned;
		}

	}

	/** Median function storing all values (as Integers) into two heaps and maintaining their median on the fly. */
	private static class MedianHeapHistoryInt implements IHistory {

		/** Lower half of the values, sorted in a max heap such that the largest value is at the first index */
		ResizableMaxHeapInteger lowerHeap = new ResizableMaxHeapInteger();

		/** Upper half of the values, sorted in a min heap such that the smallest value is at the first index */
		ResizableMinHeapInteger upperHeap = new ResizableMinHeapInteger();

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			final Object input = parameters[0];
			if (input == null) {
				return;
			}
			// The cast unboxes an Integer, so the input must be exactly an Integer; other Number
			// types fail the cast.
			final int inputInt = (int) input;
			if (toRemove) {
				if (!removeFromHeap(inputInt)) {
					throw new NullPointerException(
							"Attempting to remove " + inputInt + " from history, but this element was not found.");
				}
			} else {
				insertIntoHeap(inputInt);
			}
			balanceHeaps();
		}

		/**
		 * Inserts the given input into one of the two heaps depending on whether the input value is bigger or not then the head of the lower heap.
		 * Does not verify if the resulting heap sizes are sufficiently balanced.
		 *
		 * @param input value to insert in heap.
		 */
		private void insertIntoHeap(final int input) {
			// Note: the first element is inserted in the left heap
			if (lowerHeap.hasNext() && input > lowerHeap.peek()) {
				upperHeap.add(input);
			} else {
				lowerHeap.add(input);
			}
		}

		/**
		 * Balances the sizes of the lower and upper heap such that:
		 * - lowerHeap must have the same amount or 1 more value than upperHeap.
		 *
		 * The median is therefore either:
		 * - The mean of the lowerHeap and upperHeap heads if they have the same sizes.
		 * - The head of the lowerHeap if it has 1 more value than the upperHeap.
		 *
		 * After calling this method, the heaps are considered balanced.
		 */
		private void balanceHeaps() {
			// heaps may be initially empty:
			while (lowerHeap.size() < upperHeap.size()) {
				// Moving the smallest upper value down keeps every lower value <= every upper
				// value.
				lowerHeap.add(upperHeap.poll());
			}

			while (lowerHeap.size() > upperHeap.size() + 1) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final MedianHeapHistoryInt otherHistory = ((MedianHeapHistoryInt) historyToMerge);

			// We either remove each element of the lower and upper heap of the history to remove
			// or iterate on both heaps and add each value to this object:
			if (toRemove) {
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
					// Raw heap order is fine here: each removal is routed by value, not by
					// position.
					if (!removeFromHeap(otherHistory.lowerHeap.getRawValue(i))) {
						throw new NullPointerException("Attempting to remove " + otherHistory.lowerHeap.getRawValue(i) + " from history, but this element was not found.");
					}
				}
				for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
					if (!removeFromHeap(otherHistory.upperHeap.getRawValue(i))) {
						throw new NullPointerException("Attempting to remove " + otherHistory.upperHeap.getRawValue(i) + " from history, but this element was not found.");
					}
				}
			} else {
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
					insertIntoHeap(otherHistory.lowerHeap.getRawValue(i));
				}
				for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
					insertIntoHeap(otherHistory.upperHeap.getRawValue(i));
				}
			}

			// Balancing once after the whole batch restores the size invariant.
			balanceHeaps();
		}

		/**
		 * Removes the given element from the lower or upper heap depending on its value.
		 *
		 * @param e the element to remove
		 * @return {@code true} if the element was removed from one of the heaps
		 */
		private boolean removeFromHeap(final int e) {
			// Values equal to the lower head are searched in lowerHeap, mirroring the tie rule
			// used when inserting.
			return lowerHeap.hasNext() && e <= lowerHeap.peek() ? lowerHeap.remove(e) : upperHeap.remove(e);
		}

		@Override
		public Double getContent() {
			if (lowerHeap.size() == upperHeap.size()) {
				// an even amount of values: the median is the mean of the central elements
				// (summed as doubles to avoid overflowing):
				return lowerHeap.hasNext() // avoids peeking into empty heaps
						? ((double) lowerHeap.peek() + upperHeap.peek()) / 2.0
						: null;
			} else {
				// odd amount of values: median is stored at the front of the lower heap:
				return (double) lowerHeap.peek();
			}
		}

		@Override
		public IHistory clone() {
			final MedianHeapHistoryInt cloned = new MedianHeapHistoryInt();
			cloned.lowerHeap = new ResizableMaxHeapInteger(this.lowerHeap);
			// The copy constructors give the clone heaps that are separate from this history's.
			cloned.upperHeap = new ResizableMinHeapInteger(this.upperHeap);
			return cloned;
		}

	}

	/** Median function storing all values (as Longs) into two heaps and maintaining their median on the fly. */
	private static class MedianHeapHistoryLong implements IHistory {

		/** Lower half of the values, sorted in a max heap such that the largest value is at the first index */
		ResizableMaxHeapLong lowerHeap = new ResizableMaxHeapLong();

		/** Upper half of the values, sorted in a min heap such that the smallest value is at the first index */
		ResizableMinHeapLong upperHeap = new ResizableMinHeapLong();

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			final Object input = parameters[0];
			if (input == null) {
				return;
			}
			// The cast unboxes a Long, so the input must be exactly a Long.
			final long inputLong = (long) input;
			if (toRemove) {
				if (!removeFromHeap(inputLong)) {
					throw new NullPointerException(
							"Attempting to remove " + inputLong + " from history, but this element was not found.");
				}
			} else {
				insertIntoHeap(inputLong);
			}
			balanceHeaps();
		}

		/**
		 * Inserts the given input into one of the two heaps depending on whether the input value is bigger or not then the head of the lower heap.
		 * Does not verify if the resulting heap sizes are sufficiently balanced.
		 *
		 * @param input value to insert in heap.
		 */
		private void insertIntoHeap(final long input) {
			// Note: the first element is inserted in the left heap
			if (lowerHeap.hasNext() && input > lowerHeap.peek()) {
				upperHeap.add(input);
			} else {
				lowerHeap.add(input);
			}
		}

		/**
		 * Balances the sizes of the lower and upper heap such that:
		 * - lowerHeap must have the same amount or 1 more value than upperHeap.
		 *
		 * The median is therefore either:
		 * - The mean of the lowerHeap and upperHeap heads if they have the same sizes.
		 * - The head of the lowerHeap if it has 1 more value than the upperHeap.
		 *
		 * After calling this method, the heaps are considered balanced.
		 */
		private void balanceHeaps() {
			// heaps may be initially empty:
			while (lowerHeap.size() < upperHeap.size()) {
				// Balancing moves only heap heads, which keeps the values in both heaps ordered.
				lowerHeap.add(upperHeap.poll());
			}

			while (lowerHeap.size() > upperHeap.size() + 1) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final MedianHeapHistoryLong otherHistory = ((MedianHeapHistoryLong) historyToMerge);

			// We either remove each element of the lower and upper heap of the history to remove
			// or iterate on both heaps and add each value to this object:
			if (toRemove) {
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
					// Each value from the other history is routed by comparison with the current
					// lower head.
					if (!removeFromHeap(otherHistory.lowerHeap.getRawValue(i))) {
						throw new NullPointerException("Attempting to remove " + otherHistory.lowerHeap.getRawValue(i) + " from history, but this element was not found.");
					}
				}
				for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
					if (!removeFromHeap(otherHistory.upperHeap.getRawValue(i))) {
						throw new NullPointerException("Attempting to remove " + otherHistory.upperHeap.getRawValue(i) + " from history, but this element was not found.");
					}
				}
			} else {
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
					insertIntoHeap(otherHistory.lowerHeap.getRawValue(i));
				}
				for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
					insertIntoHeap(otherHistory.upperHeap.getRawValue(i));
				}
			}

			balanceHeaps();
		}

		/**
		 * Removes the given element from the lower or upper heap depending on its value.
		 *
		 * @param e the element to remove
		 * @return {@code true} if the element was removed from one of the heaps
		 */
		private boolean removeFromHeap(final long e) {
			// The tie rule matches insertIntoHeap, so equal values are found in the heap they were
			// put into.
			return lowerHeap.hasNext() && e <= lowerHeap.peek() ? lowerHeap.remove(e) : upperHeap.remove(e);
		}

		@Override
		public Double getContent() {
			if (lowerHeap.size() == upperHeap.size()) {
				// an even amount of values: the median is the mean of the central elements
				// (summed as doubles to avoid overflowing):
				return lowerHeap.hasNext() // avoids peeking into empty heaps
						? ((double) lowerHeap.peek() + upperHeap.peek()) / 2.0
						: null;
			} else {
				// odd amount of values: median is stored at the front of the lower heap:
				return (double) lowerHeap.peek();
			}
		}

		@Override
		public IHistory clone() {
			final MedianHeapHistoryLong cloned = new MedianHeapHistoryLong();
			cloned.lowerHeap = new ResizableMaxHeapLong(this.lowerHeap);
			cloned.upperHeap = new ResizableMinHeapLong(this.upperHeap);
			return cloned;
		}

	}

	/** Median function storing all values (as Floats) into two heaps and maintaining their median on the fly. */
	private static class MedianHeapHistoryFloat implements IHistory {

		/** Lower half of the values, sorted in a max heap such that the largest value is at the first index */
		ResizableMaxHeapFloat lowerHeap = new ResizableMaxHeapFloat();

		/** Upper half of the values, sorted in a min heap such that the smallest value is at the first index */
		ResizableMinHeapFloat upperHeap = new ResizableMinHeapFloat();

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			final Object input = parameters[0];
			if (input == null) {
				return;
			}
			// The cast unboxes a Float, so the input must be exactly a Float.
			final float inputFloat = (float) input;
			if (toRemove) {
				if (!removeFromHeap(inputFloat)) {
					throw new NullPointerException(
							"Attempting to remove " + inputFloat + " from history, but this element was not found.");
				}
			} else {
				insertIntoHeap(inputFloat);
			}
			balanceHeaps();
		}

		/**
		 * Inserts the given input into one of the two heaps depending on whether the input value is bigger or not then the head of the lower heap.
		 * Does not verify if the resulting heap sizes are sufficiently balanced.
		 *
		 * @param input value to insert in heap.
		 */
		private void insertIntoHeap(final float input) {
			// Note: the first element is inserted in the left heap
			if (!lowerHeap.hasNext() || input <= lowerHeap.peek()) {
				// A value equal to the lower head goes low, the same tie rule that removeFromHeap
				// uses.
				lowerHeap.add(input);
			} else {
				upperHeap.add(input);
			}
		}

		/**
		 * Balances the sizes of the lower and upper heap such that:
		 * - lowerHeap must have the same amount or 1 more value than upperHeap.
		 *
		 * The median is therefore either:
		 * - The mean of the lowerHeap and upperHeap heads if they have the same sizes.
		 * - The head of the lowerHeap if it has 1 more value than the upperHeap.
		 *
		 * After calling this method, the heaps are considered balanced.
		 */
		private void balanceHeaps() {
			// heaps may be initially empty:
			while (lowerHeap.size() < upperHeap.size()) {
				// This loop and the next leave lowerHeap equal in size to upperHeap, or larger by
				// one.
				lowerHeap.add(upperHeap.poll());
			}

			while (lowerHeap.size() > upperHeap.size() + 1) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final MedianHeapHistoryFloat otherHistory = ((MedianHeapHistoryFloat) historyToMerge);

			// We either remove each element of the lower and upper heap of the history to remove
			// or iterate on both heaps and add each value to this object:
			if (toRemove) {
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
					// Values are read in raw order; routing by value keeps each removal in the
					// correct heap.
					if (!removeFromHeap(otherHistory.lowerHeap.getRawValue(i))) {
						throw new NullPointerException("Attempting to remove " + otherHistory.lowerHeap.getRawValue(i) + " from history, but this element was not found.");
					}
				}
				for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
					if (!removeFromHeap(otherHistory.upperHeap.getRawValue(i))) {
						throw new NullPointerException("Attempting to remove " + otherHistory.upperHeap.getRawValue(i) + " from history, but this element was not found.");
					}
				}
			} else {
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
					insertIntoHeap(otherHistory.lowerHeap.getRawValue(i));
				}
				for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
					insertIntoHeap(otherHistory.upperHeap.getRawValue(i));
				}
			}

			balanceHeaps();
		}

		/**
		 * Removes the given element from the lower or upper heap depending on its value.
		 *
		 * @param e the element to remove
		 * @return {@code true} if the element was removed from one of the heaps
		 */
		private boolean removeFromHeap(final float e) {
			// A value equal to the lower head is looked for in lowerHeap, matching where insertion
			// placed it.
			return lowerHeap.hasNext() && e <= lowerHeap.peek() ? lowerHeap.remove(e) : upperHeap.remove(e);
		}

		@Override
		public Double getContent() {
			if (lowerHeap.size() == upperHeap.size()) {
				// an even amount of values: the median is the mean of the central elements:
				return lowerHeap.hasNext() // avoids peeking into empty heaps
						? (lowerHeap.peek() + upperHeap.peek()) / 2.0
						: null;
			} else {
				// odd amount of values: median is stored at the front of the lower heap:
				return (double) lowerHeap.peek();
			}
		}

		@Override
		public IHistory clone() {
			final MedianHeapHistoryFloat cloned = new MedianHeapHistoryFloat();
			cloned.lowerHeap = new ResizableMaxHeapFloat(this.lowerHeap);
			// The clone gets its own copies of both heaps.
			cloned.upperHeap = new ResizableMinHeapFloat(this.upperHeap);
			return cloned;
		}

	}

}

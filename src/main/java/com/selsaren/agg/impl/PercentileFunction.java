package com.selsaren.agg.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.heap.impl.ResizableMaxHeapDouble;
import com.ixdaro.heap.impl.ResizableMaxHeapFloat;
import com.ixdaro.heap.impl.ResizableMaxHeapInteger;
import com.ixdaro.heap.impl.ResizableMaxHeapLong;
import com.ixdaro.heap.impl.ResizableMinHeapDouble;
import com.ixdaro.heap.impl.ResizableMinHeapFloat;
import com.ixdaro.heap.impl.ResizableMinHeapInteger;
import com.ixdaro.heap.impl.ResizableMinHeapLong;
import com.ixdaro.util.function.TriFunction;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.msg.IVariablePluginValue;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;

import java.util.Arrays;

/**
 * Computes the totally ordered percentile in a dataset. This class can be configured to use different indexing modes (SIMPLE, CENTERED, EXCLUSIVE, INCLUSIVE...).
 */
@InternalApi(since = "6.0.8")
public final class PercentileFunction extends AAggregationFunction implements IHistoryAggregationFunction, IVariablePluginValue {

	/** The plugin prefix to use when generating an aggregation function key. */
	private static final String PLUGIN_PREFIX = "PERCENTILE";
	/** The plugin parameter separator to use when generating an aggregation function */
	private static final String PLUGIN_PARAMETER_SEPARATOR = ";";

	/** The target percentage to compute. */
	private final double targetPercentage;
	/** The index calculation mode of this instance. */
	private final IndexCalculationMode indexCalculationMode;
	/** The interpolation mode of this instance. */
	private final InterpolationMode interpolationMode;

	/**
	 * Constructs a generic instance of the percentile function that will compute the totally ordered percentile value in a dataset.
	 *
	 * @param targetPercentage        the percentile to compute (e.g. a median can be computed by setting 50.0 as targetPercentage)
	 * @param indexCalculationMode    the method used to calculate the percentile's index
	 * @param interpolationMode       the interpolation used to select the percentile
	 */
	public PercentileFunction(
			final double targetPercentage,
			final IndexCalculationMode indexCalculationMode,
			final InterpolationMode interpolationMode) {
		// The key is built before the range check, but generateKey performs the same check, so an
		// out-of-range percentage still throws IllegalArgumentException. NaN passes both checks
		// because every comparison with NaN is false.
		super(generateKey(targetPercentage, indexCalculationMode, interpolationMode));
		if (targetPercentage < 0 || targetPercentage > 100.0) {
			throw new IllegalArgumentException("The target percentage must be between 0% and 100%.");
		}
		this.targetPercentage = targetPercentage;
		this.indexCalculationMode = indexCalculationMode;
		this.interpolationMode = interpolationMode;
	}

	/**
	 * Constructs an instance of the percentile function that will compute the 1st percentile in a dataset.
	 */
	public PercentileFunction() {
		// The no-argument constructor targets 1.0, not the median.
		this(1.0, IndexCalculationMode.getDefault(), InterpolationMode.getDefault());
	}

	@Override
	public IHistory createHistory(final int sourceType) {
		// OBJECT sources are handled as doubles, and values reach them through Number. Every
		// history returns a nullable Double, which matches getAggregatedType.
		switch (ExtendedContentType.fromType(sourceType)) {
			case INTEGER:
				return new PercentileHeapHistoryInt(targetPercentage, indexCalculationMode, interpolationMode);
			case LONG:
				return new PercentileHeapHistoryLong(targetPercentage, indexCalculationMode, interpolationMode);
			case FLOAT:
				return new PercentileHeapHistoryFloat(targetPercentage, indexCalculationMode, interpolationMode);
			case OBJECT:
			case DOUBLE:
				return new PercentileHeapHistoryDouble(targetPercentage, indexCalculationMode, interpolationMode);
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	protected int getAggregatedType(final int sourceType) {
		// Dictionary-encoded sources are rejected before the content-type switch.
		if (Types.isDictionary(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ExtendedContentType.fromType(sourceType)) {
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
			case OBJECT:
				return Types.TYPE_DOUBLE_NULLABLE;
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	protected IAggregation createAggregation(final String fieldName, final int inputDataType) {
		final int aggregatedType = getAggregatedType(inputDataType);
		return new HistoryAggregation(fieldName, this, inputDataType, aggregatedType);
	}

	@Override
	public PercentileFunction parseKey(final String description) {
		// A description that does not start with the prefix returns null, which lets other parsers
		// try it. Once the prefix matches, any malformed key throws instead of returning null.
		if (!description.startsWith(PLUGIN_PREFIX)) {
			// This is not a percentile.
			return null;
		}
		// Pattern: "PERCENTILE<target>;<calculation mode>;<interpolation mode>"
		final String[] params = description.substring(PLUGIN_PREFIX.length()).split(PLUGIN_PARAMETER_SEPARATOR);
		if (params.length > 3 || params.length == 0) {
			throw new IllegalArgumentException("A plugin key for the Percentile function must have the target percentile as first parameter "
					+ "and optionally the index calculation mode and the interpolation mode as second and third. "
					+ "However, this plugin key only has the following parameters: " + Arrays.toString(params));
		}

		// A target that is not a number throws NumberFormatException. A target outside 0 to 100 is
		// rejected by the constructor.
		final double target = Double.parseDouble(params[0]);
		final IndexCalculationMode cMode;
		if (params.length > 1) {
			cMode = Arrays.stream(IndexCalculationMode.values())
					.filter(c -> c.getKeyword().equalsIgnoreCase(params[1]))
					.findAny()
					.orElseThrow(() -> new IxdaRoRuntimeException("Calculation mode \"" + params[1] + "\" is unknown."));
		} else {
			cMode = IndexCalculationMode.getDefault();
		}
		final InterpolationMode iMode;
		if (params.length > 2) {
			iMode = Arrays.stream(InterpolationMode.values())
					.filter(c -> c.getKeyword().equalsIgnoreCase(params[2]))
					.findAny()
					.orElseThrow(() -> new IxdaRoRuntimeException("Interpolation mode \"" + params[2] + "\" is unknown."));
		} else {
			iMode = InterpolationMode.getDefault();
		}
		return new PercentileFunction(target, cMode, iMode);
	}

	@Override
	public String key() {
		return generateKey(targetPercentage, indexCalculationMode, interpolationMode);
	}

	/**
	 * Returns a configured plugin key to compute a percentile. Uses a SIMPLE index calculation model, and a HIGHER interpolation model.
	 *
	 * @param targetPercentage        the percentile to compute (e.g. a median can be computed by setting 50.0 as targetPercentage)
	 *
	 * @return a plugin key to compute this percentile
	 *
	 * @see #generateKey(double, IndexCalculationMode, InterpolationMode)
	 */
	public static String generateKey(final double targetPercentage) {
		return generateKey(targetPercentage, IndexCalculationMode.getDefault(), InterpolationMode.getDefault());
	}

	/**
	 * Returns a configured plugin key to compute a percentile.
	 *
	 * @param targetPercentage        the percentile to compute (e.g. a median can be computed by setting 50.0 as targetPercentage)
	 * @param indexCalculationMode    the method used to calculate the percentile's index
	 * @param interpolationMode       the interpolation used to select the percentile
	 *
	 * @return a plugin key to compute this percentile
	 *
	 * @see #generateKey(double)
	 */
	public static String generateKey(
			final double targetPercentage,
			final IndexCalculationMode indexCalculationMode,
			final InterpolationMode interpolationMode) {
		if (targetPercentage < 0 || targetPercentage > 100.0) {
			throw new IllegalArgumentException("The target percentage must be between 0% and 100%.");
		}
		// The percentage is written with Double.toString, so 50 becomes "50.0". parseKey reads it
		// back with Double.parseDouble, so key() and parseKey round-trip.
		return PLUGIN_PREFIX
				+ targetPercentage
				+ PLUGIN_PARAMETER_SEPARATOR
				+ indexCalculationMode.getKeyword()
				+ PLUGIN_PARAMETER_SEPARATOR
				+ interpolationMode.getKeyword();

	}

	/** Percentile history for doubles. Can be used for double or objects. */
	private static final class PercentileHeapHistoryDouble implements IHistory {

		/** The target percentage to compute. */
		private final double targetPercentage;
		/** The index calculation mode of this instance. */
		private final IndexCalculationMode indexCalculationMode;
		/** The interpolation mode of this instance. */
		private final InterpolationMode interpolationMode;
		/**
		 * In order to compute the percentile efficiently, we use two heaps: a max-heap with the lowest values and a min-heap with the highest values.
		 */
		private ResizableMaxHeapDouble lowerHeap;
		private ResizableMinHeapDouble upperHeap;

		/**
		 * Creates a new percentile history.
		 *
		 * @param targetPercentage        the percentile to compute (e.g. a median can be computed by setting 50.0 as targetPercentage)
		 * @param indexCalculationMode    the method used to calculate the percentile's index
		 * @param interpolationMode       the interpolation used to select the percentile
		 */
		private PercentileHeapHistoryDouble(final double targetPercentage, final IndexCalculationMode indexCalculationMode, final InterpolationMode interpolationMode) {
			lowerHeap = new ResizableMaxHeapDouble();
			upperHeap = new ResizableMinHeapDouble();
			this.targetPercentage = targetPercentage;
			this.indexCalculationMode = indexCalculationMode;
			this.interpolationMode = interpolationMode;
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			final Object input = parameters[0];
			// Null inputs are ignored in both directions, so they never count toward n.
			if (input != null) {
				// Widening through Number lets OBJECT sources that hold any numeric box be used. A
				// non-Number input fails with ClassCastException.
				final double inputDouble = ((Number) input).doubleValue();
				if (toRemove) {
					// Removing a value that was never contributed, or that was already removed,
					// fails here and leaves both heaps unchanged. balanceHeaps is not reached
					// because of the exception.
					if (!removeFromHeap(inputDouble)) {
						throw new NullPointerException("Attempting to disaggregate an unaggregated element");
					}
				} else {
					insertIntoHeap(inputDouble);
				}
				balanceHeaps();
			}
		}

		/**
		 * Adds a new value to the history, into one of the heaps.
		 *
		 * @param input the value to add
		 */
		private void insertIntoHeap(final double input) {
			// The value is routed by comparing it with the top of each heap, so the ordering
			// between the two heaps holds before balanceHeaps runs. A value lying strictly between
			// the two tops may go to either heap without breaking that ordering.
			if (lowerHeap.hasNext() && input <= lowerHeap.peek()) {
				lowerHeap.add(input);
			} else if (upperHeap.hasNext() && input >= upperHeap.peek()) {
				upperHeap.add(input);
			} else {
				// This case is reached only when the value fits between the tops, or when one or
				// both heaps are empty. The choice only affects how many elements balanceHeaps
				// then has to move.
				if (targetPercentage > 50.0) {
					lowerHeap.add(input);
				} else {
					upperHeap.add(input);
				}
			}
		}

		/**
		 * Balances the size of the heaps in order to have the right amount of elements in each according to the percentile's index computation method
		 */
		private void balanceHeaps() {
			if (lowerHeap.size() == 0 && upperHeap.size() == 0) {
				return;
			}
			// Size of the lowest heap: all values up to the floor of the theoretical index are kept in it.
			final int targetLowerSize = Math.min(lowerHeap.size() + upperHeap.size(), Math.max(0, (int) Math.floor(indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size())) + 1));

			// Adjusts the sizes by transferring values from one heap to the other.
			while (lowerHeap.size() < targetLowerSize) {
				lowerHeap.add(upperHeap.poll());
			}
			while (lowerHeap.size() > targetLowerSize) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			// The other history must be of the same concrete type, which holds because
			// createHistory picks the class from the source type. The two heaps of that history
			// are read only through getRawValue, so the order of its elements does not matter.
			final PercentileHeapHistoryDouble otherHistory = (PercentileHeapHistoryDouble) historyToMerge;

			// This can be optimized if we want to check whether an element is in lowerHeap or upperHeap.
			if (toRemove) {
				// Heap does not allow removing several elements effitiently.
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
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
				// Heap does not allow adding several elements effitiently.
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
					insertIntoHeap(otherHistory.lowerHeap.getRawValue(i));
				}
				for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
					insertIntoHeap(otherHistory.upperHeap.getRawValue(i));
				}

			}
			// The heaps are balanced once, after all values have been inserted or removed, because
			// insertIntoHeap keeps only the ordering and not the sizes.
			balanceHeaps();
		}

		/**
		 * Remove a value
		 *
		 * @param e the value to remove
		 * @return whether the value was found
		 */
		private boolean removeFromHeap(final double e) {
			// Because every value in lowerHeap is at most upperHeap.peek(), a value smaller than
			// that top can only be in lowerHeap. A value equal to the top is searched for in
			// upperHeap. If a duplicate equal to the top sits only in lowerHeap, the removal can
			// miss it and return false.
			if (upperHeap.size() == 0 || e < upperHeap.peek()) {
				return lowerHeap.remove(e);
			} else {
				return upperHeap.remove(e);
			}
		}

		@Override
		public Double getContent() {
			// With one heap empty there is only one candidate, so its top is returned without
			// using the index. Whether lowerHeap is empty depends on the clamped target size, not
			// on the number of values.
			if (lowerHeap.size() == 0) {
				if (upperHeap.size() == 0) {
					return null;
				} else {
					return upperHeap.peek();
				}
			} else {
				if (upperHeap.size() == 0) {
					return lowerHeap.peek();
				} else {
					// Both heaps are non-empty here, so lowerHeap.peek() is the value at
					// floor(index) and upperHeap.peek() is the next one in sorted order; the
					// formula picks or mixes them using the fractional part of the index.
					return interpolationMode.getFormula().apply(getTheoreticalPercentileIndex(), lowerHeap.peek(), upperHeap.peek());
				}
			}
		}

		/**
		 * Returns the position of the percentile according to the algorithm used.
		 *
		 * @return the theoretical index
		 */
		private double getTheoreticalPercentileIndex() {
			return indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size());
		}

		@Override
		public IHistory clone() {
			final var cloned = new PercentileHeapHistoryDouble(targetPercentage, indexCalculationMode, interpolationMode);
			// New heaps are built from this history's heaps so that later contributions to the
			// clone leave the original unchanged.
			cloned.upperHeap = new ResizableMinHeapDouble(this.upperHeap);
			cloned.lowerHeap = new ResizableMaxHeapDouble(this.lowerHeap);
			return cloned;
		}

	}

	/** Percentile history for floats. */
	private static final class PercentileHeapHistoryFloat implements IHistory {

		/** The target percentage to compute. */
		private final double targetPercentage;
		/** The index calculation mode of this instance. */
		private final IndexCalculationMode indexCalculationMode;
		/** The interpolation mode of this instance. */
		private final InterpolationMode interpolationMode;
		/**
		 * In order to compute the percentile efficiently, we use two heaps: a max-heap with the lowest values and a min-heap with the highest values.
		 */
		private ResizableMaxHeapFloat lowerHeap;
		private ResizableMinHeapFloat upperHeap;

		/**
		 * Creates a new percentile history.
		 *
		 * @param targetPercentage        the percentile to compute (e.g. a median can be computed by setting 50.0 as targetPercentage)
		 * @param indexCalculationMode    the method used to calculate the percentile's index
		 * @param interpolationMode       the interpolation used to select the percentile
		 */
		private PercentileHeapHistoryFloat(final double targetPercentage, final IndexCalculationMode indexCalculationMode, final InterpolationMode interpolationMode) {
			lowerHeap = new ResizableMaxHeapFloat();
			upperHeap = new ResizableMinHeapFloat();
			this.targetPercentage = targetPercentage;
			this.indexCalculationMode = indexCalculationMode;
			this.interpolationMode = interpolationMode;
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			final Object input = parameters[0];
			if (input != null) {
				// Unlike the double history, this is a cast rather than a widening conversion. A
				// value boxed as anything other than Float fails with ClassCastException.
				final float inputFloat = (float) input;
				if (toRemove) {
					if (!removeFromHeap(inputFloat)) {
						throw new NullPointerException("Attempting to disaggregate an unaggregated element");
					}
				} else {
					insertIntoHeap(inputFloat);
				}
				balanceHeaps();
			}
		}

		/**
		 * Adds a new value to the history, into one of the heaps.
		 *
		 * @param input the value to add
		 */
		private void insertIntoHeap(final float input) {
			if (lowerHeap.hasNext() && input <= lowerHeap.peek()) {
				lowerHeap.add(input);
			} else if (upperHeap.hasNext() && input >= upperHeap.peek()) {
				upperHeap.add(input);
			} else {
				if (targetPercentage > 50.0) {
					lowerHeap.add(input);
				} else {
					upperHeap.add(input);
				}
			}
		}

		/**
		 * Balances the size of the heaps in order to have the right amount of elements in each according to the percentile's index computation method
		 */
		private void balanceHeaps() {
			if (lowerHeap.size() == 0 && upperHeap.size() == 0) {
				return;
			}
			// Size of the lowest heap: all values up to the floor of the theoretical index are kept in it.
			final int targetLowerSize = Math.min(lowerHeap.size() + upperHeap.size(), Math.max(0, (int) Math.floor(indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size()) + 1d)));

			// Adjusts the sizes by transferring values from one heap to the other.
			while (lowerHeap.size() < targetLowerSize) {
				lowerHeap.add(upperHeap.poll());
			}
			while (lowerHeap.size() > targetLowerSize) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final PercentileHeapHistoryFloat otherHistory = (PercentileHeapHistoryFloat) historyToMerge;

			// This can be optimized if we want to check whether an element is in lowerHeap or upperHeap.
			if (toRemove) {
				// Heap does not allow removing several elements effitiently.
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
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
				// Heap does not allow adding several elements effitiently.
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
		 * Remove a value
		 *
		 * @param e the value to remove
		 * @return whether the value was found
		 */
		private boolean removeFromHeap(final float e) {
			if (upperHeap.size() == 0 || e < upperHeap.peek()) {
				return lowerHeap.remove(e);
			} else {
				return upperHeap.remove(e);
			}
		}

		@Override
		public Double getContent() {
			if (lowerHeap.size() == 0) {
				if (upperHeap.size() == 0) {
					return null;
				} else {
					return (double) upperHeap.peek();
				}
			} else {
				if (upperHeap.size() == 0) {
					return (double) lowerHeap.peek();
				} else {
					return interpolationMode.getFormula().apply(getTheoreticalPercentileIndex(), (double) lowerHeap.peek(), (double) upperHeap.peek());
				}
			}
		}

		/**
		 * Returns the position of the percentile according to the algorithm used.
		 *
		 * @return the theoretical index
		 */
		private double getTheoreticalPercentileIndex() {
			return indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size());
		}

		@Override
		public IHistory clone() {
			final var cloned = new PercentileHeapHistoryFloat(targetPercentage, indexCalculationMode, interpolationMode);
			cloned.upperHeap = new ResizableMinHeapFloat(this.upperHeap);
			cloned.lowerHeap = new ResizableMaxHeapFloat(this.lowerHeap);
			return cloned;
		}

	}

	/** Percentile history for integers. */
	private static final class PercentileHeapHistoryInt implements IHistory {

		/** The target percentage to compute. */
		private final double targetPercentage;
		/** The index calculation mode of this instance. */
		private final IndexCalculationMode indexCalculationMode;
		/** The interpolation mode of this instance. */
		private final InterpolationMode interpolationMode;
		/**
		 * In order to compute the percentile efficiently, we use two heaps: a max-heap with the lowest values and a min-heap with the highest values.
		 */
		private ResizableMaxHeapInteger lowerHeap;
		private ResizableMinHeapInteger upperHeap;

		/**
		 * Creates a new percentile history.
		 *
		 * @param targetPercentage        the percentile to compute (e.g. a median can be computed by setting 50.0 as targetPercentage)
		 * @param indexCalculationMode    the method used to calculate the percentile's index
		 * @param interpolationMode       the interpolation used to select the percentile
		 */
		private PercentileHeapHistoryInt(final double targetPercentage, final IndexCalculationMode indexCalculationMode, final InterpolationMode interpolationMode) {
			lowerHeap = new ResizableMaxHeapInteger();
			upperHeap = new ResizableMinHeapInteger();
			this.targetPercentage = targetPercentage;
			this.indexCalculationMode = indexCalculationMode;
			this.interpolationMode = interpolationMode;
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			final Object input = parameters[0];
			if (input != null) {
				// The input must be boxed as Integer; a Long or another box fails with
				// ClassCastException.
				final int inputInt = (int) input;
				if (toRemove) {
					if (!removeFromHeap(inputInt)) {
						throw new NullPointerException("Attempting to disaggregate an unaggregated element");
					}
				} else {
					insertIntoHeap(inputInt);
				}
				balanceHeaps();
			}
		}

		/**
		 * Adds a new value to the history, into one of the heaps.
		 *
		 * @param input the value to add
		 */
		private void insertIntoHeap(final int input) {
			if (lowerHeap.hasNext() && input <= lowerHeap.peek()) {
				lowerHeap.add(input);
			} else if (upperHeap.hasNext() && input >= upperHeap.peek()) {
				upperHeap.add(input);
			} else {
				if (targetPercentage > 50.0) {
					lowerHeap.add(input);
				} else {
					upperHeap.add(input);
				}
			}
		}

		/**
		 * Balances the size of the heaps in order to have the right amount of elements in each according to the percentile's index computation method
		 */
		private void balanceHeaps() {
			if (lowerHeap.size() == 0 && upperHeap.size() == 0) {
				return;
			}
			// Size of the lowest heap: all values up to the floor of the theoretical index are kept in it.
			final int targetLowerSize = Math.min(lowerHeap.size() + upperHeap.size(), Math.max(0, (int) Math.floor(indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size()) + 1d)));

			// Adjusts size by transferring values from one heap to the other.
			while (lowerHeap.size() < targetLowerSize) {
				lowerHeap.add(upperHeap.poll());
			}
			while (lowerHeap.size() > targetLowerSize) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final PercentileHeapHistoryInt otherHistory = (PercentileHeapHistoryInt) historyToMerge;

			// This can be optimized if we want to check whether an element is in lowerHeap or upperHeap.
			if (toRemove) {
				// Heap does not allow removing several elements effitiently.
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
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
				// Heap does not allow adding several elements effitiently.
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
		 * Remove a value
		 *
		 * @param e the value to remove
		 * @return whether the value was found
		 */
		private boolean removeFromHeap(final int e) {
			if (upperHeap.size() == 0 || e < upperHeap.peek()) {
				return lowerHeap.remove(e);
			} else {
				return upperHeap.remove(e);
			}
		}

		@Override
		public Double getContent() {
			if (lowerHeap.size() == 0) {
				if (upperHeap.size() == 0) {
					return null;
				} else {
					return (double) upperHeap.peek();
				}
			} else {
				if (upperHeap.size() == 0) {
					return (double) lowerHeap.peek();
				} else {
					return interpolationMode.getFormula().apply(getTheoreticalPercentileIndex(), (double) lowerHeap.peek(), (double) upperHeap.peek());
				}
			}
		}

		/**
		 * Returns the position of the Nth percentile according to the algoritm used.
		 * @return the theoretical index
		 */
		private double getTheoreticalPercentileIndex() {
			return indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size());
		}

		@Override
		public IHistory clone() {
			final var cloned = new PercentileHeapHistoryInt(targetPercentage, indexCalculationMode, interpolationMode);
			cloned.upperHeap = new ResizableMinHeapInteger(this.upperHeap);
			cloned.lowerHeap = new ResizableMaxHeapInteger(this.lowerHeap);
			return cloned;
		}

	}

	/**
	 * Calculates the Nth percentile of a set of longs.
	 */
	private static final class PercentileHeapHistoryLong implements IHistory {

		/** The target percentage to compute. */
		private final double targetPercentage;
		/** The index calculation mode of this instance. */
		private final IndexCalculationMode indexCalculationMode;
		/** The interpolation mode of this instance. */
		private final InterpolationMode interpolationMode;
		/**
		 * In order to compute the percentile efficiently, we use two heaps: a max-heap with the lowest values and a min-heap with the highest values.
		 */
		private ResizableMaxHeapLong lowerHeap;
		private ResizableMinHeapLong upperHeap;

		/**
		 * Creates a new percentile history.
		 *
		 * @param targetPercentage        the percentile to compute (e.g. a median can be computed by setting 50.0 as targetPercentage)
		 * @param indexCalculationMode    the method used to calculate the percentile's index
		 * @param interpolationMode       the interpolation used to select the percentile
		 */
		private PercentileHeapHistoryLong(final double targetPercentage, final IndexCalculationMode indexCalculationMode, final InterpolationMode interpolationMode) {
			lowerHeap = new ResizableMaxHeapLong();
			upperHeap = new ResizableMinHeapLong();
			this.targetPercentage = targetPercentage;
			this.indexCalculationMode = indexCalculationMode;
			this.interpolationMode = interpolationMode;
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			final Object input = parameters[0];
			if (input != null) {
				// The input must be boxed as Long; an Integer box fails with ClassCastException.
				final long inputLong = (long) input;
				if (toRemove) {
					if (!removeFromHeap(inputLong)) {
						throw new NullPointerException("Attempting to disaggregate an unaggregated element");
					}
				} else {
					insertIntoHeap(inputLong);
				}
				balanceHeaps();
			}
		}

		/**
		 * Adds a new value to the history, into one of the heaps.
		 *
		 * @param input the value to add
		 */
		private void insertIntoHeap(final long input) {
			if (lowerHeap.hasNext() && input <= lowerHeap.peek()) {
				lowerHeap.add(input);
			} else if (upperHeap.hasNext() && input >= upperHeap.peek()) {
				upperHeap.add(input);
			} else {
				if (targetPercentage > 50.0) {
					lowerHeap.add(input);
				} else {
					upperHeap.add(input);
				}
			}
		}

		/**
		 * Balances the size of the heaps in order to have the right amount of elements in each according to the percentile's index computation method
		 */
		private void balanceHeaps() {
			if (lowerHeap.size() == 0 && upperHeap.size() == 0) {
				return;
			}
			// Size of the lowest heap: all values up to the floor of the theoretical index are kept in it.
			final int targetLowerSize = Math.min(lowerHeap.size() + upperHeap.size(), Math.max(0, (int) Math.floor(indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size()) + 1d)));

			// Adjusts size by transferring values from one heap to the other.
			while (lowerHeap.size() < targetLowerSize) {
				lowerHeap.add(upperHeap.poll());
			}
			while (lowerHeap.size() > targetLowerSize) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final PercentileHeapHistoryLong otherHistory = (PercentileHeapHistoryLong) historyToMerge;

			// This can be optimized if we want to check whether an element is in lowerHeap or upperHeap.
			if (toRemove) {
				// Heap does not allow removing several elements effitiently.
				for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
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
				// Heap does not allow adding several elements effitiently.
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
		 * Remove a value
		 *
		 * @param e the value to remove
		 * @return whether the value was found
		 */
		private boolean removeFromHeap(final long e) {
			if (upperHeap.size() == 0 || e < upperHeap.peek()) {
				return lowerHeap.remove(e);
			} else {
				return upperHeap.remove(e);
			}
		}

		@Override
		public Double getContent() {
			if (lowerHeap.size() == 0) {
				if (upperHeap.size() == 0) {
					return null;
				} else {
					return (double) upperHeap.peek();
				}
			} else {
				if (upperHeap.size() == 0) {
					return (double) lowerHeap.peek();
				} else {
					return interpolationMode.getFormula().apply(getTheoreticalPercentileIndex(), (double) lowerHeap.peek(), (double) upperHeap.peek());
				}
			}
		}

		/**
		 * Returns the position of the Nth percentile according to the algoritm used.
		 * @return the theoretical index
		 */
		private double getTheoreticalPercentileIndex() {
			return indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size());
		}

		@Override
		public IHistory clone() {
			final var cloned = new PercentileHeapHistoryLong(targetPercentage, indexCalculationMode, interpolationMode);
			cloned.upperHeap = new ResizableMinHeapLong(this.upperHeap);
			cloned.lowerHeap = new ResizableMaxHeapLong(this.lowerHeap);
			return cloned;
		}

	}
	/**
	 * Indicates how to compute the percentile's index. This index is then used with an {@link InterpolationMode} to return the percentile value.
	 */
	public enum IndexCalculationMode {

		/**
		 * Calculates the percentile's theoretical index using the formula: i=Nq/100 − 1.
		 */
		SIMPLE("simple", 0.0, -1),

		/**
		 * Calculates the percentile's theoretical index using the formula: i=N(q/100) − 0.5.
		 *
		 * The interpolated results are equivalent to a R-5 calculation.
		 */
		CENTERED("centered", 0.0, -0.5),

		/**
		 * Calculates the percentile's theoretical index using the formula: i=(N+1)q/100 − 1.
		 *
		 * The interpolated results are equivalent to a R-6 calculation, that is the Microsoft Excel PERCENTILE.EXC function, and the LibreOffice PERCENTILE.EXC function.
		 */
		EXCLUSIVE("exclusive", 1.0, -1),

		/**
		 * Calculates the percentile's theoretical index using the formula: i=(N−1)q/100.
		 *
		 * The interpolated results are equivalent to the Microsoft Excel PERCENTILE function, and the LibreOffice PERCENTILE.INC function.
		 */
		INCLUSIVE("inclusive", -1.0, 0.0);

		/** The String identifying this mode for the plugin key generation. */
		private final String keyword;
		/** The preOffset to compute formula. */
		private final double preOffset;
		/** The postOffset to compute formula. */
		private final double postOffset;

		/**
		 * Constructor
		 *
		 * @param keyword                 the String identifying this mode for the plugin key generation
		 * @param preOffset               the preOffset to compute formula
		 * @param postOffset              the postOffset to compute formula
		 */
		IndexCalculationMode(final String keyword, final double preOffset, final double postOffset) {
			this.keyword = keyword;
			this.preOffset = preOffset;
			this.postOffset = postOffset;
		}

		/**
		 * Returns the default index calculation mode.
		 *
		 * @return the default index calculation mode.
		 */
		public static IndexCalculationMode getDefault() {
			return SIMPLE;
		}

		/**
		 * Compute the index of the percentile depending on the indexing mode used.
		 *
		 * @param q the target percentage in "percent" (e.g. 55 -> 55%)
		 * @param n the size of the dataset.
		 *
		 * @return the theoretical index.
		 */
		public double getTheoreticalPercentileIndex(final double q, final int n) {
			// Index formula: q/100*(n+preOffset)+postOffset. Example with EXCLUSIVE, q=25, n=7:
			// 0.25*(7+1)-1 = 1.0. With INCLUSIVE and the same inputs: 0.25*(7-1)+0 = 1.5. The
			// result can be negative for small q (SIMPLE, q=10, n=5 gives -0.5), and balanceHeaps
			// clamps it.
			return q / 100 * (n + preOffset) + postOffset;
		}

		/**
		 * Returns the String identifying this mode for the plugin key generation
		 *
		 * @return the String identifying this mode for the plugin key generation
		 */
		private String getKeyword() {
			return keyword;
		}
	}

	/** Determines the method used to interpolate the percentile's value depending on the found theoretical percentile index */
	public enum InterpolationMode {

		/** Linearly interpolates between the two closest values. */
		LINEAR("linear", (k, y0, y1) -> y0 + (y1 - y0) * (k % 1)),

		/** Returns the lower of the two closest values. */
		LOWER("lower", (k, y0, y1) -> k % 1 == 1 ? y1 : y0),

		/** Returns the lower value if the index is an integer, the higher value otherwise. */
		HIGHER("higher", (k, y0, y1) -> k % 1 == 0 ? y0 : y1),

		/** Returns the mean of the two closest values if the index is an integer, the higher value otherwise. */
		HIGHER_WITH_AVG("higher_with_average", (q, y0, y1) -> q % 1 == 0 ? (y0 + y1) / 2.0 : y1),

		/** Returns the value closest to the theoretical index. */
		NEAREST("nearest", (k, y0, y1) -> k % 1 < 0.5 ? y0 : y1),

		/** Returns the mean of the two closest values. */
		MIDPOINT("midpoint", (k, y0, y1) -> (y0 + y1) / 2);

		/** The String identifying this mode for the plugin key generation. */
		private final String keyword;

		/**
		 * The formula used to interpolate the percentile. The formula takes the theoretical index as the first parameter, and the two closest values in the dataset as second and third parameters.
		 */
		private final TriFunction<Double, Double, Double, Double> formula;

		/**
		 * Constructor
		 *
		 * @param keyword   the String identifying this mode for the plugin key generation
		 * @param formula   the formula used to interpolate the percentile
		 */
		InterpolationMode(
				final String keyword,
				final TriFunction<Double, Double, Double, Double> formula) {
			this.keyword = keyword;
			this.formula = formula;
		}

		/**
		 * Returns the default interpolation mode.
		 *
		 * @return the default interpolation mode.
		 */
		public static InterpolationMode getDefault() {
			return HIGHER;
		}

		/**
		 * Returns the String identifying this mode for the plugin key generation
		 *
		 * @return the String identifying this mode for the plugin key generation
		 */
		private String getKeyword() {
			return keyword;
		}

		/**
		 * Returns the formula used to interpolate the percentile.
		 *
		 * @return the formula used to interpolate the percentile
		 */
		public TriFunction<Double, Double, Double, Double> getFormula() {
			return formula;
		}
	}

}

package com.ixdaro.agg.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.serialization.SerializableFunction;
import com.selsaren.store.Types;

/**
 * The "POP_VAR" aggregation function: the population variance of the contributed numbers, i.e. the mean of the
 * squared deviations from their mean. Null contributions are skipped, and the variance of no value is null.
 * <p>
 * The buffer of an aggregate holds the count of the values, their sum and the sum of their squared deviations from
 * their mean (Welford's method), as the SQL variance aggregations send them: contributions can be removed, and
 * buffers merged. The other variance and standard deviation functions share this buffer and differ by their terminate
 * function.
 */
public class PopulationVarianceAggregateFunction extends SerializableUserDefinedAggregateFunctionWithRemoval {

	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/** Plugin key */
	public static final String PLUGIN_KEY = IAggregationFunction.POPULATION_VAR_PLUGIN_KEY;

	/** Index of the count of the values in the buffer. */
	protected static final int COUNT = 0;

	/** Index of the sum of the values in the buffer. */
	protected static final int SUM = 1;

	/** Index of the sum of the squared deviations from the mean in the buffer. */
	protected static final int SQUARED_DEVIATIONS = 2;

	/** Constructor. */
	public PopulationVarianceAggregateFunction() {
		// 0 degrees of freedom divides by the count itself.
		this(PLUGIN_KEY, buffer -> variance(buffer, 0));
	}

	/**
	 * @param key the plugin key
	 * @param terminateFunction turns the buffer into the aggregated value
	 */
	protected PopulationVarianceAggregateFunction(final String key, final SerializableFunction<IArrayReader, ?> terminateFunction) {
		// The order of these types must match the COUNT, SUM and SQUARED_DEVIATIONS indexes. The
		// output is nullable because variance returns null for too few values.
		super(key,
				new int[] { Types.TYPE_LONG, Types.TYPE_DOUBLE, Types.TYPE_DOUBLE },
				PopulationVarianceAggregateFunction::contribute,
				PopulationVarianceAggregateFunction::merge,
				PopulationVarianceAggregateFunction::decontribute,
				terminateFunction,
				Types.TYPE_DOUBLE_NULLABLE);
	}

	/**
	 * Adds the value of the first source to the buffer.
	 *
	 * @param source the sources
	 * @param buffer the buffer
	 */
	protected static void contribute(final IArrayReader source, final IWritableBuffer buffer) {
		// A null leaves the whole buffer, count included, unchanged.
		if (source.isNull(0)) {
			return;
		}
		final double value = source.readDouble(0);
		final long count = buffer.readLong(COUNT) + 1;
		// This is the mean before this value, read from the sum before the sum is rewritten below.
		// A count of 1 means the buffer was empty, and 0 avoids dividing 0 by 0.
		final double mean = count == 1 ? 0d : buffer.readDouble(SUM) / (count - 1);
		final double delta = value - mean;
		final double newMean = mean + delta / count;
		buffer.writeLong(COUNT, count);
		buffer.writeDouble(SUM, buffer.readDouble(SUM) + value);
		// Example: buffer {1, 2, 0} plus 4 gives count 2, mean 2, delta 2, new mean 3, sum 6 and
		// squared deviations 0 + 2 * (4 - 3) = 2.
		buffer.writeDouble(SQUARED_DEVIATIONS, buffer.readDouble(SQUARED_DEVIATIONS) + delta * (value - newMean));
	}

	/**
	 * Removes the value of the first source from the buffer.
	 *
	 * @param source the sources
	 * @param buffer the buffer
	 */
	protected static void decontribute(final IArrayReader source, final IWritableBuffer buffer) {
		if (source.isNull(0)) {
			return;
		}
		final double value = source.readDouble(0);
		final long count = buffer.readLong(COUNT) - 1;
		// Removing the last value resets the buffer to empty. This drops any rounding residue and
		// avoids dividing by a count of 0 below.
		if (count == 0) {
			buffer.writeLong(COUNT, 0L);
			buffer.writeDouble(SUM, 0d);
			buffer.writeDouble(SQUARED_DEVIATIONS, 0d);
			return;
		}
		// The mean with the removed value still included.
		final double mean = buffer.readDouble(SUM) / (count + 1);
		// The mean without the removed value, i.e. (sum - value) / count.
		final double oldMean = ((count + 1) * mean - value) / count;
		buffer.writeLong(COUNT, count);
		buffer.writeDouble(SUM, buffer.readDouble(SUM) - value);
		// Undoes contribute. Example: buffer {2, 6, 2} minus 4 gives count 1, means 3 and 2, sum 2
		// and squared deviations 2 - (4 - 2) * (4 - 3) = 0.
		buffer.writeDouble(SQUARED_DEVIATIONS, buffer.readDouble(SQUARED_DEVIATIONS) - (value - oldMean) * (value - mean));
	}

	/**
	 * Merges a buffer into another.
	 *
	 * @param source the merged buffer
	 * @param buffer the buffer merged into
	 */
	protected static void merge(final IArrayReader source, final IWritableBuffer buffer) {
		final long sourceCount = source.readLong(COUNT);
		// An empty source changes nothing; returning here also avoids dividing by a source count
		// of 0.
		if (sourceCount == 0) {
			return;
		}
		final long count = buffer.readLong(COUNT);
		final long total = count + sourceCount;
		// For an empty target the mean is irrelevant, because the correction term below is
		// multiplied by a count of 0.
		final double mean = count == 0 ? 0d : buffer.readDouble(SUM) / count;
		final double delta = source.readDouble(SUM) / sourceCount - mean;
		buffer.writeLong(COUNT, total);
		buffer.writeDouble(SUM, buffer.readDouble(SUM) + source.readDouble(SUM));
		// The term is evaluated left to right from a double, so count * sourceCount is never a
		// long product. Example: {2, 6, 2} merged with {1, 8, 0} gives total 3, delta 5 and
		// squared deviations 2 + 0 + 25 * 2 * 1 / 3 ≈ 18.67.
		buffer.writeDouble(SQUARED_DEVIATIONS, buffer.readDouble(SQUARED_DEVIATIONS) + source.readDouble(SQUARED_DEVIATIONS)
				+ delta * delta * count * sourceCount / total);
	}

	/**
	 * @param buffer the buffer
	 * @param deltaDegreesOfFreedom subtracted from the count to divide the squared deviations: 0 for the population
	 *        variance, 1 for the sample variance
	 * @return the variance, null when the count is not above the subtracted degrees of freedom
	 */
	protected static Double variance(final IArrayReader buffer, final int deltaDegreesOfFreedom) {
		final long count = buffer.readLong(COUNT);
		// An empty buffer always gives null; a single value gives null for the sample variance.
		if (count <= deltaDegreesOfFreedom) {
			return null;
		}
		return buffer.readDouble(SQUARED_DEVIATIONS) / (count - deltaDegreesOfFreedom);
	}

	/**
	 * @param buffer the buffer
	 * @param deltaDegreesOfFreedom as for {@link #variance(IArrayReader, int)}
	 * @return the standard deviation, square root of the variance, null when the variance is
	 */
	protected static Double std(final IArrayReader buffer, final int deltaDegreesOfFreedom) {
		final Double variance = variance(buffer, deltaDegreesOfFreedom);
		// The square root is only taken when a variance exists.
		return variance == null ? null : Math.sqrt(variance);
	}

}

package com.selsaren.agg.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IHistory;
import com.selsaren.chunk.IChunk;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

/** The built-in aggregation functions, through their aggregations and bindings. */
public class BuiltInAggregationFunctionsTest {

	/** Source rows {4, 6, null, 10}: rows 0 and 1 go to aggregate 0, rows 2 and 3 to aggregate 1. */
	private static final int[] COPIES = {0, 0, 2, 1};
	private static final int[] AGGREGATES = {1, 0, 3, 1};

	private static IChunk<?> source() {
		final IChunk<Long> source = ChunkFactories.longChunkFactory(true, null, true).createChunk(4);
		source.writeLong(0, 4L);
		source.writeLong(1, 6L);
		source.write(2, null);
		source.writeLong(3, 10L);
		return source;
	}

	/** The functions as the program registers them, under their keys. */
	private static final GenericAggregationFunctionPlugin FUNCTIONS = new GenericAggregationFunctionPlugin();

	/** Aggregates the source rows into two aggregates with the function of the given key and returns them. */
	private static IChunk<?> aggregate(final String key, final boolean withSource) {
		final IAggregationFunction function = (IAggregationFunction) FUNCTIONS.valueOf(key);
		assertEquals(key, function.key());
		final IAggregation aggregation = function.createAggregation(List.of("qty"), new int[] {Types.TYPE_LONG_NULLABLE});
		final IChunk<?> aggregates = aggregation.createChunkFactory(true, null).createChunk(2);
		// The contributors count is bound with no source, as aggregate stores do
		final IAggregationBinding binding = aggregation.bindSource(withSource ? source() : null, aggregates);
		binding.copy(COPIES, 2);
		binding.aggregate(AGGREGATES, 2);
		return aggregates;
	}

	@Test
	public void testAggregateGroups() {
		final IChunk<?> sum = aggregate(IAggregationFunction.SUM_FUNCTION_PLUGIN_KEY, true);
		assertEquals(10L, sum.read(0));
		assertEquals(10L, sum.read(1));
		// Nulls are contributions too
		final IChunk<?> count = aggregate(IAggregationFunction.COUNT_FUNCTION_PLUGIN_KEY, false);
		assertEquals(List.of(2L, 2L), List.of(count.read(0), count.read(1)));
		final IChunk<?> min = aggregate(IAggregationFunction.MIN_FUNCTION_PLUGIN_KEY, true);
		final IChunk<?> max = aggregate(IAggregationFunction.MAX_FUNCTION_PLUGIN_KEY, true);
		assertEquals(List.of(4L, 10L), List.of(min.read(0), min.read(1)));
		assertEquals(List.of(6L, 10L), List.of(max.read(0), max.read(1)));
		final IChunk<?> copy = aggregate(IAggregationFunction.COPY_FUNCTION_PLUGIN_KEY, true);
		assertEquals(List.of(6L, 10L), List.of(copy.read(0), copy.read(1)));
		// Two values differ in aggregate 0; aggregate 1 only has one besides the null
		final IChunk<?> single = aggregate(IAggregationFunction.SINGLE_VALUE_PLUGIN_KEY, true);
		assertNull(single.read(0));
		assertEquals(10L, single.read(1));
		// The update timestamp reads no source
		final long before = System.currentTimeMillis();
		final long stamp = (Long) aggregate(IAggregationFunction.TIMESTAMP_FUNCTION_PLUGIN_KEY, false).read(1);
		assertTrue(before <= stamp && stamp <= System.currentTimeMillis());

		// Merging partial aggregates, and removing a contribution
		final IAggregation sumAggregation = new SumFunction().createAggregation(List.of("qty"), new int[] {Types.TYPE_LONG_NULLABLE});
		sumAggregation.bindAggregates(sum, sum).aggregate(1, 0);
		assertEquals(20L, sum.read(0));
		sumAggregation.bindSource(source(), sum).disaggregate(0, 0);
		assertEquals(16L, sum.read(0));
		final IAggregation countAggregation = new CountFunction().createAggregation(List.of("contributors"), new int[] {Types.TYPE_OBJECT});
		countAggregation.bindAggregates(count, count).aggregate(1, 0);
		assertEquals(4L, count.read(0));
	}

	@Test
	public void testNulls() {
		// A nullable sum fed only nulls stays null; the first value replaces a null minimum
		final IAggregation sum = new SumFunction().createAggregation(List.of("v"), new int[] {Types.TYPE_DOUBLE_NULLABLE});
		final IChunk<?> nulls = ChunkFactories.doubleChunkFactory(true, null, true).createChunk(2);
		nulls.write(0, null);
		nulls.writeDouble(1, 2.5);
		final IChunk<?> sums = sum.createChunkFactory(true, null).createChunk(1);
		final IAggregationBinding sumBinding = sum.bindSource(nulls, sums);
		sumBinding.copy(0, 0);
		sumBinding.aggregate(0, 0);
		assertTrue(sums.isNull(0));
		sumBinding.aggregate(1, 0);
		assertEquals(2.5, sums.read(0));

		final IAggregation min = new MinFunction().createAggregation(List.of("v"), new int[] {Types.TYPE_DOUBLE_NULLABLE});
		final IChunk<?> mins = min.createChunkFactory(true, null).createChunk(1);
		final IAggregationBinding minBinding = min.bindSource(nulls, mins);
		minBinding.copy(0, 0);
		minBinding.aggregate(1, 0);
		assertEquals(2.5, mins.read(0));
		// A minimum cannot forget a value: removals need the history variant
		assertThrows(UnsupportedOperationException.class, () -> minBinding.disaggregate(1, 0));
		assertInstanceOf(MinHistoryFunction.class, new MinFunction().withRemovalSupport());
	}

	@Test
	public void testTypes() {
		final SumFunction sum = new SumFunction();
		assertEquals(Types.TYPE_INT, sum.getAggregatedType(new int[] {Types.TYPE_INT}));
		assertEquals(Types.TYPE_DOUBLE_NULLABLE, sum.getAggregatedType(new int[] {Types.TYPE_OBJECT}));
		assertEquals(Types.TYPE_DOUBLE_ARRAY, sum.getAggregatedType(new int[] {Types.TYPE_DOUBLE_ARRAY}));
		assertEquals(Types.TYPE_LONG, new CountFunction().getAggregatedType(new int[] {Types.TYPE_STRING}));
		assertEquals(Types.TYPE_LONG_NULLABLE, new TimestampFunction().getAggregatedType(new int[] {Types.TYPE_OBJECT}));

		// Refused types
		assertThrows(IxdaRoRuntimeException.class, () -> sum.createAggregation(List.of("s"), new int[] {Types.TYPE_STRING}));
		assertThrows(IxdaRoRuntimeException.class, () -> sum.getAggregatedType(new int[] {Types.TYPE_INT_DIC}));
		assertThrows(IxdaRoRuntimeException.class, () -> new MaxFunction().getAggregatedType(new int[] {Types.TYPE_DOUBLE_ARRAY}));
		assertThrows(IllegalArgumentException.class, () -> sum.getAggregatedType(new int[] {Types.TYPE_INT, Types.TYPE_INT}));
	}

	@Test
	public void testGenericFunctionSourceType() {
		// A generic function describes its source with the type the field has
		final AGenericAggregationFunction<Double, Double> sum = new AGenericAggregationFunction<>("GENERIC_SUM", Types.TYPE_DOUBLE) {
			@Override
			protected Double cloneAggregate(final Double aggregate) {
				return aggregate;
			}

			@Override
			protected Double aggregate(final boolean removal, final Double aggregate, final Double inputValue) {
				return aggregate == null ? inputValue : aggregate + (removal ? -inputValue : inputValue);
			}

			@Override
			protected Double merge(final boolean removal, final Double mainAggregate, final Double contributedAggregate) {
				return aggregate(removal, mainAggregate, contributedAggregate);
			}
		};
		assertArrayEquals(new int[] {Types.TYPE_DOUBLE}, sum.createAggregation(List.of("v"), new int[] {Types.TYPE_DOUBLE}).getSourceTypes());
	}

	private static double[] content(final IHistory history) {
		return ((IVector) history.getContent()).toDoubleArray();
	}

	@Test
	public void testAverageOfVectors() {
		// An empty vector counts, then the first values are copied before they are summed into
		final AvgFunction avg = new AvgFunction();
		final IHistory history = avg.createHistory(Types.TYPE_INT_ARRAY);
		final IVector first = new ArrayIntegerVector(new int[] {3, 6});
		history.contribute(false, new ArrayIntegerVector(new int[0]));
		history.contribute(false, first);
		history.contribute(false, new ArrayIntegerVector(new int[] {6, 9}));
		assertArrayEquals(new double[] {3, 5}, content(history));
		assertArrayEquals(new int[] {3, 6}, first.toIntArray());

		// Merged into a history with no sum, the merged sum is copied
		final IHistory merged = avg.createHistory(Types.TYPE_INT_ARRAY);
		merged.merge(false, history);
		merged.contribute(false, new ArrayIntegerVector(new int[] {6, 5}));
		assertArrayEquals(new double[] {3, 5}, content(history));
		// A history of empty vectors only merges and unmerges its count
		final IHistory empty = avg.createHistory(Types.TYPE_INT_ARRAY);
		empty.contribute(false, new ArrayIntegerVector(new int[0]));
		merged.merge(false, empty);
		assertArrayEquals(new double[] {3, 4}, content(merged));
		merged.merge(true, empty);
		// Unmerging every contribution leaves no average
		merged.contribute(true, new ArrayIntegerVector(new int[] {6, 5}));
		merged.merge(true, history);
		assertNull(merged.getContent());
	}

	@Test
	public void testMedianAndPercentile() {
		// Unmerging every value, the lower half first: the last values are looked for once the lower half is empty
		final MedianFunction median = new MedianFunction();
		final IHistory history = median.createHistory(Types.TYPE_DOUBLE);
		final IHistory part = median.createHistory(Types.TYPE_DOUBLE);
		for (final double value : new double[] {2, 2}) {
			history.contribute(false, value);
			part.contribute(false, value);
		}
		history.merge(true, part);
		assertNull(history.getContent());

		// The exclusive 100th percentile is the largest value
		final IHistory percentile = new PercentileFunction(100, PercentileFunction.IndexCalculationMode.EXCLUSIVE,
				PercentileFunction.InterpolationMode.getDefault()).createHistory(Types.TYPE_DOUBLE);
		percentile.contribute(false, 1.0);
		percentile.contribute(false, 3.0);
		assertEquals(3.0, percentile.getContent());
	}
}

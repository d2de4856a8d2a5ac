package com.ixdaro.agg.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.IColumn;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.agg.impl.SingleFieldAggregatedElement;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

/** User-defined aggregates, and the variance functions built on them, in an aggregate store. */
public class UserDefinedAggregateFunctionTest {

	/** A user-defined mean: the buffer holds the count and the sum of the values. */
	private static final SerializableUserDefinedAggregateFunction MEAN = new SerializableUserDefinedAggregateFunction(
			"TEST_MEAN",
			new int[] {Types.TYPE_LONG, Types.TYPE_DOUBLE},
			(source, buffer) -> {
				// The contributor counts the value and adds it to the sum. The merger adds another
				// buffer's count and sum, and the terminate function divides them: rows 0 and 7,
				// {2, 9}, give 11 / 2 = 5.5.
				buffer.writeLong(0, buffer.readLong(0) + 1);
				buffer.writeDouble(1, buffer.readDouble(1) + source.readDouble(0));
			},
			(source, buffer) -> {
				buffer.writeLong(0, buffer.readLong(0) + source.readLong(0));
				buffer.writeDouble(1, buffer.readDouble(1) + source.readDouble(1));
			},
			buffer -> buffer.readDouble(1) / buffer.readLong(0),
			Types.TYPE_DOUBLE);

	/** Rows 0..7 {2, 4, 4, 4, 5, 5, 7, 9} go to aggregate 0, rows 8 and 9 {null, 3} to aggregate 1. */
	private static IChunk<Double> source() {
		// Nullable chunk of 10 rows, so row 8 can hold null.
		final IChunk<Double> source = ChunkFactories.doubleChunkFactory(true, null, true).createChunk(10);
		final double[] values = {2, 4, 4, 4, 5, 5, 7, 9};
		for (int i = 0; i < values.length; i++) {
			source.writeDouble(i, values[i]);
		}
		source.write(8, null);
		source.writeDouble(9, 3);
		return source;
	}

	private static AggregateStore store() {
		final AggregateStore store = new AggregateStore(List.of(
				new SingleFieldAggregatedElement("popVar", "v", Types.TYPE_DOUBLE_NULLABLE, new PopulationVarianceAggregateFunction()),
				new SingleFieldAggregatedElement("popStd", "v", Types.TYPE_DOUBLE_NULLABLE, new PopulationStdAggregateFunction()),
				new SingleFieldAggregatedElement("sampleVar", "v", Types.TYPE_DOUBLE_NULLABLE, new SampleVarianceAggregateFunction()),
				new SingleFieldAggregatedElement("sampleStd", "v", Types.TYPE_DOUBLE_NULLABLE, new SampleStdAggregateFunction())),
				true);
		store.ensureCapacity(2);
		return store;
	}

	/** Reads an aggregated value, through the terminate function of its column. */
	private static Object read(final AggregateStore store, final int row, final int column) {
		return store.getColumn(column).read(row);
	}

	/** Feeds the source rows into the two aggregates of each column of the store. */
	private static void feed(final AggregateStore store, final IChunk<Double> source) {
		// In each column, copy starts an aggregate from its first row and aggregate adds the next
		// rows. Aggregate 1 starts from the null of row 8, then takes 3.
		for (int c = 0; c < store.getColumnCount(); c++) {
			final IAggregationBinding binding = store.bindSource(source, c);
			binding.copy(0, 0);
			for (int row = 1; row < 8; row++) {
				binding.aggregate(row, 0);
			}
			binding.copy(8, 1);
			binding.aggregate(9, 1);
		}
	}

	@Test
	public void testVarianceAndUserDefinedAggregate() {
		final AggregateStore store = store();
		feed(store, source());
		// {2, 4, 4, 4, 5, 5, 7, 9} has mean 5 and squared deviations 9+1+1+1+0+0+4+16 = 32. That
		// gives population variance 32/8 = 4, population std 2, and sample variance 32/7.
		assertEquals(List.of(4.0, 2.0, 32.0 / 7, Math.sqrt(32.0 / 7)),
				List.of(read(store, 0, 0), read(store, 0, 1), read(store, 0, 2), read(store, 0, 3)));
		// A null value is skipped; the sample variance of a single value is null
		assertEquals(0.0, read(store, 1, 0));
		// With a single value, the sample variance divides by n - 1 = 0, so it is null.
		assertNull(read(store, 1, 2));
		assertNull(read(store, 1, 3));

		// Partial buffers merge into the buffers of another store: {2 .. 9} and {3}
		final AggregateStore merged = store();
		for (int c = 0; c < merged.getColumnCount(); c++) {
			// bindAggregates reads the partial buffers of the first store's column: row 0 is
			// copied into aggregate 0, and row 1 is merged into it.
			final IAggregationBinding binding = merged.bindAggregates(store.getColumn(c), c);
			binding.copy(0, 0);
			binding.aggregate(1, 0);
		}
		// 9 values {2, 3, 4, 4, 4, 5, 5, 7, 9}: mean 43/9, sum of squared deviations 241 - 43 * 43 / 9
		final double squaredDeviations = 241 - 43.0 * 43 / 9;
		assertEquals(squaredDeviations / 9, (double) read(merged, 0, 0), 1e-12);
		assertEquals(squaredDeviations / 8, (double) read(merged, 0, 2), 1e-12);

		// Removing contributions: 9 and 7 leave {2, 4, 4, 4, 5, 5}, mean 4 and variance 1
		final IAggregationBinding removal = store.bindSource(source(), 0);
		// Rows 7 and 6 hold 9 and 7. The remaining {2, 4, 4, 4, 5, 5} sum to 24 with squared
		// deviations 4+0+0+0+1+1 = 6, and 6/6 = 1. Only column 0 is bound, so the other columns
		// keep their values.
		removal.disaggregate(7, 0);
		removal.disaggregate(6, 0);
		assertEquals(1.0, (double) read(store, 0, 0), 1e-12);

		// A user-defined function given as lambdas, read through its terminate function
		final AggregateStore mean = new AggregateStore(List.of(new SingleFieldAggregatedElement("mean", "v", Types.TYPE_DOUBLE, MEAN)), true);
		mean.ensureCapacity(1);
		final IAggregationBinding binding = mean.bindSource(source(), 0);
		binding.copy(0, 0);
		binding.aggregate(7, 0);
		final IColumn<?> column = mean.getColumn(0);
		assertEquals(5.5, column.read(0));
		// It has no decontributor
		assertThrows(UnsupportedOperationException.class, () -> binding.disaggregate(7, 0));
		assertThrows(IxdaRoRuntimeException.class, MEAN::withRemovalSupport);
	}


	/** A user-defined sum of vectors: the first vector is kept as read, and summed into a copy of it. */
	private static final SerializableUserDefinedVectorAggregateFunction VECTOR_SUM = new SerializableUserDefinedVectorAggregateFunction(
			"TEST_VECTOR_SUM",
			new int[] {Types.TYPE_DOUBLE_ARRAY},
			UserDefinedAggregateFunctionTest::plus,
			UserDefinedAggregateFunctionTest::plus,
			buffer -> buffer.readVector(0).toDoubleArray(),
			Types.TYPE_OBJECT);

	private static void plus(final IArrayReader source, final IWritableBuffer buffer) {
		final IVector sum = buffer.readWritableVector(0);
		// An empty buffer reads null: the first vector is stored as read, without copying.
		if (sum == null) {
			buffer.write(0, source.readVector(0));
		} else {
			// The sum is added in place into the vector from readWritableVector. The test below
			// checks that the source vector keeps {1, 2}.
			sum.plus(source.readVector(0));
		}
	}

	@Test
	public void testVectorsAreSharedUntilChanged() {
		final IChunk<Object> source = ChunkFactories.objectChunkFactory(true, null).createChunk(2);
		source.write(0, new ArrayDoubleVector(new double[] {1, 2}));
		source.write(1, new ArrayDoubleVector(new double[] {10, 20}));
		final AggregateStore store = new AggregateStore(List.of(new SingleFieldAggregatedElement("sum", "v", Types.TYPE_DOUBLE_ARRAY, VECTOR_SUM)), true);
		store.ensureCapacity(2);
		final IAggregationBinding feed = store.bindSource(source, 0);
		feed.copy(0, 0);
		feed.aggregate(1, 0);
		feed.copy(1, 1);
		// {1, 2} + {10, 20} = {11, 22}. Row 1 holds a copy of {10, 20}.
		assertArrayEquals(new double[] {11, 22}, (double[]) read(store, 0, 0));
		// The source vector was not changed by the sum
		assertArrayEquals(new double[] {1, 2}, ((IVector) source.read(0)).toDoubleArray());

		// A copied buffer shares its vector with the store it comes from, until a merge changes a copy of it,
		// even on a row that held a vector of its own
		final AggregateStore merged = new AggregateStore(List.of(new SingleFieldAggregatedElement("sum", "v", Types.TYPE_DOUBLE_ARRAY, VECTOR_SUM)), true);
		merged.ensureCapacity(1);
		final IAggregationBinding mergedFeed = merged.bindSource(source, 0);
		mergedFeed.copy(0, 0);
		mergedFeed.aggregate(1, 0);
		final IAggregationBinding merge = merged.bindAggregates(store.getColumn(0), 0);
		merge.copy(0, 0);
		merge.aggregate(1, 0);
		// merged row 0 held its own {11, 22}, and the copy replaced it with the store's {11, 22}.
		// Adding store row 1, {10, 20}, gives {21, 42}, while the store still reads {11, 22}.
		assertArrayEquals(new double[] {21, 42}, (double[]) read(merged, 0, 0));
		assertArrayEquals(new double[] {11, 22}, (double[]) read(store, 0, 0));
	}

	/** COMPARABLE_MAX keeps the greatest object by natural order, skipping nulls. */
	@Test
	public void testComparableMax() {
		final IAggregation aggregation = new ComparableMaxFunction().createAggregation(List.of("v"), new int[] {Types.TYPE_OBJECT});
		final IChunk<Object> source = ChunkFactories.objectChunkFactory(true, null).createChunk(3);
		source.write(0, "b");
		source.write(1, null);
		source.write(2, "c");
		final IChunk<?> max = aggregation.createChunkFactory(true, null).createChunk(1);
		final IAggregationBinding binding = aggregation.bindSource(source, max);
		// Starting from the null of row 1 shows nulls are skipped. Aggregating row 1 again at the
		// end leaves "c".
		binding.copy(1, 0);
		binding.aggregate(0, 0);
		binding.aggregate(2, 0);
		binding.aggregate(1, 0);
		assertEquals("c", max.read(0));
	}

}

package com.selsaren.pivot.agg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.LongFunction;
import com.selsaren.agg.impl.ShortFunction;
import com.selsaren.chunk.IChunk;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.Types;

/** Aggregate stores and their compiled bindings. */
public class AggregateStoreTest {

	/**
	 * The expected table below shows that LONG sums only the positive quantities and SHORT only
	 * the negative ones.
	 */
	private static final IAggregatedElement LONG = new SingleFieldAggregatedElement("qty.LONG", "qty", Types.TYPE_LONG, new LongFunction());
	private static final IAggregatedElement SHORT = new SingleFieldAggregatedElement("qty.SHORT", "qty", Types.TYPE_LONG, new ShortFunction());

	/** Chunks of 4 rows, so that the stores below span several chunks. */
	private static AggregateStore store(final IAggregatedElement... elements) {
		return new AggregateStore(List.of(elements), 4, true, 4);
	}

	private static IChunk<Long> values(final long... values) {
		final IChunk<Long> chunk = ChunkFactories.longChunkFactory(true, null, false).createChunk(values.length);
		for (int i = 0; i < values.length; i++) {
			chunk.writeLong(i, values[i]);
		}
		return chunk;
	}

	/**
	 * Feeds rows into the store, as the SQL result converter does: the row of a point seen first is copied,
	 * the others are aggregated into it.
	 */
	private static void feed(final IntegerArrayDictionaryWithHash points, final IAggregateStoreBinding binding, final IAggregateStore store,
			final int[] rowPoints) {
		for (int row = 0; row < rowPoints.length; row++) {
			// A new point is mapped at position size, so capacity for one more row is ensured
			// before mapping.
			final int size = points.size();
			store.ensureCapacity(size + 1);
			final int point = points.map(new int[] { rowPoints[row] });
			// The first row of a point initializes the aggregates by copy. Later rows of that
			// point aggregate into the same row.
			if (point == size) {
				binding.copy(row, point);
			} else {
				binding.aggregate(row, point);
			}
		}
	}

	/** A partition of a result: its store fed through the compiled binding of pre-aggregated quantities. */
	private static AggregateStore partition(final IntegerArrayDictionaryWithHash points, final int[] rowPoints, final long... quantities) {
		final AggregateStore store = store(LONG, SHORT);
		final IChunk<Long> reader = values(quantities);
		feed(points, AggregateStoreBindingCompiler.getBinding(store,
				new IAggregationBinding[] { store.bindAggregates(reader, 0), store.bindAggregates(reader, 1) }), store, rowPoints);
		return store;
	}

	private static int[] coordinates(final IntegerArrayDictionaryWithHash points) {
		// Dictionary positions are store rows, so row p of a partition is fed under the coordinate
		// of point p.
		return IntStream.range(0, points.size()).map(p -> points.readCoordinate(p, 0)).toArray();
	}

	@Test
	public void testMergePartitionResults() {
		final IntegerArrayDictionaryWithHash firstPoints = new IntegerArrayDictionaryWithHash(1);
		// Point 1 appears twice, so LONG gets 5 + 4 = 9. Its SHORT stays 0.
		final AggregateStore first = partition(firstPoints, new int[] { 1, 2, 3, 4, 5, 1 }, 5, -3, 1, 1, 2, 4);
		final IntegerArrayDictionaryWithHash secondPoints = new IntegerArrayDictionaryWithHash(1);
		// Point 1 comes back here with -2, and point 2 with 4.
		final AggregateStore second = partition(secondPoints, new int[] { 2, 6, 7, 1 }, 4, -6, 7, -2);

		// Merged into a spawned store, each partition bound by column names
		final IAggregateStore merged = first.spawn(true);
		final IntegerArrayDictionaryWithHash points = new IntegerArrayDictionaryWithHash(1);
		feed(points, merged.bindAggregates(first), merged, coordinates(firstPoints));
		feed(points, merged.bindAggregates(second), merged, coordinates(secondPoints));

		assertEquals(List.of("qty.LONG", "qty.SHORT"), merged.getColumnNames());
		// Each entry is {point, LONG, SHORT}. Point 2, for example, takes LONG 4 from the second
		// partition and SHORT -3 from the first.
		final long[][] expected = { { 1, 9, -2 }, { 2, 4, -3 }, { 3, 1, 0 }, { 4, 1, 0 }, { 5, 2, 0 }, { 6, 0, -6 }, { 7, 7, 0 } };
		assertEquals(expected.length, points.size());
		for (final long[] point : expected) {
			// Merged rows follow the shared dictionary, not the partitions' rows, so they are
			// looked up by coordinate.
			final int row = points.getPosition(new int[] { (int) point[0] });
			assertEquals(point[1], merged.readLong(row, 0), "LONG of " + point[0]);
			assertEquals(point[2], merged.getColumn(1).readLong(row), "SHORT of " + point[0]);
		}
		// The partitions are left as they were
		assertEquals(9L, first.readLong(firstPoints.getPosition(new int[] { 1 }), 0));
	}

	@Test
	public void testBindAggregatesByName() {
		final AggregateStore source = store(SHORT, LONG);
		source.ensureCapacity(1);
		source.writeLong(0, 0, -5L);
		source.writeLong(0, 1, 8L);

		// Columns are matched by name, whatever their order; the source may hold more
		final AggregateStore destination = store(LONG);
		destination.ensureCapacity(1);
		destination.bindAggregates(source).copy(0, 0);
		assertEquals(8L, destination.readLong(0, 0));

		// A destination column the source does not hold cannot be bound
		assertThrows(IllegalArgumentException.class, () -> store(LONG, SHORT).bindAggregates(destination));
	}

	@Test
	public void testFilterAndCombine() {
		final AggregateStore store = store(LONG, SHORT);
		store.ensureCapacity(5);
		for (int row = 0; row < 5; row++) {
			store.writeLong(row, 0, row);
			store.writeLong(row, 1, -row);
		}
		// An empty name list returns this very store, not a filtered copy.
		assertSame(store, store.filterByName(List.of()));
		final IAggregateStore filtered = store.filterByName(List.of("qty.SHORT"));
		assertEquals(List.of("qty.SHORT"), filtered.getColumnNames());
		// Row 4 of SHORT holds -4, now read at column 0.
		assertEquals(-4L, filtered.readLong(4, 0));

		// Combining adds the measure this store lacks; rows of the others land where their points map
		final AggregateStore base = store(LONG);
		base.ensureCapacity(2);
		base.writeLong(0, 0, 10L);
		base.writeLong(1, 0, 20L);
		// Row i of the other store goes to row mapping[i], and -1 drops it. Row 0 gets 10 + 2 =
		// 12, and row 1 gets 20 + 1 + 3 = 24.
		final IAggregateStore combined = base.combineWith(new IAggregateStore[] { store }, new int[][] { { -1, 1, 0, 1, -1 } },
				List.of("qty.LONG", "qty.SHORT"), 2, true);
		assertEquals(List.of("qty.LONG", "qty.SHORT"), combined.getColumnNames());
		assertEquals(List.of(12L, 24L), List.of(combined.readLong(0, 0), combined.readLong(1, 0)));
		// SHORT is absent from base, so it gets only the other store's values: -2 for row 0, and
		// -1 + -3 = -4 for row 1.
		assertEquals(List.of(-2L, -4L), List.of(combined.readLong(0, 1), combined.readLong(1, 1)));

		// Without aggregating duplicates, this store keeps its values and takes those of the new rows
		final IAggregateStore kept = base.combineWith(new IAggregateStore[] { store }, new int[][] { { 0, -1, -1, -1, 5 } },
				List.of("qty.LONG"), 1, false);
		// Store row 0 lands on existing row 0, which keeps its 10. Store row 4 becomes row 5 with
		// the value 4.
		assertEquals(List.of(10L, 4L), List.of(kept.readLong(0, 0), kept.readLong(5, 0)));
	}

}

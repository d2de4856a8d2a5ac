package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.ICoordinatesFormat;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.type.FieldType;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.util.impl.InterruptionUtil;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A tool class to aggregate a cursor into an {@link IAggregateQueryResult}.
 *
 */
public class CursorAggregator {

	/** Group by fields and their dictionaries. */
	protected final Map<String, IDictionary<Object>> groupByFieldDictionaries;
	/** Measure fields and their dictionaries. */
	protected final Map<String, IDictionary<Object>> measureDictionaries;
	/** Definition of the measures computed from static data. */
	protected final Collection<? extends IAggregatedElement> measures;
	/** The chunk size of the resulting {@link AggregateStore}. */
	protected final int chunkSize;
	/** The indices of the {@code groupByFieldDictionaries} fields. */
	protected final int[] rangeCoordinates;
	/**
	 * Called once per aggregated partition, so each partition gets its own tracker.
	 */
	protected final Supplier<? extends IRetrievalResultTracker> sizeTrackerSupplier;
	/**
	 * Map of aliased field expressions to measure field name
	 */
	private final Map<String, String> measureFieldExpressionToAliasMap;

	/**
	 * Constructor.
	 *
	 * @param groupByFieldDictionaries Map of group by fields and their dictionaries.
	 * @param measureDictionaries Map of measure fields and their dictionaries.
	 * @param measureFieldExpressionToAliasMap Map of aliased field expressions to measure field name.
	 * @param measures Definition of the measures computed from static data.
	 * @param chunkSize chunk size of the resulting {@link AggregateStore}.
	 * @param sizeTrackerSupplier supplier of the trackers of the result size.
	 */
	public CursorAggregator(
			Map<String, IDictionary<Object>> groupByFieldDictionaries,
			Map<String, IDictionary<Object>> measureDictionaries,
			Map<String, String> measureFieldExpressionToAliasMap,
			Collection<? extends IAggregatedElement> measures,
			int chunkSize,
			Supplier<? extends IRetrievalResultTracker> sizeTrackerSupplier) {
		this.groupByFieldDictionaries = groupByFieldDictionaries;
		this.measureDictionaries = measureDictionaries;
		this.measureFieldExpressionToAliasMap = measureFieldExpressionToAliasMap;
		this.measures = measures;
		this.chunkSize = chunkSize;

		// The group-by coordinates are the first N positions of each cursor record; for example, 3
		// group-by fields give {0, 1, 2}. The cursor must list group-by fields before measures for
		// this to hold.
		this.rangeCoordinates = IntStream.range(0, groupByFieldDictionaries.size()).toArray();
		this.sizeTrackerSupplier = sizeTrackerSupplier;
	}

	/**
	 * Create a {@link IPartitionedResultAcceptor} aggregating the partitioned result into a
	 * {@link IAggregateQueryResult} and feeding the provided acceptor with it.
	 *
	 * @param resultAcceptor acceptor for resulting {@link IAggregateQueryResult aggregated
	 * 		results}.
	 * @return a {@link IPartitionedResultAcceptor} for aggregating the result.
	 */
	public IPartitionedResultAcceptor getQueryAcceptor(
			IPartitionedAggregateResultAcceptor resultAcceptor) {
		// Each call creates a new acceptor, but all of them share this aggregator's configuration.
		return new RecordAggregatorResultAcceptor(this, resultAcceptor);
	}

	/**
	 * Aggregates the records of the {@link ICursor} into a {@link IAggregateQueryResult}. The
	 * cursor fields, starting by the first non-measure fields and finishing by the measure fields,
	 * must match the provided measures and non-measure fields.
	 *
	 * @param partitionResult {@link ICursor cursor} of result records partitioned by the measure
	 * 		fields.
	 * @return the aggregated result.
	 */
	private IAggregateQueryResult aggregateCursor(
			final ICursor partitionResult) {
		// The aggregation runs while holding a fast fence, released once it is done.
		final Object fence = ActiveCollector.acquireFastFence();
		// The finally block releases the fence even when aggregation throws or is interrupted.
		try {
			return unfencedAggregatorCursor(partitionResult);
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	/**
	 * Aggregates the records of the {@link ICursor} into a {@link IAggregateQueryResult}. Must
	 * be called between an ActiveVectors fast fence acquiring and the corresponding release. The
	 * cursor fields, starting by the first non-measure fields and finishing by the measure fields,
	 * must match the provided measures and non-measure fields.
	 *
	 * @param partitionResult {@link ICursor cursor} of result records partitioned by the measure
	 * 		fields.
	 * @return the aggregated result.
	 */
	private IAggregateQueryResult unfencedAggregatorCursor(final ICursor partitionResult) {
		// Abort if no data to aggregate.
		if (!partitionResult.hasNext()) {
			// An empty partition yields null, and RecordAggregatorResultAcceptor forwards that
			// null as is.
			return null;
		}

		final int[] rangeCoords = this.rangeCoordinates;
		final int numRangeCoords = rangeCoords.length;
		final IRetrievalResultTracker tracker = this.sizeTrackerSupplier.get();

		// Create target aggregate store.
		final PointAggregateStore resultStore = new PointAggregateStore(
				new IntegerArrayDictionaryWithHash(numRangeCoords),
				new AggregateStore(this.measures, this.chunkSize, true, Vectors.DEFAULT_BLOCK_SIZE),
				tracker);
		// The value 128 sizes the row buffer, the record block and the transfer limit; all three
		// must stay equal so that one transfer never overruns a buffer.
		final int[] rows = new int[128];
		final PointIndexedRecordBlock records = new PointIndexedRecordBlock(
				partitionResult.getRecordFormat(),
				numRangeCoords,
				this.measureDictionaries,
				this.measureFieldExpressionToAliasMap,
				128);
		final JitPointAggregator pointAggregator =
				new JitPointAggregator(records, resultStore, rangeCoords);

		// Aggregate next records.
		int numRecords;
		// Each batch overwrites the block from row 0; the loop ends when transfer returns 0.
		while ((numRecords =
				partitionResult.transfer(records, rows, 128))
				> 0) {
			// Checked once per batch of up to 128 rows, so cancellation takes effect between
			// batches.
			InterruptionUtil.checkInterruption();
			pointAggregator.aggregateRows(0, numRecords);
			// Reports the running total of distinct points, not the number of rows read.
			tracker.contributeWithTotal(resultStore.getPoints().size());
		}

		// Wrap target aggregate store result in an aggregated result.
		return new AggregateQueryResult(
				resultStore,
				this.measures,
				this.groupByFieldDictionaries,
				recordFormatToCoordinatesFormat(partitionResult.getRecordFormat()));
	}

	/**
	 * Keeps only the first N field names and types, the group-by prefix; the measure fields after
	 * it are dropped.
	 */
	private ICoordinatesFormat recordFormatToCoordinatesFormat(IRecordFormat recordFormat) {
		final List<String> fieldNames =
				recordFormat.getFieldNames().subList(0, this.rangeCoordinates.length);
		final int[] fieldTypes =
				Arrays.copyOf(recordFormat.getNonDictionarizedTypes(), this.rangeCoordinates.length);
		return new CoordinatesFormat(
				fieldNames,
				IntStream.of(fieldTypes)
						.mapToObj(FieldType::getEquivalentFieldType)
						.collect(Collectors.toUnmodifiableList()));
	}

	/** Aggregates each partition result and feeds it to the underlying acceptor. */
	public static class RecordAggregatorResultAcceptor implements IPartitionedResultAcceptor {

		protected final CursorAggregator aggregator;
		protected final IPartitionedAggregateResultAcceptor queryAcceptor;

		public RecordAggregatorResultAcceptor(final CursorAggregator aggregator,
				final IPartitionedAggregateResultAcceptor queryAcceptor) {
			this.aggregator = aggregator;
			this.queryAcceptor = queryAcceptor;
		}

		@Override
		public void onResult(int partitionId, ICursor resultCursor) {
			// Aggregation must drain the cursor; any record left afterwards means the transfer
			// loop stopped early, which is an error.
			final IAggregateQueryResult result = aggregator.aggregateCursor(resultCursor);
			if (resultCursor.next()) {
				throw new IllegalStateException(
						String.format("Result not entirely consumed for partition %d", partitionId));
			}
			// The result may be null when the partition had no records.
			queryAcceptor.onResult(partitionId, result);
		}

		@Override
		public void complete() {
			this.queryAcceptor.complete();
		}

		@Override
		public void completeExceptionally(Throwable ex) {
			this.queryAcceptor.completeExceptionally(ex);
		}
	}
}

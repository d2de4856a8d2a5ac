package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.commons.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.commons.internal.query.resolution.IResultModel;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.store.part.IPartitionMapper;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.impl.AggregateStoreBindingCompiler;
import com.selsaren.util.IInterruptionChecker;
import com.selsaren.util.impl.PeriodicInterruptionChecker;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Converts a result stream into an {@link AggregateQueryResult}
 *
 * @param <S> the type of {@link IResolvedSelectionField} to use for the {@link
 *        IResultModel}
 * @param <A> the type of {@link IResolvedAggregatedElement} to use for the {@link
 *        IResultModel}
 */
public abstract class AResultToAggregateQueryResultConverter
		<S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

	/** check interruption approximately every 4_000 operations */
	protected final IInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(
			(1 << 12) - 1);

	/** The size passed to the conversion methods for the result gatherer for adding padding */
	private final int resultChunkSize;

	/** The result retrieval result tracker that will be provided to the {@link AggregateStore}s. */
	private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;

	/** Defines the partition IDs associated with the filled results of each partition. */
	protected final IPartitionMapper resultPartitionMapper;

	/**
	 * Stores the results by partition.
	 */
	private final Map<Integer, AggregateQueryResult> resultsPerPartition = new HashMap<>();

	/**
	 * Returns the result model to use for the result conversion.
	 *
	 * @return the result model to use for the result conversion
	 */
	protected abstract IResultModel<S, A> getResultModel();

	/**
	 * The copy is taken before clearing, so the caller keeps the results while the converter
	 * starts empty for the next use.
	 */
	public Map<Integer, AggregateQueryResult> getResultsByPartition() {
		final Map<Integer, AggregateQueryResult> result = Map.copyOf(this.resultsPerPartition);
		clearConverter();
		return result;
	}

	private void clearConverter() {
		this.resultsPerPartition.clear();
	}

	/**
	 * This methods iterates over the given {@code currentColumnReaders} and translates the selected
	 * values into a point.
	 *
	 * @param buffer the buffer to fill with the dictionarized values based on the order of the given
	 * 	{@code currentColumnReaders}
	 * @param currentColumnReaders the array readers associated to the current result rows
	 */
	protected void dictionarizeRowIntoBuffer(final int[] buffer,
			final List<IArrayReader> currentColumnReaders) {
		// Buffer position i is filled from reader i and dictionary i, so the readers and selection
		// fields must be in the same order as the buffer.
		final int length = buffer.length;
		for (int i = 0; i < length; i++) {
			final IResolvedSelectionField selectionField =
					this.getResultModel().getSelectionFields().get(i);
			final Object value = currentColumnReaders.get(i).read(0);

			buffer[i] = selectionField.getDictionary().map(value);
		}
	}

	/**
	 * Retrieves the query result associated to the {@code partitionId}. If this is not found, a new
	 * one is created.
	 *
	 * @param partitionId the ID of the partition to retrieve the result for
	 * @return the combined result for the {@code partitionId}
	 */
	protected AggregateQueryResult getAggregateQueryResult(final int partitionId) {
		// One result per partition, created on first use with the shared chunk size and tracker
		// supplier.
		return this.resultsPerPartition.computeIfAbsent(
				partitionId,
				id -> ResultToPointAggregateStoreConversionUtil.createNewAggregateQueryResult(
						this.getResultModel(),
						this.resultChunkSize,
						this.trackerSupplier));
	}

	/**
	 * Returns an {@link IAggregateStoreBinding} binding the given readers to the columns of the
	 * given {@link IAggregateStore}.
	 *
	 * @param aggregateStore the aggregate store
	 * @param measureReaders the readers to bind
	 * @return the binding
	 */
	protected static IAggregateStoreBinding bindReaders(
			final IAggregateStore aggregateStore,
			final List<IArrayReader> measureReaders) {
		// Reader i is bound to aggregate column i, so measureReaders must hold at least one reader
		// per column, in column order.
		final int length = aggregateStore.getColumnCount();
		final IAggregationBinding[] aggregationBindings = new IAggregationBinding[length];

		for (int i = 0; i < length; i++) {
			aggregationBindings[i] = aggregateStore.bindAggregates(measureReaders.get(i), i);
		}

		return AggregateStoreBindingCompiler.getBinding(aggregateStore, aggregationBindings);
	}

	/**
	 * Appends a {@link IArrayReader}'s values to a {@link PointAggregateStore}.
	 *
	 * @param pointReaders the readers associated with the coordinate columns
	 * @param measureReaders the reader associated with the measure columns
	 */
	protected void doAppend(
			final List<IArrayReader> pointReaders,
			final List<IArrayReader> measureReaders) {

		// Bindings are cached per partition so readers are bound to each partition's aggregate
		// store only once per append.
		final Map<Integer, IAggregateStoreBinding> bindingsPerPartition = new HashMap<>();

		// One slot per selection field; this buffer is also what the partition mapper reads
		// through pointAccessor.
		int[] buffer = new int[this.getResultModel().getSelectionFields().size()];

		ResultToPointAggregateStoreConversionUtil.IntArrayReader pointAccessor =
				new ResultToPointAggregateStoreConversionUtil.IntArrayReader(buffer);

		// For each values to copy
		while (this.advanceInResult()) {
			// The checker is periodic, so this call is cheap on most rows and only checks
			// interruption about every 4096 rows.
			this.interruptionChecker.checkInterruption();

			// Dictionarize buffer
			this.dictionarizeRowIntoBuffer(buffer, pointReaders);

			// Get partition id
			final int partitionId = this.resultPartitionMapper.getPartitionId(pointAccessor);
			// The partition is known only after the row is dictionarized, because the mapper reads
			// the dictionarized buffer.
			final PointAggregateStore partition =
					this.getAggregateQueryResult(partitionId).getPointAggregateStore();

			final IAggregateStore aggregateStore = partition.getAggregates();
			final IFixedLengthIntegerArrayDictionary pointList = partition.getPoints();

			final IAggregateStoreBinding binding = bindingsPerPartition.computeIfAbsent(
					partitionId,
					p -> bindReaders(aggregateStore, measureReaders));

			// Update point and store. After this, point is either new or is found
			aggregateStore.ensureCapacity(pointList.size() + 1);
			// The low bits of the result hold the point id; the flag bits tested below say whether
			// the point is new and whether the buffer was kept.
			final long info = pointList.mapWithFlags(buffer);
			if (!Bits.isSet(info, 17179869184L)) {
				// The buffer may now be held by the point list: allocate a new array for the next row
				buffer = new int[this.getResultModel().getSelectionFields().size()];
				// The accessor wraps the array itself, so it must be rebuilt with the new buffer
				// or the mapper would keep reading the retained one.
				pointAccessor = new ResultToPointAggregateStoreConversionUtil.IntArrayReader(buffer);
			}
			final int pointId = Bits.unpack2(info);

			// A new point has no prior aggregate, so values are copied; an existing point combines
			// them with its current aggregate.
			if (Bits.isSet(info, 8589934592L)) {
				// Copy the row's values at the point location
				binding.copy(0, pointId);
			} else {
				// Aggregate the row's values into the point location
				binding.aggregate(0, pointId);
			}

		}
	}

	/**
	 * Advances in the currently iterated result.
	 *
	 * @return <code>true</code> if the advancement was successful, <code>false</code> otherwise
	 */
	protected abstract boolean advanceInResult();

	/**
	 * Constructor.
	 *
	 * @param resultChunkSize the chunk size to use when acquiring writers for aggregating the query
	 * 	into a point aggregate store
	 * @param trackerSupplier Supplies a tracker to evaluate memory retention
	 * @param resultPartitionMapper Takes a row (partition columns) as coordinates and returns the
	 * 	associated partition id.
	 */
	public AResultToAggregateQueryResultConverter(
			final int resultChunkSize,
			final Supplier<? extends IRetrievalResultTracker> trackerSupplier,
			final IPartitionMapper resultPartitionMapper) {
		this.resultChunkSize = resultChunkSize;
		this.trackerSupplier = trackerSupplier;
		this.resultPartitionMapper = resultPartitionMapper;
	}
}

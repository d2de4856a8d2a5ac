package com.ixdaro.database.commons.internal.query;

import com.ixdaro.composer.records.internal.TableCursorToRecordCursorAdapter;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.ICoordinatesFormat;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.table.ITableCursor;
import com.ixdaro.tech.aggregation.internal.AggregateStoreFormat;
import com.ixdaro.tech.chunks.internal.table.TableCursor;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds a {@link PointAggregateStore} containing the result of a query as well as the result
 * metadata.
 */
public class AggregateQueryResult implements IAggregateQueryResult {

	/** Holds result metadata */
	private final AggregateQueryResultMetadata resultMetadata;

	/** the point aggregate store */
	private final PointAggregateStore pointAggregateStore;

	public AggregateQueryResult(final PointAggregateStore pointAggregateStore,
			final AggregateQueryResultMetadata resultMetadata) {
		this.pointAggregateStore = pointAggregateStore;
		this.resultMetadata = resultMetadata;
		// The coordinates format must have exactly one field per point column, otherwise
		// construction fails.
		validateCoordinates(pointAggregateStore, this.resultMetadata.getCoordinatesFormat());
	}

	@SuppressWarnings("unchecked")
	public AggregateQueryResult(final PointAggregateStore pointAggregateStore,
			final Collection<? extends IAggregatedElement> aggregatedElements,
			final Map<String, ? extends IDictionary<?>> dictionaries,
			final ICoordinatesFormat coordinatesFormat) {
		// The cast only widens the type parameter of each dictionary for the metadata map.
		this(pointAggregateStore,
				new AggregateQueryResultMetadata(
						aggregatedElements,
						QfsCollections.mapValues(dictionaries, dic -> (IDictionary<Object>) dic),
						coordinatesFormat));

	}

	/**
	 * Validates a coordinate format for a point store.
	 *
	 * @param coordinates   the coordinate format
	 * @param pointAggregateStore the point aggregate store
	 */
	private static void validateCoordinates(final PointAggregateStore pointAggregateStore,
			final ICoordinatesFormat coordinates) {
		final int pointLength = pointAggregateStore.getPoints().getPointLength();
		// For example, a format with 3 fields over points of length 2 is rejected.
		if (coordinates.getFieldCount() != pointLength) {
			throw new IllegalArgumentException("The number of coordinate fields "
					+ coordinates.getFieldCount()
					+ " should equal the point length of the point index "
					+ pointLength);
		}
	}

	/**
	 * @return the point aggregate store
	 */
	@Override
	public PointAggregateStore getPointAggregateStore() {
		return this.pointAggregateStore;
	}

	/**
	 * @param pointField the field name which should contain a dictionary
	 * @return the dictionary associated with the given field
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IDictionary<Object> getDictionary(final String pointField) {
		final IDictionary<Object> dictionary =
				this.resultMetadata.getDictionaries().get(pointField);

		// A field that is not a coordinate field is rejected rather than returned as null.
		if (dictionary == null) {
			throw new IllegalArgumentException("The given alias "
					+ pointField
					+ " is not part of the coordinate fields ");
		}
		return dictionary;
	}

	/**
	 * @return the coordinates format of the result.
	 */
	@Override
	public ICoordinatesFormat getCoordinatesFormat() {
		return this.resultMetadata.getCoordinatesFormat();
	}

	/**
	 * Perform a merge of the underlying data.
	 *
	 * @param others the other query results to merge with. The column set should be identical.
	 * @return the merged result
	 */
	@Override
	public AggregateQueryResult merge(
			final List<? extends IAggregateQueryResult> others) {
		// All stores merge into this one's metadata, so the others must share its columns and
		// dictionaries.
		final PointAggregateStore mergedStore = this.pointAggregateStore.merge(
				others.stream()
						.map(IAggregateQueryResult::getPointAggregateStore)
						.collect(Collectors.toUnmodifiableList()));

		return new AggregateQueryResult(mergedStore, this.resultMetadata);
	}

	@Override
	public IAggregateCursor createCursor() {
		final ITableCursor aggregateReader =
				TableCursor.create(this.pointAggregateStore.getAggregates());
		// Dictionaries are listed in coordinate field order so each point column is decoded with
		// its own field's dictionary.
		final List<IDictionary<Object>> pointDictionaries = QfsLists.of(
				this.resultMetadata.getCoordinatesFormat().getFieldCount(),
				i -> this.resultMetadata.getDictionaries().get(
						this.resultMetadata.getCoordinatesFormat().getFieldName(i)));
		final ITableCursor pointCursor = DictionarizedToPlainTableCursorAdapter.create(
				TableCursor.create(this.pointAggregateStore.getPoints()),
				pointDictionaries);

		// Both readers use the point count as length, since there is one aggregate row per point.
		final int size = this.pointAggregateStore.getPoints().size();
		return new AggregateCursor(
				// create the point reader
				new TableCursorToRecordCursorAdapter(
						this.resultMetadata.getCoordinatesFormat(),
						pointCursor,
						size),

				// create the aggregate reader
				new TableCursorToRecordCursorAdapter(
						AggregateStoreFormat.from(this.pointAggregateStore.getAggregates()),
						aggregateReader,
						size));

	}

	/**
	 * Creates an empty query result.
	 *
	 * @param resultTracker the result tracker
	 * @param resultMetadata the result metadata
	 * @return an empty result
	 */
	public static AggregateQueryResult emptyQueryResult(
			final IRetrievalResultTracker resultTracker,
			final AggregateQueryResultMetadata resultMetadata) {
		// The point dictionary is sized to the field count so an empty result still matches the
		// coordinates format check.
		return new AggregateQueryResult(
				new PointAggregateStore(
						new IntegerArrayDictionaryWithHash(resultMetadata.getCoordinatesFormat()
								.getFieldCount()),
						new AggregateStore(resultMetadata.getAggregatedElements(), false),
						resultTracker),
				resultMetadata);
	}
}

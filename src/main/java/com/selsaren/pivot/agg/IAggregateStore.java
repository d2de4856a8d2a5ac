package com.selsaren.pivot.agg;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.column.IColumn;
import com.selsaren.column.IColumnarTable;
import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An aggregate store is a writable table where the row key is a n-points and the columns are aggregations on the fact table.
 * <p>
 * A {@link ILocation} can be converted into a point row and vice versa.
 * <p>
 * The table can be derived into the bound source and aggregates.
 * <p>
 * The bound source is the columns of the table that contain the aggregates.
 * <p>
 * The bound aggregates are the columns of the table that contain the aggregates.
 *
 *
 */
public interface IAggregateStore extends IWritableTable, IColumnarTable, Serializable, IClone<IAggregateStore> {

	/** Name of the pseudo-field used to insert the contribution count into aggregates calculation */
	String COUNT_PSEUDO_FIELD = "contributors";

	/** Name of the pseudo-field used to insert the contribution count into aggregates calculation */
	String COUNT_AGGREGATION = COUNT_PSEUDO_FIELD + ".COUNT";

	/** Name of the pseudo-field used to insert the update timestamp into aggregates calculation */
	String TIMESTAMP_PSEUDO_FIELD = "update";

	/** Name of the pseudo-field used to insert the update timestamp into aggregates calculation */
	String TIMESTAMP_AGGREGATION = TIMESTAMP_PSEUDO_FIELD + ".TIMESTAMP";

	/**
	 * Returns whether an aggregate is a native aggregate, using the {@link #TIMESTAMP_PSEUDO_FIELD native timestamp}
	 * or the {@link #COUNT_PSEUDO_FIELD native cardinality}.
	 *
	 * @param element
	 *            A description of the aggregated value
	 * @return whether the given {@link IAggregatedElement} is the native timestamp or cardinality calculation
	 */
	static boolean isNativeAggregation(final IAggregatedElement element) {
		// Only the name is compared, so any element called "contributors.COUNT" or
		// "update.TIMESTAMP" counts as native, whatever its fields or function. A null name gives
		// false, because equals is called on the constants.
		final var name = element.getName();
		// Both constants are built as pseudo-field name plus suffix. Renaming a pseudo-field
		// therefore also changes the aggregation name that is matched here.
		return COUNT_AGGREGATION.equals(name) || TIMESTAMP_AGGREGATION.equals(name);
	}

	/**
	 * @return true if this {@link IAggregateStore} is transient
	 */
	boolean isTransient();

	/**
	 * Returns the {@link IColumn} at the specified index, belonging to the columnar table.
	 *
	 * @param columnIndex
	 *            the index of the requested column.
	 */
	@Override
	IColumn<?> getColumn(int columnIndex);

	/**
	 * Returns the column index for the given column name, -1 if not found.
	 *
	 * @param columnName
	 *            the name of the column.
	 *
	 * @return the column index for the given column name
	 */
	@Override
	int getColumnIndex(String columnName);

	/**
	 * Restated so that it sits next to the other column accessors. Implementations keep this list
	 * in column-index order, so that getColumnIndex and getColumnName agree with it.
	 */
	@Override
	List<String> getColumnNames();

	/**
	 * Returns the name of the column at the specified index, belonging to the columnar table.
	 *
	 * @param columnIndex
	 *            the index of the requested column.
	 * @return the name of the column at the specified index
	 */
	String getColumnName(int columnIndex);

	/**
	 * Returns the data type of the column at the specified index, belonging to the columnar table.
	 *
	 * @param columnIndex
	 *            the index of the requested column.
	 *
	 * @return the data type of the column at the specified index
	 */
	int getColumnDataType(int columnIndex);

	/**
	 * @return the number of columns of this columnar table
	 */
	int getColumnCount();

	/**
	 * @return the array of field names that will be given as inputs to the aggregation function for this column.
	 */
	String[] getColumnInputFieldNames(int columnIndex);

	/**
	 * @return the index of the column the aggregate is defined in or -1 if the field is not aggregated
	 *
	 * @deprecated this method duplicates {@link #getColumnIndex(String)}
	 */
	@Deprecated(since = "6.0.3")
	@DeprecatedApi(
			forRemoval = "6.1.0",
			rationale = "This method duplicates getColumnIndex(String)")
	int getMeasureColumnIndex(final String measureId);

	/**
	 * @return an unmodifiable mapping of all column names (available and hidden) and their aggregation functions in this aggregate store mapped to their actual names
	 */
	Map<String, IGenericAggregation> getColumnNamesAndAggregations();

	/**
	 * @return the index of the column corresponding to the contribution counter field of this aggregate store
	 */
	int getCountColumnIndex();

	/**
	 * Returns the number of contributors wrapped into the {@link Aggregates} for storage in the
	 * {@link IStoreField#STORE_FIELD_NAME store field} of a point at the specified row.
	 * @param row the requested row
	 *
	 * @return the number of contributors wrapped into the {@link Aggregates} for storage in a specified row
	 */
	long count(int row);

	/**
	 * @return Returns the chunk size.
	 */
	int getChunkSize();

	/**
	 *
	 * @return The max number of points this aggregate store can host
	 */
	int capacity();

	/**
	 * Ensures the specified capacity.
	 * 
	 * @param capacity
	 *            the requested capacity
	 *
	 * @return the new capacity
	 */
	int ensureCapacity(int capacity);

	/**
	 * @return a set of measure ids contained in this store
	 */
	Set<String> getAvailableMeasures();

	/**
	 * Creates a new aggregate store of the same class and same chunk size.
	 *
	 * @param isTransient
	 *            <code>true</code> if the aggregate store is transient, <code>false</code> otherwise
	 *
	 * @return a new aggregate store of the same class and same chunk size
	 */
	IAggregateStore spawn(boolean isTransient);

	/**
	 * Creates a new aggregate store of the same class and same chunk size
	 *
	 * @param chunkSize
	 *            the chunk size of the returned aggregate store
	 * @param isTransient
	 *            <code>true</code> if the aggregate store is transient, <code>false</code> otherwise
	 *
	 * @return a new aggregate store of the same class and same chunk size
	 */
	IAggregateStore spawn(int chunkSize, boolean isTransient);

	/**
	 *
	 * @param selectedColumns
	 *            the column names to keep, if empty everything is reused
	 * @return If subset is empty, this. Else, a new aggregate store which only contains the columns specified in the filter.
	 */
	IAggregateStore filterByName(Collection<String> selectedColumns);

	/**
	 * Binds the aggregate store to the specified column of a bound source.
	 *
	 * @param source
	 *            the source to bind to
	 * @param sourceIndex
	 *            the index of the source column to bound
	 *
	 * @return the resulting binding
	 */
	IAggregationBinding bindSource(IArrayReader source, int sourceIndex);

	/**
	 * Binds all columns to the columns of the given table.
	 * 
	 * @param columnarTable
	 *            the source
	 * @return the binding
	 */
	IAggregateStoreBinding bindSource(IColumnarTable columnarTable);

	/**
	 * Binds the aggregate store to the specified column of a bound aggregates.
	 *
	 * @param aggregateSource
	 *            the source of aggregates to bind to
	 * @param sourceIndex
	 *            the index of the aggregate column to bound
	 *
	 * @return the resulting binding
	 */
	IAggregationBinding bindAggregates(IArrayReader aggregateSource, int sourceIndex);

	/**
	 * Binds aggregates between columns of two tables based on their name. The destination table can have less columns, but
	 * it is illegal for the destination table to have column with unknown name.
	 *
	 * @param aggregateStore
	 *            The source of aggregates to bind to
	 * @return the resulting binding
	 * @throws IllegalArgumentException
	 *             if some column names cannot be mapped
	 */
	IAggregateStoreBinding bindAggregates(IColumnarTable aggregateStore) throws IllegalArgumentException;

	/**
	 * Create the necessary bindings to use {@link IAggregateStore#aggregate(Object, Object)} to update the <i>this</i>
	 * aggregate store from the <i>aggregateStore</i> The init field and the contribution field will not be bound.
	 * <p>
	 * Aggregate is performed for all the measures contained in both aggregate store (based on their field/combiner
	 * couple). The measures that will have a null value after the binding won't not be used in the bindings.
	 *
	 * @param aggregateStore
	 *            The data to add into the current aggregate store.
	 * @return the resulting bindings
	 */
	default IAggregateStoreBinding partialBindAggregates(IAggregateStore aggregateStore) {
		// By default the native count and timestamp aggregators are skipped. Callers that want
		// contributor counts merged as well must call the two-argument overload with false.
		return partialBindAggregates(aggregateStore, true);
	}

	/**
	 * Create the necessary bindings to use {@link IAggregateStore#aggregate(Object, Object)} to update the this aggregate
	 * store from the <i>aggregateStore</i> The init field and the contribution field will not be bound if
	 * <i>skipNativeAggregators</i> is <code>true</code>.
	 * <p>
	 * Aggregate is performed for all the measures contained in both aggregate store (based on their field/combiner
	 * couple). The measures that will have a null value after the binding won't not be used in the bindings.
	 *
	 * @param aggregateStore
	 *            The data to add into the current aggregate store.
	 * @param skipNativeAggregators
	 *            If set to <code>false</code>, the native aggregators are used. If <code>true</code>, they are not used.
	 * @return the resulting bindings
	 */
	IAggregateStoreBinding partialBindAggregates(IAggregateStore aggregateStore, boolean skipNativeAggregators);

	/**
	 * <p>
	 * Combine external aggregate stores with this one and returns a new one.
	 * </p>
	 * <p>
	 * <b>Warning</b>: Not all {@link IAggregationFunction aggregation functions} are compatible with this aggregation
	 * method. Require specific boolean flags indicating (non-)supported functions.
	 * </p>
	 *
	 * @param otherStores
	 *            - External aggregates located by other aggregate stores.
	 *
	 * @param otherToThisPointIndexes
	 *            - Mapping between the {@link IAggregateStore other stores} and this aggregate store row indexes
	 *
	 * @param combinedMeasureNames
	 *            - The names of the {@link IAggregatedElement}s to combine.
	 *
	 * @param combinedColumnsSize
	 *            - The size of the set of the distinct {@link IAggregatedElement}.
	 *
	 * @param aggregateDuplicateAggregates
	 *            - Whether duplicate values in the final columns should be removed. That is whether to apply an
	 *            aggregation function on 2 columns containing the same measure.
	 *
	 * @return a new {@link IAggregateStore aggregate store} with new columns, or this aggregate store with new values
	 */
	IAggregateStore combineWith(
			final IAggregateStore[] otherStores,
			final int[][] otherToThisPointIndexes,
			final List<String> combinedMeasureNames,
			final int combinedColumnsSize,
			final boolean aggregateDuplicateAggregates);

	/**
	 * Sets all the aggregated values for the given measure to null.
	 * 
	 * @param measure
	 *            the measure to clear
	 * @return true if the store supports the deletion, even if nothing happens.
	 */
	boolean clearMeasure(String measure);
}

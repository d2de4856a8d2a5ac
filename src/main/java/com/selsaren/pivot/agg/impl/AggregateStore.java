package com.selsaren.pivot.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregation;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IGenericAggregation;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.column.IColumn;
import com.selsaren.column.IColumnarTable;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.column.ICompositeReadableColumn;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.ITypedAggregatedElement;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.AColumnStore;
import com.selsaren.store.impl.ChunkSet;
import com.selsaren.vector.impl.Vectors;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * Columnar {@link IAggregateStore aggregate store}: one column per aggregated element, stored in the chunks
 * created by the aggregation of that element, in the order of the elements.
 */
public class AggregateStore extends AColumnStore implements IAggregateStore {

	private static final long serialVersionUID = 1L;

	/** The names of the columns, in column order. */
	protected List<String> columnNames;

	/** The aggregation of each column. */
	protected IGenericAggregation[] aggregations;

	/** The size of the blocks of the vector aggregates. */
	protected int blockSize;

	/** The factory of the chunks of each column. */
	protected IChunkFactory<?>[] chunkFactories;

	/** The view of each column. */
	protected IColumn<?>[] columns;

	/** Constructor for externalization. */
	public AggregateStore() {
		super();
	}

	/**
	 * Creates a store with the default chunk size and block size.
	 *
	 * @param aggregatedElements the aggregated elements, one column each
	 * @param isTransient <code>true</code> if the chunks of the store are transient
	 */
	public AggregateStore(final Collection<? extends IAggregatedElement> aggregatedElements, final boolean isTransient) {
		this(aggregatedElements, Chunks.DEFAULT_CHUNK_SIZE, isTransient, Vectors.DEFAULT_BLOCK_SIZE);
	}

	/**
	 * Creates a store.
	 *
	 * @param aggregatedElements the aggregated elements, one column each
	 * @param chunkSize the number of rows of each chunk
	 * @param isTransient <code>true</code> if the chunks of the store are transient
	 * @param blockSize the size of the blocks of the vector aggregates
	 */
	public AggregateStore(
			final Collection<? extends IAggregatedElement> aggregatedElements,
			final int chunkSize,
			final boolean isTransient,
			final int blockSize) {
		// Both streams walk the same collection, so column c gets its name and aggregation from
		// the same element only if the collection iterates in the same order both times.
		this(
				aggregatedElements.stream().map(IAggregatedElement::getName).toArray(String[]::new),
				aggregatedElements.stream().map(AggregateStore::createAggregation).toArray(IGenericAggregation[]::new),
				chunkSize,
				isTransient,
				blockSize);
	}

	/**
	 * Creates a store from its columns.
	 *
	 * @param columnNames the names of the columns
	 * @param aggregations the aggregation of each column
	 * @param chunkSize the number of rows of each chunk
	 * @param isTransient <code>true</code> if the chunks of the store are transient
	 * @param blockSize the size of the blocks of the vector aggregates
	 */
	protected AggregateStore(
			final String[] columnNames,
			final IGenericAggregation[] aggregations,
			final int chunkSize,
			final boolean isTransient,
			final int blockSize) {
		super(chunkSize, isTransient);
		// List.of rejects null names and returns an unmodifiable list, which getColumnNames hands
		// out as is.
		this.columnNames = List.of(columnNames);
		this.aggregations = aggregations;
		this.blockSize = blockSize;
		// This must come last, because the chunk factories read the aggregations and the block
		// size set just above.
		init();
	}

	/**
	 * Creates the aggregation of an element. The input types are those of a {@link ITypedAggregatedElement typed}
	 * element, else the type of the element for each of its fields.
	 *
	 * @param element the aggregated element
	 * @return its aggregation
	 */
	protected static IGenericAggregation createAggregation(final IAggregatedElement element) {
		// A plain element with 3 fields of type T gets the source types {T, T, T}. A typed element
		// supplies its own per-field types.
		final int[] sourceTypes;
		if (element instanceof ITypedAggregatedElement) {
			sourceTypes = ((ITypedAggregatedElement) element).getFieldTypes();
		} else {
			sourceTypes = new int[element.getFieldNames().size()];
			Arrays.fill(sourceTypes, element.getDataType());
		}
		return element.getAggregationFunction().createAggregation(element.getFieldNames(), sourceTypes);
	}

	/** Creates the chunk factories and the column views. */
	protected void init() {
		// The factories are built before the views, because each view takes its factory's
		// allocation settings.
		this.chunkFactories = createChunkFactories();
		this.columns = new IColumn<?>[this.aggregations.length];
		for (int c = 0; c < this.columns.length; c++) {
			if (this.aggregations[c] instanceof IUserDefinedAggregation) {
				// The buffers of a user-defined aggregation are read through its terminate function.
				final IUserDefinedAggregation aggregation = (IUserDefinedAggregation) this.aggregations[c];
				this.columns[c] = wrapCompositeColumn(c, this.chunkFactories[c].getAllocationSettings(),
						aggregation.getTerminateFunction(), aggregation.getBufferTypes());
			} else {
				this.columns[c] = wrapColumn(c, this.chunkFactories[c].getAllocationSettings());
			}
		}
	}

	/**
	 * @param columnIndex the index of a column
	 * @return the allocation settings of its chunks: the block size for vectors, none for the other types
	 */
	protected IAllocationSettings getAllocationSettings(final int columnIndex) {
		final int type = getColumnDataType(columnIndex);
		// Only array types get vector allocation settings. Every other type gets null.
		return Types.isArray(type) ? VectorsAllocationSettings.create(this.blockSize, ExtendedContentType.fromType(type)) : null;
	}

	@Override
	protected IChunkFactory<?>[] createChunkFactories() {
		final IChunkFactory<?>[] factories = new IChunkFactory<?>[this.aggregations.length];
		for (int c = 0; c < factories.length; c++) {
			factories[c] = this.aggregations[c].createChunkFactory(this.isTransient, getAllocationSettings(c));
		}
		return factories;
	}

	@Override
	protected ChunkSet allocateChunkSet() {
		// There is one chunk per column, each built by that column's factory.
		return new ChunkSet(this.chunkFactories, getChunkSize(), this.chunkFactories.length);
	}

	@Override
	protected TIntList getOffHeapVectorFields() {
		final TIntList fields = new TIntArrayList();
		// A transient store reports no off-heap vector field, whatever its column types.
		if (!this.isTransient) {
			for (int c = 0; c < this.aggregations.length; c++) {
				if (Types.isOffHeapVector(getColumnDataType(c))) {
					fields.add(c);
				}
			}
		}
		return fields;
	}

	@Override
	protected IntPredicate freeRowPredicate(final int chunkId) {
		// Rows of aggregates are never freed.
		return row -> false;
	}

	@Override
	protected Runnable onDestroyCallback(final int chunkId) {
		// Nothing refers to the rows of a destroyed chunk.
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public boolean isTransient() {
		return this.isTransient;
	}

	@Override
	public IColumn<?> getColumn(final int columnIndex) {
		return this.columns[columnIndex];
	}

	/** The rows are read through the column views, which read a user-defined aggregate through its terminate function. */
	@Override
	public boolean isNull(final int row, final int column) {
		return this.columns[column].isNull(row);
	}

	@Override
	public Object read(final int row, final int column) {
		return this.columns[column].read(row);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return this.columns[column].readBoolean(row);
	}

	@Override
	public int readInt(final int row, final int column) {
		return this.columns[column].readInt(row);
	}

	@Override
	public long readLong(final int row, final int column) {
		return this.columns[column].readLong(row);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return this.columns[column].readDouble(row);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return this.columns[column].readFloat(row);
	}

	@Override
	public int getColumnIndex(final String columnName) {
		// Returns -1 for an unknown name, and the first match if a name repeats.
		return this.columnNames.indexOf(columnName);
	}

	@Override
	public List<String> getColumnNames() {
		return this.columnNames;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return this.columnNames.get(columnIndex);
	}

	@Override
	public int getColumnDataType(final int columnIndex) {
		return this.aggregations[columnIndex].getAggregatedDataType();
	}

	@Override
	public int getColumnCount() {
		return this.aggregations.length;
	}

	@Override
	public String[] getColumnInputFieldNames(final int columnIndex) {
		return this.aggregations[columnIndex].getSourceIdentifiers().toArray(new String[0]);
	}

	@Deprecated
	@Override
	public int getMeasureColumnIndex(final String measureId) {
		return getColumnIndex(measureId);
	}

	@Override
	public Map<String, IGenericAggregation> getColumnNamesAndAggregations() {
		final Map<String, IGenericAggregation> result = new LinkedHashMap<>();
		for (int c = 0; c < this.aggregations.length; c++) {
			result.put(this.columnNames.get(c), this.aggregations[c]);
		}
		return Collections.unmodifiableMap(result);
	}

	@Override
	public int getCountColumnIndex() {
		return getColumnIndex(COUNT_AGGREGATION);
	}

	@Override
	public long count(final int row) {
		final int countColumn = getCountColumnIndex();
		// A store without the native count column cannot answer count.
		if (countColumn < 0) {
			throw new IxdaRoRuntimeException("The aggregate store has no " + COUNT_AGGREGATION + " column.");
		}
		return readLong(row, countColumn);
	}

	/** The native count and timestamp columns are hidden: they are not measures. */
	@Override
	public Set<String> getAvailableMeasures() {
		final Set<String> measures = new LinkedHashSet<>(this.columnNames);
		measures.remove(COUNT_AGGREGATION);
		measures.remove(TIMESTAMP_AGGREGATION);
		return Collections.unmodifiableSet(measures);
	}

	@Override
	public IAggregateStore spawn(final boolean isTransient) {
		return spawn(getChunkSize(), isTransient);
	}

	@Override
	public AggregateStore spawn(final int chunkSize, final boolean isTransient) {
		// The new store is empty and shares this store's aggregation array. Only clone and
		// filterByName copy values.
		return new AggregateStore(this.columnNames.toArray(new String[0]), this.aggregations, chunkSize, isTransient, this.blockSize);
	}

	@Override
	public IAggregateStore filterByName(final Collection<String> selectedColumns) {
		// An empty selection returns this store itself, not a copy.
		if (selectedColumns.isEmpty()) {
			return this;
		}
		final List<String> names = new ArrayList<>();
		final List<IGenericAggregation> aggs = new ArrayList<>();
		// Kept columns follow this store's order, not the order of the selection. Selected names
		// this store lacks are ignored.
		for (int c = 0; c < this.aggregations.length; c++) {
			if (selectedColumns.contains(this.columnNames.get(c))) {
				names.add(this.columnNames.get(c));
				aggs.add(this.aggregations[c]);
			}
		}
		final AggregateStore filtered = new AggregateStore(names.toArray(new String[0]),
				aggs.toArray(new IGenericAggregation[0]), getChunkSize(), this.isTransient, this.blockSize);
		filtered.copyValues(this);
		return filtered;
	}

	/**
	 * Copies into this store the values of the columns of the same name of another store, if it has them. An
	 * aggregate object is shared, not cloned: it is read only in this store.
	 *
	 * @param source the store to copy
	 */
	protected void copyValues(final IAggregateStore source) {
		// Rows are copied up to the source capacity. A column the source lacks keeps whatever it
		// held.
		final int rows = source.capacity();
		ensureCapacity(rows);
		for (int c = 0; c < this.columns.length; c++) {
			final int sourceColumn = source.getColumnIndex(this.columnNames.get(c));
			if (sourceColumn < 0) {
				continue;
			}
			final IColumn<?> from = source.getColumn(sourceColumn);
			final IColumn<?> to = this.columns[c];
			for (int row = 0; row < rows; row++) {
				to.write(row, from.read(row));
			}
		}
	}

	@Override
	public IAggregationBinding bindSource(final IArrayReader source, final int sourceIndex) {
		return this.aggregations[sourceIndex].bindSources(new IArrayReader[] { source }, this.columns[sourceIndex]);
	}

	/**
	 * Binds each column to the columns of the table named as its input fields. The native count and timestamp
	 * columns take no input.
	 */
	@Override
	public IAggregateStoreBinding bindSource(final IColumnarTable columnarTable) {
		final IAggregationBinding[] bindings = new IAggregationBinding[this.aggregations.length];
		for (int c = 0; c < bindings.length; c++) {
			final String[] fieldNames = getColumnInputFieldNames(c);
			final IArrayReader[] sources = new IArrayReader[fieldNames.length];
			// The native count and timestamp columns leave every entry of sources null, one per
			// input field name.
			if (!COUNT_AGGREGATION.equals(this.columnNames.get(c)) && !TIMESTAMP_AGGREGATION.equals(this.columnNames.get(c))) {
				for (int f = 0; f < fieldNames.length; f++) {
					final int sourceColumn = columnarTable.getColumnIndex(fieldNames[f]);
					if (sourceColumn < 0) {
						throw new IllegalArgumentException("Cannot bind the aggregate store to its source. A column is missing on the source side: "
								+ fieldNames[f]);
					}
					sources[f] = columnarTable.getColumn(sourceColumn);
				}
			}
			bindings[c] = this.aggregations[c].bindSources(sources, this.columns[c]);
		}
		return AggregateStoreBindingCompiler.getBinding(this, bindings);
	}

	@Override
	public IAggregationBinding bindAggregates(final IArrayReader aggregateSource, final int sourceIndex) {
		// Only component 0 of the composite is read. The other components are ignored.
		if (aggregateSource instanceof ICompositeReadableColumn && !(this.aggregations[sourceIndex] instanceof IUserDefinedAggregation)) {
			// A composite of one pre-aggregated column (such as a sum product computed by an external database) bound to
			// an aggregation that is not user-defined: the aggregate is read from that column.
			final ICompositeColumnCursor cursor = ((ICompositeReadableColumn) aggregateSource).createCursor();
			return this.aggregations[sourceIndex].bindAggregates(new IArrayReader() {
				@Override
				public Object read(final int position) {
					// Each read and null check repositions the single cursor created for this
					// binding.
					cursor.moveToRow(position);
					return cursor.read(0);
				}

				@Override
				public boolean isNull(final int position) {
					cursor.moveToRow(position);
					return cursor.isNull(0);
				}
			}, this.columns[sourceIndex]);
		}
		return this.aggregations[sourceIndex].bindAggregates(aggregateSource, this.columns[sourceIndex]);
	}

	@Override
	public IAggregateStoreBinding bindAggregates(final IColumnarTable aggregateStore) throws IllegalArgumentException {
		final IAggregationBinding[] bindings = new IAggregationBinding[this.aggregations.length];
		for (int c = 0; c < bindings.length; c++) {
			final int sourceColumn = aggregateStore.getColumnIndex(this.columnNames.get(c));
			// Every column must be present in the source. partialBindAggregates skips missing
			// columns instead of throwing.
			if (sourceColumn < 0) {
				throw new IllegalArgumentException("The column " + this.columnNames.get(c) + " is not in the source "
						+ aggregateStore.getColumnNames());
			}
			bindings[c] = bindAggregates(aggregateStore.getColumn(sourceColumn), c);
		}
		return AggregateStoreBindingCompiler.getBinding(this, bindings);
	}

	@Override
	public IAggregateStoreBinding partialBindAggregates(final IAggregateStore aggregateStore, final boolean skipNativeAggregators) {
		final Map<String, IGenericAggregation> sourceAggregations = aggregateStore.getColumnNamesAndAggregations();
		final List<IAggregationBinding> bindings = new ArrayList<>();
		for (int c = 0; c < this.aggregations.length; c++) {
			final String name = this.columnNames.get(c);
			if (skipNativeAggregators && (COUNT_AGGREGATION.equals(name) || TIMESTAMP_AGGREGATION.equals(name))) {
				continue;
			}
			// Only the measures with the same fields and function in both stores are bound.
			if (this.aggregations[c].equals(sourceAggregations.get(name))) {
				bindings.add(bindAggregates(aggregateStore.getColumn(aggregateStore.getColumnIndex(name)), c));
			}
		}
		return AggregateStoreBindingCompiler.getBinding(this, bindings.toArray(new IAggregationBinding[0]));
	}

	/**
	 * The combined measures this store lacks are added as new columns, with the aggregation of the first other
	 * store holding them, in a new store holding a copy of this one. The values of each other store are then
	 * copied into the rows its points map to, or aggregated there if the row already holds a value of the
	 * measure and <code>aggregateDuplicateAggregates</code> is set.
	 */
	@Override
	public IAggregateStore combineWith(
			final IAggregateStore[] otherStores,
			final int[][] otherToThisPointIndexes,
			final List<String> combinedMeasureNames,
			final int combinedColumnsSize,
			final boolean aggregateDuplicateAggregates) {
		final List<String> names = new ArrayList<>(combinedColumnsSize + this.columnNames.size());
		names.addAll(this.columnNames);
		final List<IGenericAggregation> aggs = new ArrayList<>(Arrays.asList(this.aggregations));
		for (final String measure : combinedMeasureNames) {
			// The first other store holding a measure supplies its aggregation. The contains check
			// stops both a measure this store already has and a repeated name from being added
			// twice. A measure found in no store is dropped.
			for (int s = 0; s < otherStores.length && !names.contains(measure); s++) {
				final IGenericAggregation aggregation = otherStores[s].getColumnNamesAndAggregations().get(measure);
				if (aggregation != null) {
					names.add(measure);
					aggs.add(aggregation);
				}
			}
		}

		final AggregateStore result;
		// With no new measure, the result is this store itself, so this store is grown and written
		// in place.
		if (names.size() == this.columnNames.size()) {
			result = this;
		} else {
			result = new AggregateStore(names.toArray(new String[0]), aggs.toArray(new IGenericAggregation[0]),
					getChunkSize(), this.isTransient, this.blockSize);
			result.copyValues(this);
		}

		// Read before result.ensureCapacity. When result is this store, it must still be the row
		// count this store had before the merge.
		final int thisRows = capacity();
		int rowCount = 0;
		// Mappings {0, 4} and {2} give rowCount 5. Negative entries never raise it.
		for (final int[] mapping : otherToThisPointIndexes) {
			for (final int row : mapping) {
				rowCount = Math.max(rowCount, row + 1);
			}
		}
		result.ensureCapacity(rowCount);

		// The LinkedHashSet drops repeated names, so a measure listed twice is not merged twice.
		for (final String measure : new LinkedHashSet<>(combinedMeasureNames)) {
			final int column = result.getColumnIndex(measure);
			if (column < 0) {
				continue;
			}
			// Columns of the result keep this store's indexes first, so an index below its column
			// count is a measure this store already held.
			final boolean inThis = column < this.columnNames.size();
			final BitSet written = new BitSet();
			for (int s = 0; s < otherStores.length; s++) {
				final int otherColumn = otherStores[s].getColumnIndex(measure);
				if (otherColumn < 0) {
					continue;
				}
				final IAggregationBinding binding = result.bindAggregates(otherStores[s].getColumn(otherColumn), column);
				final int[] mapping = otherToThisPointIndexes[s];
				for (int row = 0; row < mapping.length; row++) {
					final int to = mapping[row];
					// A negative target means the point has no row in this store.
					if (to < 0) {
						continue;
					}
					// The first value reaching a row with no prior value is copied. A prior value
					// exists when the column is already in this store and the row is one of its
					// original rows. Every later value is aggregated when
					// aggregateDuplicateAggregates is set, and dropped otherwise.
					if ((!inThis || to >= thisRows) && !written.get(to)) {
						binding.copy(row, to);
						written.set(to);
					} else if (aggregateDuplicateAggregates) {
						binding.aggregate(row, to);
					}
				}
			}
		}
		return result;
	}

	/** Only nullable columns can be cleared. */
	@Override
	public boolean clearMeasure(final String measure) {
		final int column = getColumnIndex(measure);
		if (column < 0) {
			// An absent measure counts as cleared.
			return true;
		}
		// A non-nullable column cannot hold null, so it is left untouched and false is returned.
		if (!Types.isNullable(getColumnDataType(column))) {
			return false;
		}
		final int rows = capacity();
		for (int row = 0; row < rows; row++) {
			this.columns[column].write(row, null);
		}
		return true;
	}

	@Override
	public AggregateStore clone() {
		final AggregateStore clone = spawn(getChunkSize(), this.isTransient);
		clone.copyValues(this);
		return clone;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// readExternal reads these fields in the same order, before the state of the superclass.
		out.writeObject(this.columnNames.toArray(new String[0]));
		out.writeObject(this.aggregations);
		out.writeInt(this.blockSize);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.columnNames = List.of((String[]) in.readObject());
		this.aggregations = (IGenericAggregation[]) in.readObject();
		this.blockSize = in.readInt();
		super.readExternal(in);
		// The chunk factories and column views are not written out. They are rebuilt here from the
		// fields just read.
		init();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + getColumnNamesAndAggregations().keySet() + " [capacity=" + capacity() + "]";
	}

}

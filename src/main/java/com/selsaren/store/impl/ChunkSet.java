package com.selsaren.store.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ChunkCursor;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.table.ITableCursor;
import com.ixdaro.util.cells.ICellFunction;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.ICanCollectVectors;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkSingleValue;
import com.selsaren.chunk.IHasDeletableRows;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.ChunkSingleBoolean;
import com.selsaren.chunk.impl.ChunkSingleDouble;
import com.selsaren.chunk.impl.ChunkSingleFloat;
import com.selsaren.chunk.impl.ChunkSingleInteger;
import com.selsaren.chunk.impl.ChunkSingleLong;
import com.selsaren.chunk.impl.ChunkSingleObject;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.ColumnIntegerRowMapping;
import com.selsaren.chunk.impl.HashMapRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.TombStoneChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.impl.IntegerStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkSetStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.IChunkSet;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.UnsafeUtil;

import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.logging.Logger;

/**
 * Implementation of {@link IChunkSet} that handles methods which are not relevant depending on the type of chunks.
 */
public class ChunkSet implements IChunkSet, IHasDeletableRows, Externalizable {
	private static final long serialVersionUID = 50900L;

	protected static final boolean DISABLE_COMPRESSION = PropertyRegistry.getBoolean(
			IxdaRoProperty.DISABLE_CHUNKSET_COMPRESSION_PROPERTY,
			false
	);

	private static Logger LOGGER = Logger.getLogger(ChunkSet.class.getName());

	/**
	 * The globally unique Id of this object.
	 */
	protected final long chunkSetId;

	/**
	 * The size of all chunks in this {@link ChunkSet}.
	 */
	protected int physicalChunkSize;

	/**
	 * The current list of {@link IChunk} being used by this {@link ChunkSet}.
	 */
	protected IChunk<?>[] chunks;

	/** Object to synchronize on. */
	protected final Object chunksChange = new Object();


	/** Indicates if this {@link ChunkSet} has already been compressed. */
	protected boolean hasAttemptedCompression = false;

	/**
	 * Number of rows that are free rows, i.e. rows that have been deleted and not yet been overwritten with copy-on-compress.
	 */
	public volatile int freeRows;

	/**
	 * The {@link IChunkFactory} used to create the chunks in this ChunkSet.
	 */
	protected IChunkFactory<?>[] chunkFactories;

	/**
	 * Constructor.
	 */
	public ChunkSet() {
		this(null);
	}

	/**
	 * Constructor with pre-set chunks.
	 *
	 * @param chunks pre-set chunks.
	 */
	protected ChunkSet(final IChunk<?>[] chunks) {
		this.chunkSetId = Chunks.allocator().createChunkId();
		this.chunks = chunks;
	}

	/**
	 * Constructor with pre-set chunks.
	 *
	 * @param chunkFactories the factories of the chunks
	 * @param chunkSize the size of the chunks
	 * @param numberColumns the number of column in this {@link ChunkSet}
	 */
	public ChunkSet(IChunkFactory<?>[] chunkFactories, int chunkSize, int numberColumns) {
		this(chunkFactories, createChunks(chunkFactories, chunkSize, numberColumns), chunkSize);
	}

	/**
	 * Constructor with pre-set chunks.
	 *
	 * @param chunkFactories the factories of the chunks
	 * @param chunks pre-set chunks
	 * @param chunkSize The size of the chunks
	 */
	public ChunkSet(
			IChunkFactory<?>[] chunkFactories,
			IChunk<?>[] chunks,
			int chunkSize) {
		this(chunkFactories, chunks, chunkSize, false);
	}

	/**
	 * Constructor with pre-set chunks.
	 *
	 * @param chunkFactories the factories of the chunks
	 * @param chunks pre-set chunks
	 * @param hasAttemptedCompression Indicates if this {@link ChunkSet} has already been compressed.
	 */
	public ChunkSet(
			IChunkFactory<?>[] chunkFactories,
			IChunk<?>[] chunks,
			int chunkSize,
			boolean hasAttemptedCompression) {
		this(chunkFactories, chunks, chunkSize, hasAttemptedCompression, 0);
	}

	/**
	 * Constructor with pre-set chunks.
	 *
	 * @param chunkFactories the factories of the chunks
	 * @param chunks pre-set chunks
	 * @param hasAttemptedCompression Indicates if this {@link ChunkSet} has already been compressed.
	 * @param freeRows number of rows that are free rows
	 */
	protected ChunkSet(
			IChunkFactory<?>[] chunkFactories,
			IChunk<?>[] chunks,
			int chunkSize,
			boolean hasAttemptedCompression,
			int freeRows) {
		this(chunks);
		this.chunkFactories = chunkFactories;
		this.physicalChunkSize = chunkSize;
		this.hasAttemptedCompression = hasAttemptedCompression;
		this.freeRows = freeRows;
	}

	/**
	 * Chunk initializer.
	 *
	 * @param chunkFactories storage chunk factory
	 * @param size           chunk size to create
	 * @param numberColumns  number of columns (== number of chunks)
	 *
	 * @return an array of chunk
	 */
	protected static IChunk<?>[] createChunks(
			IChunkFactory<?>[] chunkFactories,
			int size,
			int numberColumns) {
		final IChunk<?>[] chunks = QfsArrays.genericArray(IChunk.class, numberColumns);
		for (int i = 0; i < numberColumns; i++) {
			chunks[i] = chunkFactories[i].createChunk(size);
		}
		return chunks;
	}

	@Override
	public long getChunkSetId() {
		return this.chunkSetId;
	}

	public IChunk<?>[] getChunks() {
		return this.chunks;
	}

	/**
	 * Returns the next power of two following the given value.
	 *
	 * @param value A strictly positive integer.
	 * @return The next power of two of value.
	 */
	public static int nextPowerOfTwo(final int value) {
		assert value > 0 : String.valueOf(value);
		return 1 << UnsafeUtil.getOrder(value);
	}

	/**
	 * Fills a mapping which maps original positions to mapped positions.
	 *
	 * @param rowMapping The mapping which will be filled. Upon method execution, originalPosition -> mappedPosition.
	 * @param arrayMapping An array that maps mapped positions to their corresponding source positions.
	 * @param freeRowPredicate A predicate that tells whether a source position (before mapping) must be removed from the mapping or not.
	 */
	protected static void mapRows(
			final IRowMapping.IWritableRowMapping rowMapping,
			final int[] arrayMapping,
			final IntPredicate freeRowPredicate) {
		int mappedRow = 0;
		// rowMapping.size() bounds the scan, so the mapping must be sized to the physical chunk
		// size to cover every original row.
		for (int originalRow = 0; originalRow < rowMapping.size(); originalRow++) {
			if (!freeRowPredicate.test(originalRow)) {
				rowMapping.map(originalRow, mappedRow);
				// Entries come in pairs: slot 2k holds the source row and slot 2k+1 holds the
				// dense row k. The array needs room for 2 × numValidRows entries, or writing
				// throws.
				arrayMapping[2 * mappedRow] = originalRow;
				arrayMapping[2 * mappedRow + 1] = mappedRow;
				mappedRow++;
			}
		}
	}

	/**
	 * Determines if this chunk should be sparsified, i.e. if it contains free rows and if it's worth performing a copy-on-compress.
	 *
	 * @return whether this chunk should be sparsified.
	 */
	protected boolean shouldCollectGarbage() {
		// Example: 300 free rows in 1024 give a ratio of about 0.29. The set is collected only
		// when that ratio reaches the factor and the chunk size is at least the minimum.
		final double unreachableRatio = (double) freeRows / physicalChunkSize;
		return physicalChunkSize >= Chunks.MINIMAL_CHUNK_SIZE && unreachableRatio >= Chunks.CHUNK_GARBAGE_COLLECTION_FACTOR;
	}

	/**
	 * Creates a mapping belonging to a {@link ChunkSet} in terms of dense <-> sparse positions.
	 *
	 * @param numValidRows number of rows in use in this {@link ChunkSet}
	 * @param chunkSize the physical size of the chunks of this {@link ChunkSet}
	 * @return map that belongs to a {@link ChunkSet}
	 */
	protected static IRowMapping.IWritableRowMapping createRowMapping(int numValidRows, int chunkSize) {
		// Below 512 valid rows a hash map sized to those rows is used. From 512 upward an integer
		// column covering the whole chunk size is used.
		if (numValidRows < 512) {
			return new HashMapRowMapping(numValidRows, chunkSize);
		} else {
			return new ColumnIntegerRowMapping(chunkSize);
		}
	}

	/**
	 * Creates an array mapping that reverses the dense <-> sparse relationship of a {@link IRowMapping}.
	 *
	 * @param numValidRows number of rows in use in this {@link ChunkSet}
	 * @return reverted {@link #createRowMapping(int, int)}
	 */
	protected static int[] createArrayMapping(int numValidRows) {
		return new int[2 * numValidRows];
	}

	/**
	 * Performs a copy-on-compress and a sparsing if a garbage collection is required, or a plain compression otherwise.
	 *
	 * @param chunkSize The chunk size of this {@link ChunkSet}
	 * @param freeRowPredicate A predicate that tells whether the given row is free.
	 *
	 * @return A new {@link SparseChunkSet} if a garbage collection was triggered, or the result of
	 *         {@link #compressWithoutSparsing(int, IntPredicate)} otherwise.
	 */
	public ChunkSet collectGarbageAndCompress(int chunkSize,
	                                          IntPredicate freeRowPredicate) {
		if (shouldCollectGarbage()) {
			final int numValidRows = getNumValidRows();

			// Example: 300 valid rows give a new sparse size of 512, which leaves 212 free rows in
			// the sparse set.
			final int newSparseChunkSize = nextPowerOfTwo(numValidRows);

			final IRowMapping.IWritableRowMapping mapping = createRowMapping(numValidRows, chunkSize);
			final int[] arrayMapping = createArrayMapping(numValidRows);

			// Must run before toSparseChunkSet, because compress reads arrayMapping to find each
			// kept row's source position.
			mapRows(mapping, arrayMapping, freeRowPredicate);

			// These free rows are the padding between the valid rows and the power-of-two size,
			// not the rows that were deleted.
			final int freeRows = newSparseChunkSize - numValidRows;
			final ChunkSet sparseChunkSet = toSparseChunkSet(mapping, arrayMapping, newSparseChunkSize, freeRows);
			return sparseChunkSet;
		} else {
			return compressWithoutSparsing(chunkSize, freeRowPredicate);
		}
	}

	/**
	 * Compresses each of the chunks in this {@link ChunkSet}
	 *
	 * @param chunkSize The physical size of the chunks in this {@link ChunkSet}
	 * @param freeRowPredicate A predicate that tells whether the given row is free.
	 * @return if a compression has happened it returns a new ChunkSet, otherwise returns {@code this}
	 */
	protected ChunkSet compressWithoutSparsing(
			final int chunkSize,
			final IntPredicate freeRowPredicate) {
		if (!DISABLE_COMPRESSION && !this.hasAttemptedCompression) {
			// The flag is set before compressing so each set makes at most one attempt, even when
			// nothing changes and this same instance is returned.
			this.hasAttemptedCompression = true;

			final IChunk<?>[] newChunks = QfsArrays.genericArray(IChunk.class, chunks.length);
			boolean hasChanged = false;

			final int numValidRows = getNumValidRows();
			final int[] identityArrayMapping = createArrayMapping(numValidRows);

			int row = 0;
			// Identity mapping: each kept row maps to itself, so both slots of a pair hold the
			// same row. The predicate must mark exactly freeRows rows free, or the assertion fails
			// and the array overflows.
			for (int i = 0; i < chunkSize; i++) {
				if (!freeRowPredicate.test(i)) {
					identityArrayMapping[2 * row] = i;
					identityArrayMapping[2 * row + 1] = i;
					row++;
				}
			}
			assert row == numValidRows;

			for (int column = 0; column < newChunks.length; column++) {
				final IChunkFactory defaultChunkCreator = chunkFactories[column];
				newChunks[column] = chunks[column].compress(IdentityRowMapping.INSTANCE, identityArrayMapping, this.physicalChunkSize, defaultChunkCreator);
				// Compression is detected by reference: a chunk counts as changed only if compress
				// returned a different instance.
				hasChanged |= newChunks[column] != chunks[column];
			}
			// The chunks of this set are not released here. The new set takes over the compressed
			// chunks, and the uncompressed ones stay with the caller.
			return hasChanged ? replaceChunks(newChunks) : this;
		} else {
			return this;
		}
	}

	/**
	 * Replaces the current chunks by the given list of chunks
	 *
	 * @param chunks the chunks which will replace the previous ones
	 * @return the chunk set with the same parameters and the provided chunks.
	 */
	protected ChunkSet replaceChunks(
			final IChunk<?>[] chunks) {
		// The replacement is always flagged as compressed, so it will not try again.
		return new ChunkSet(this.chunkFactories, chunks, physicalChunkSize, true, freeRows);
	}

	/**
	 * Destroy a chunk.
	 *
	 * @param chunkIndex Index of the chunk to destroy.
	 */
	private void destroyChunk(int chunkIndex) {
		setChunk(chunkIndex, TombStoneChunk.OBJECT_INSTANCE);
	}

	/**
	 * Replaces a chunk and registers the replacement of the old one for collection.
	 *
	 * @param chunkIndex Index of the chunk to replace.
	 * @param newChunk   the new value to set.
	 */
	private void setChunk(int chunkIndex,
	                      IChunk<?> newChunk) {
		// Replacement happens under the lock so two concurrent changes to the same slot cannot
		// both register the same old chunk for collection.
		synchronized (chunksChange) {
			final IChunk<?> oldChunk = this.chunks[chunkIndex];
			// Setting the same instance again does nothing, which avoids registering a chunk as
			// replaced by itself.
			if (newChunk != oldChunk) {
				this.chunks[chunkIndex] = newChunk;
				ActiveCollector.INSTANCE.register(safeReplaceChunk(oldChunk, newChunk));
			}
		}
	}

	/**
	 * Collects the off-heap vectors of the given fields.
	 *
	 * @param chunkSize The physical size of the chunks in this {@link ChunkSet}
	 * @param freeRowPredicate A predicate that tells whether the given row is free.
	 * @param offHeapVectorFields The indexes of the fields that contains chunks of type {@link ICanCollectVectors}
	 */
	protected void collectVectors(int chunkSize, IntPredicate freeRowPredicate, TIntList offHeapVectorFields) {
		final IChunk<?>[] chunks = this.getChunks();
		offHeapVectorFields.forEach(fieldIndex -> {
			final ICanCollectVectors<?> vectorChunk = (ICanCollectVectors<?>) chunks[fieldIndex];
			// Each listed field's chunk must implement ICanCollectVectors, or the cast throws
			// ClassCastException.
			vectorChunk.collectVectors(freeRowPredicate, null, chunkSize);
			return true;
		});
	}

	@Override
	public IChunk<?> getColumn(int columnIndex) {
		return chunks[columnIndex];
	}

	@Override
	public int getColumnCount() {
		return chunks.length;
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	@Override
	public void findRowsEqualTo(
			final int fieldIndex,
			Object value,
			long epoch,
			IChunkLong version,
			int offset,
			int chunkLimit,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, epoch, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsEqualTo(
			final int fieldIndex,
			Object value,
			int offset,
			int chunkLimit,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsEqualTo(final int fieldIndex,
	                            Object value,
	                            IIntIterator filter,
	                            int offset,
	                            int limit,
	                            IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, filter, offset, null, limit, result);
	}

	@Override
	public void findRowsInSet(final int fieldIndex,
	                          Set<Object> values,
	                          long epoch,
	                          IChunkLong version,
	                          int offset,
	                          int chunkLimit,
	                          int limit,
	                          IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, epoch, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInSet(
			final int fieldIndex,
			final Set<Object> values,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInSet(final int fieldIndex,
	                          Set<Object> values,
	                          IIntIterator filter,
	                          int offset,
	                          int limit,
	                          IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, filter, offset, null, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final IChunkLong version,
			final IBitmap deletions,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, version, deletions, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final int fieldIndex,
	                                         Object value,
	                                         IIntIterator filter,
	                                         IBitmap deletions,
	                                         int offset,
	                                         int limit,
	                                         IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, filter, deletions, offset, null, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(values, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IChunkLong version,
			final IBitmap deletions,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(values, version, deletions, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final int fieldIndex,
	                                       Set<Object> values,
	                                       IIntIterator filter,
	                                       IBitmap deletions,
	                                       int offset,
	                                       int limit,
	                                       IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(values, filter, deletions, offset, null, limit, result);
	}

	/**
	 * Returns a {@link Runnable} which destroys the given {@link ChunkSet}.
	 *
	 * @param cs the {@link ChunkSet} to destroy.
	 * @return a {@link Runnable} to destroy the given {@link ChunkSet}
	 */
	static Runnable destroyer(final ChunkSet cs) {
		// The Runnables are built now but destroy nothing until the merged Runnable is run.
		final IChunk<?>[] chunks = cs.chunks;
		final int chunkCount = chunks.length;
		final Runnable[] toDestroy = new Runnable[cs.chunks.length];
		for (int c = 0; c < chunkCount; c++) {
			toDestroy[c] = cs.safeDestroyChunk(chunks[c]);
		}
		return ActiveCollector.merge(toDestroy);
	}

	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		final int[] result = new int[selectedFields.length];
		for (int i = 0; i < result.length; ++i) {
			result[i] = this.readInt(row, selectedFields[i]);
		}
		return result;
	}

	public ITableCursor createCursor() {
		return new ChunkSetCursor(this.chunks, IdentityRowMapping.INSTANCE);
	}

	public void transfer(
			final int[] fromColumns,
			final IWritableTable destination,
			final int[] toColumns,
			final int[] rowsMapping,
			final int numRows) {
		assert fromColumns.length == toColumns.length;

		final IChunk<?>[] chunks = this.chunks;
		// Above 16 rows, and only when the destination is a chunk set, columns are paired once and
		// moved in bulk. Otherwise each chunk writes row by row into the destination table.
		if (numRows > 16 && destination instanceof IChunkSet) {
			// Transfer many rows
			final IChunkSet dest = (IChunkSet) destination;
			final int numColumns = fromColumns.length;
			for (int c = 0; c < numColumns; ++c) {
				final IChunk<?> fromChunk = chunks[fromColumns[c]];
				final IChunk<?> toChunk = dest.getColumn(toColumns[c]);
				Chunks.bind(fromChunk, toChunk).transfer(rowsMapping, numRows);
			}
		} else {
			// Transfer few rows
			final int numColumns = fromColumns.length;
			for (int c = 0; c < numColumns; ++c) {
				chunks[fromColumns[c]].transfer(destination, toColumns[c], rowsMapping, numRows);
			}
		}
	}

	@Override
	public boolean isNull(final int row, final int column) {
		return this.chunks[column].isNull(row);
	}

	@Override
	public Object read(final int row, final int column) {
		return this.chunks[column].read(row);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return this.chunks[column].readBoolean(row);
	}

	@Override
	public int readInt(final int row, final int column) {
		return this.chunks[column].readInt(row);
	}

	@Override
	public long readLong(final int row, final int column) {
		return this.chunks[column].readLong(row);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return this.chunks[column].readDouble(row);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return this.chunks[column].readFloat(row);
	}

	@Override
	public void write(final int row, final int column, Object value) {
		this.chunks[column].write(row, value);
	}

	@Override
	public void writeBoolean(final int row, final int column, boolean value) {
		this.chunks[column].writeBoolean(row, value);
	}

	@Override
	public void writeInt(
			final int row,
			final int column,
			final int value) {
		this.chunks[column].writeInt(row, value);
	}

	@Override
	public void writeLong(
			final int row,
			final int column,
			final long value) {
		this.chunks[column].writeLong(row, value);
	}

	@Override
	public void writeDouble(
			final int row,
			final int column,
			final double value) {
		this.chunks[column].writeDouble(row, value);
	}

	@Override
	public void writeFloat(
			final int row,
			final int column,
			final float value) {
		this.chunks[column].writeFloat(row, value);
	}

	/**
	 * Generates a Chunk from a column (used in the generation of chunkSet).
	 *
	 * @param column             the number of the Column (in the original field array), not its index in the type array.
	 * @param type               the type of the column
	 * @param chunkSize          the size of the chunk to build
	 * @param selectedColumns    Array containing the (ordered) selected columns. Can be null.
	 * @param singleValueByField a map that provides the single value of the target field index if
	 *                           applicable
	 * @param allocationSettings allocation settings for off-heap chunks columns in transient fields.
	 * @param isTransient        Whether this chunk is to be transient.
	 * @param allowCompression   Whether this chunk supports compression.
	 *
	 * @return a chunk representing this column
	 */
	public static IChunk<?> createChunk(
			final int column,
			final int type,
			final int chunkSize,
			final int[] selectedColumns,
			final TIntIntMap singleValueByField,
			final IAllocationSettings[] allocationSettings,
			final boolean isTransient,
			final boolean allowCompression
	) {
		final IChunkAllocator allocator = Chunks.allocator(isTransient);
		// Without a selection, column indexes the single-value map and the allocation settings
		// directly. With a selection, it is first translated through selectedColumns.
		if (selectedColumns == null) {
			// A field with a single known value becomes a constant integer chunk, and that takes
			// precedence over the dictionary and allocation rules.
			if (singleValueByField.containsKey(column)) {
				return new ChunkSingleInteger(chunkSize, singleValueByField.get(column));
			} else if (Types.isDictionary(type) && !allowCompression) {
				return allocator.allocateChunkInteger(chunkSize, false);
			} else {
				return allocator.allocateChunk(type, chunkSize, allocationSettings == null ? null : allocationSettings[column]);
			}
		} else {
			final int c = selectedColumns[column];
			if (singleValueByField.containsKey(c)) {
				return new ChunkSingleInteger(chunkSize, singleValueByField.get(c));
			} else if (Types.isDictionary(type) && !allowCompression) {
				return allocator.allocateChunkInteger(chunkSize, false);
			} else {
				return allocator.allocateChunk(type, chunkSize, allocationSettings == null ? null : allocationSettings[c]);
			}
		}
	}

	protected static IChunkSingleValue<?> createSingleValueChunk(int type, int chunkSize, Object value) {
		// Dispatch on the physical type code: boolean, int, long, float, double, otherwise object.
		switch (Types.getPhysicalType(type)) {
			case 0:
				return new ChunkSingleBoolean(chunkSize, (Boolean) value);
			case 48:
				return new ChunkSingleInteger(chunkSize, (Integer) value);
			case 64:
				return new ChunkSingleLong(chunkSize, (Long) value);
			case 80:
				return new ChunkSingleFloat(chunkSize, (Float) value);
			case 96:
				return new ChunkSingleDouble(chunkSize, (Double) value);
			default:
				return new ChunkSingleObject<>(chunkSize, value);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		final IChunk<?>[] chunks = this.chunks;
		final int numChunks = chunks.length;
		// The field order here (free rows, chunk size, count, then chunks) must match readExternal
		// exactly.
		out.writeInt(freeRows);
		out.writeInt(physicalChunkSize);
		out.writeInt(numChunks);
		for (int c = 0; c < numChunks; c++) {
			out.writeObject(chunks[c]);
		}
	}

	/**
	 * Uses the same layout as writeExternal, but writes only the selected chunks, in the given
	 * order. A reader gets them as consecutive columns.
	 */
	public void writeExternal(ObjectOutput out, int[] selectedChunksIndexes) throws IOException {
		final IChunk<?>[] chunks = this.chunks;
		out.writeInt(freeRows);
		out.writeInt(physicalChunkSize);
		final int numSelectedChunks = selectedChunksIndexes.length;
		out.writeInt(numSelectedChunks);
		for (int c = 0; c < numSelectedChunks; c++) {
			out.writeObject(chunks[selectedChunksIndexes[c]]);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		freeRows = in.readInt();
		physicalChunkSize = in.readInt();
		final int numChunks = in.readInt();
		// Chunk factories and the compression flag are not serialized, so a deserialized set has
		// null factories and cannot compress or spawn until they are supplied.
		this.chunks = new IChunk[numChunks];
		for (int c = 0; c < numChunks; c++) {
			final IChunk<?> chunk = (IChunk<?>) in.readObject();
			this.chunks[c] = chunk;
		}
	}

	public SparseChunkSet toSparseChunkSet(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final int numFreeRows) {
		final int numFields = this.chunks.length;
		final IChunk<?>[] sparseChunks = new IChunk[numFields];
		for (int field = 0; field < numFields; ++field) {
			final IChunkFactory defaultChunkCreator = this.chunkFactories[field];
			// When compression is disabled, chunks are only rearranged into the sparse layout, not
			// compressed.
			if (DISABLE_COMPRESSION) {
				sparseChunks[field] = this.chunks[field].sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
			} else {
				sparseChunks[field] = this.chunks[field].compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
			}
		}
		return new SparseChunkSet(this.chunkFactories, sparseChunks, newChunkSize, true, numFreeRows, mapping);
	}

	/**
	 * Indicates if this {@link ChunkSet} is a {@link SparseChunkSet}.
	 *
	 * @return <code>true</code> if the {@link ChunkSet} is a {@link SparseChunkSet}, <code>false</code> otherwise.
	 */
	public boolean isSparseChunkSet() {
		return false;
	}

	@Override
	public void freeRow(final int row) {
		this.freeRow(this.chunks, row);
	}

	/**
	 * Free a row in the given array of chunks.
	 *
	 * @param chunks the chunks to free the row from
	 * @param row    the row to free
	 */
	protected void freeRow(final IChunk<?>[] chunks, final int row) {
		for (int i = 0; i < chunks.length; i++) {
			chunks[i].freeRow(row);
		}
		// The counter is incremented without a lock, so concurrent frees can be lost. Freeing the
		// same row twice counts it twice.
		this.freeRows++;
	}

	@Override
	public int getFreeRows() {
		return this.freeRows;
	}

	/**
	 * @return {@link #getPhysicalChunkSize()} {@code - }{@link #getFreeRows()}
	 */
	protected int getNumValidRows() {
		// Relies on freeRows never exceeding the physical size, or this value goes negative.
		return this.physicalChunkSize - this.freeRows;
	}

	/**
	 * Returns the physical size of the chunks in this {@link ChunkSet}.
	 *
	 * @return the physical size of chunks in this {@link ChunkSet}.
	 */
	public int getPhysicalChunkSize() {
		return this.physicalChunkSize;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {

		final IMemoryStatisticBuilder builder = new ChunkSetStatistic.Builder();
		for (int index = 0; index < chunks.length; index++) {
			final IChunk<?> chunk = chunks[index];
			final IMemoryStatistic chunkStatistic = chunk.getMemoryStatistic();
			chunkStatistic.getAttributes().put("indexWithinParent", new IntegerStatisticAttribute(index));
			builder.withChild(chunkStatistic.setName("chunkOfChunkSet"));
		}

		return builder.withName("ChunkSet")
				.withAttribute("chunkSetId", getChunkSetId())
				.withAttribute("length", getPhysicalChunkSize())
				.withAttribute("freedRows", getFreeRows())
				.withAttribute("class", getClass().getName())
				.withCreatorClasses(getClass())
				.build();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ " [physicalChunkSize=" + physicalChunkSize
				+ ", chunks=" + Arrays.toString(chunks)
				+ ", freeRows=" + freeRows
				+ ", isSparseChunkSet()=" + isSparseChunkSet()
				+ "]";
	}

	/**
	 * Returns a string containing this {@link ChunkSet}'s underlying chunk types. Useful for debugging purposes.
	 *
	 * @return a string containing the types of this {@link ChunkSet}'s {@link IChunk}'s.
	 */
	public String getChunkTypes() {
		final StringBuilder b = new StringBuilder();
		b.append('[');
		for (int i = 0; i < chunks.length; ++i) {
			if (i != 0) {
				b.append(", ");
			}
			b.append(chunks[i].getChunkType());
		}
		b.append(']');
		return b.toString();
	}

	/**
	 * Spawns a new chunk set that is completely initialized.
	 *
	 * @param factories                     factories to build new {@link IChunk} instances
	 * @param removedColumnsIndexes         indexes of the column to remove from the current format
	 * @param newColumnsParameters          parameters of the added columns
	 * @param transformedColumnsParameters  parameters of the columns that are both removed and added in a different format
	 * @param aliveRows                     The alive rows of this {@link ChunkSet}.
	 * @return a {@link ChunkSet} with restructured data.
	 */
	protected ChunkSet spawnNewCompleteChunkSet(
			IChunkFactory<?>[] factories,
			List<Integer> removedColumnsIndexes,
			List<NewColumnParameters> newColumnsParameters,
			List<TransformedColumnParameters> transformedColumnsParameters,
			int[] aliveRows) {

		IChunk<?>[] addedChunks = createAddedChunksForCompleteChunkSet(factories, newColumnsParameters);
		return spawnNewChunkSet(factories, addedChunks, removedColumnsIndexes, transformedColumnsParameters, aliveRows);
	}

	/**
	 * Spawns a new chunk set that is not completely initialized.
	 * Only plain {@link ChunkSet} instances must use this method.
	 *
	 * @param factories                    factories to build new {@link IChunk} instances
	 * @param removedColumnsIndexes        indexes of the column to remove from the current format
	 * @param newColumnsParameters         parameters of the added columns
	 * @param transformedColumnsParameters parameters of the columns that are both removed and added in a different format
	 * @param aliveRows                    The alive rows of this {@link ChunkSet}.
	 * @return a {@link ChunkSet} with restructured data.
	 */
	protected ChunkSet spawnNewIncompleteChunkSet(
			IChunkFactory<?>[] factories,
			List<Integer> removedColumnsIndexes,
			List<NewColumnParameters> newColumnsParameters,
			List<TransformedColumnParameters> transformedColumnsParameters,
			int[] aliveRows) {

		// Only plain ChunkSet may be incomplete. Subclasses must use spawnNewCompleteChunkSet.
		assert this.getClass() == ChunkSet.class : "Only ChunkSet are not completely written, but this is " + this.getClass();
		IChunk<?>[] addedChunks = createAddedChunksForIncompleteChunkSet(factories, newColumnsParameters, aliveRows);
		return spawnNewChunkSet(factories, addedChunks, removedColumnsIndexes, transformedColumnsParameters, aliveRows);
	}

	/**
	 * Creates with values the newly added chunks for a complete {@link ChunkSet}.
	 */
	private IChunk<?>[] createAddedChunksForCompleteChunkSet(
			IChunkFactory<?>[] factories,
			List<NewColumnParameters> newColumnsParameters) {
		int numAddedChunks = newColumnsParameters.size();
		IChunkFactory<?>[] addedChunkFactories = retrieveAddedChunkFactories(factories, numAddedChunks);

		IChunk<?>[] addedChunks = QfsArrays.genericArray(IChunk.class, numAddedChunks);

		for (int i = 0; i < numAddedChunks; i++) {
			NewColumnParameters params = newColumnsParameters.get(i);
			// An initialized column gets an empty chunk from its factory. An uninitialized one
			// becomes a constant chunk holding params' value, so nothing is written row by row.
			if (params.isInitialized()) {
				addedChunks[i] = spawnChunkFromFactory(addedChunkFactories[i]);
			} else {
				addedChunks[i] = createSingleValueChunk(params.getType(), physicalChunkSize, params.getValue());
			}
		}
		return addedChunks;
	}

	/**
	 * Creates with values the newly added chunks for an incomplete {@link ChunkSet}.
	 */
	private IChunk<?>[] createAddedChunksForIncompleteChunkSet(
			IChunkFactory<?>[] factories,
			List<NewColumnParameters> newColumnsParameters,
			int[] aliveRows) {
		int numAddedChunks = newColumnsParameters.size();
		IChunkFactory<?>[] addedChunkFactories = retrieveAddedChunkFactories(factories, numAddedChunks);

		IChunk<?>[] addedChunks = createChunks(addedChunkFactories, physicalChunkSize, numAddedChunks);

		for (int i = 0; i < numAddedChunks; i++) {
			NewColumnParameters params = newColumnsParameters.get(i);
			// Uninitialized columns are filled value by value, but only at alive rows. Freed rows
			// keep the factory's contents.
			if (!params.isInitialized()) {
				IChunk<?> chunk = addedChunks[i];
				Object value = params.getValue();
				for (int aliveRow : aliveRows) {
					chunk.write(aliveRow, value);
				}
			}
		}
		return addedChunks;
	}

	/**
	 * Spawn a new chunk using a factory
	 *
	 * @param factory A factory creating the desired chunk.
	 * @return a new {@link IChunk}
	 */
	protected IChunk<?> spawnChunkFromFactory(final IChunkFactory<?> factory) {
		return factory.createChunk(this.physicalChunkSize);
	}

	/**
	 * Retrieves the factories of the added chunks from the completed array of {@link IChunkFactory chunk factories}.
	 * In format restructuring, added columns are the last ones in the overall array.
	 *
	 * @param factories          the final set of factories of this {@link ChunkSet}
	 * @param addedColumnsCount  the number of columns added by the format restructuring
	 * @return the added chunk factories
	 */
	private IChunkFactory<?>[] retrieveAddedChunkFactories(
			IChunkFactory<?>[] factories,
			int addedColumnsCount) {
		// Example: 7 factories with 2 added columns gives factories 5 and 6.
		return Arrays.copyOfRange(factories, factories.length - addedColumnsCount, factories.length);
	}


	private ChunkSet spawnNewChunkSet(
			IChunkFactory<?>[] factories,
			IChunk<?>[] addedChunks,
			List<Integer> removedColumnsIndexes,
			List<TransformedColumnParameters> transformedColumnsParameters,
			int[] aliveRows) {

		IChunk<?>[] newChunkArray = new IChunk[factories.length];
		// Removed chunks are swapped for tombstones in this set's own array before the kept chunks
		// are copied. A removed index must not be read as a kept one after this point.
		releaseRemovedChunks(removedColumnsIndexes);
		// Added columns always take the last slots of the new array, matching
		// retrieveAddedChunkFactories, which takes the last factories. Kept columns fill the array
		// from the front.
		copyAddedChunksToTargetArray(addedChunks, newChunkArray);
		copyKeptChunksToTargetArray(removedColumnsIndexes, newChunkArray);
		// Transformations run after the copies because they read the chunk already sitting at the
		// new index, which must be the kept chunk carried over from the previous format.
		applyChunkTransformations(factories, transformedColumnsParameters, aliveRows, newChunkArray);
		ChunkSet chunkSet = doSpawnChunkSet(factories, newChunkArray);
		// Subclasses must override doSpawnChunkSet to return their own type, or this assertion
		// fails.
		assert getClass() == chunkSet.getClass() : getClass(); // Ensure we always spawn a chunk set of the right type.
		return chunkSet;
	}

	private static void copyAddedChunksToTargetArray(IChunk<?>[] addedChunks, IChunk<?>[] targetChunkArray) {
		System.arraycopy(addedChunks, 0, targetChunkArray, targetChunkArray.length - addedChunks.length, addedChunks.length);
	}

	private void copyKeptChunksToTargetArray(List<Integer> removedColumnsIndexes, IChunk<?>[] targetChunkArray) {
		int targetArrayCurrentIndex = 0;
		// Walks removedColumnsIndexes plus one extra pass whose end marker is chunks.length, so
		// the kept columns after the last removed index are copied too. The indexes must be
		// ascending and free of duplicates, or the computed lengths go negative and arraycopy
		// throws.
		for (int i = 0; i <= removedColumnsIndexes.size(); i++) {
			int removedColumnIndex = i == removedColumnsIndexes.size() ? chunks.length : removedColumnsIndexes.get(i);

			// The source offset is the target offset plus i because i removed columns have been
			// skipped so far. Example: 5 chunks with removed [1, 3] copies source 0 to target 0,
			// source 2 to target 1, and source 4 to target 2.
			System.arraycopy(
					chunks,
					targetArrayCurrentIndex + i,
					targetChunkArray,
					targetArrayCurrentIndex,
					removedColumnIndex - i - targetArrayCurrentIndex);
			// The next target slot equals the source position minus the number of columns skipped
			// up to and including this one.
			targetArrayCurrentIndex = removedColumnIndex - i;
		}
	}

	private void releaseRemovedChunks(List<Integer> removedColumnsIndexes) {
		removedColumnsIndexes.forEach(this::destroyChunk);
	}

	/**
	 * Applies transformations listed in transformedColumnsParameters on the pre-filled chunkArray
	 */
	private void applyChunkTransformations(IChunkFactory<?>[] factories, List<TransformedColumnParameters> transformedColumnsParameters, int[] aliveRows, IChunk<?>[] newChunkArray) {
		transformedColumnsParameters.forEach(params -> {
			int newColumnIndex = params.getNewFormatIndex();
			IChunkFactory<?> factory = factories[newColumnIndex];
			IChunk<?> newChunk = spawnChunkFromFactory(factory);

			// The source of the transformation is whatever chunk sits at the new index, not the
			// chunk at getPreviousFormatIndex.
			IChunk<?> previousChunk = newChunkArray[newColumnIndex];
			IArrayCursor previousCell = previousChunk.createArrayCursor();
			ChunkCursor newCell = new ChunkCursor(newChunk);
			ICellFunction chunkTransformation = params.getChunkTransformation();
			// Only alive rows are transformed. Every other row of the new chunk keeps the value
			// the factory gave it.
			for (int rowIndex : aliveRows) {
				previousCell.moveToPosition(rowIndex);
				newCell.moveToPosition(rowIndex);
				chunkTransformation.transform(previousCell, newCell);
			}

			// The previous chunk in this set is tombstoned only after every row has been read
			// through the cursor.
			destroyChunk(params.getPreviousFormatIndex());
			newChunkArray[newColumnIndex] = newChunk;
		});
		// New transformed chunks are never compressed, and hasAttemptedCompression is passed on
		// unchanged, so a set that was already compressed will not compress them later.
		if (!transformedColumnsParameters.isEmpty() && this.hasAttemptedCompression) {
			LOGGER.warning("Transformed chunks have not been compressed.");
		}
	}

	protected ChunkSet doSpawnChunkSet(final IChunkFactory<?>[] chunkFactories, final IChunk<?>[] chunks) {
		return new ChunkSet(chunkFactories, chunks, this.physicalChunkSize, this.hasAttemptedCompression, this.freeRows);
	}

	protected Runnable safeDestroyChunk(IChunk<?> chunk) {
		return chunk.destroy();
	}

	protected Runnable safeReplaceChunk(IChunk<?> oldChunk, IChunk<?> newChunk) {
		return oldChunk.replaceBy(newChunk);
	}

	static class NewColumnParameters {

		private final int type;
		private final Object value;
		private final boolean isInitialized;

		public NewColumnParameters(int type, Object value, boolean isInitialized) {
			this.type = type;
			this.value = value;
			this.isInitialized = isInitialized;
		}

		public int getType() {
			return type;
		}

		public Object getValue() {
			return value;
		}

		public boolean isInitialized() {
			return isInitialized;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof NewColumnParameters)) {
				return false;
			}
			final NewColumnParameters other = (NewColumnParameters) o;
			if (!other.canEqual(this)) {
				return false;
			}
			if (this.getType() != other.getType()) {
				return false;
			}
			if (this.isInitialized() != other.isInitialized()) {
				return false;
			}
			final Object thisValue = this.getValue();
			final Object otherValue = other.getValue();
			if (!(thisValue == null ? otherValue == null : thisValue.equals(otherValue))) {
				return false;
			}
			return true;
		}

		protected boolean canEqual(final Object other) {
			return other instanceof NewColumnParameters;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getType();
			// Uses distinct constants for true and false so the flag changes the hash.
			result = result * PRIME + (this.isInitialized() ? 79 : 97);
			final Object value = this.getValue();
			result = result * PRIME + (value == null ? 43 : value.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "ChunkSet.NewColumnParameters(type=" + this.getType() + ", value=" + this.getValue() + ", isInitialized=" + this.isInitialized() + ")";
		}
	}

	static class TransformedColumnParameters {

		private final int previousFormatIndex;
		private final int newFormatIndex;
		private final ICellFunction chunkTransformation;

		public TransformedColumnParameters(int previousFormatIndex, int newFormatIndex, ICellFunction chunkTransformation) {
			this.previousFormatIndex = previousFormatIndex;
			this.newFormatIndex = newFormatIndex;
			this.chunkTransformation = chunkTransformation;
		}

		public int getPreviousFormatIndex() {
			return previousFormatIndex;
		}

		public int getNewFormatIndex() {
			return newFormatIndex;
		}

		public ICellFunction getChunkTransformation() {
			return chunkTransformation;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof TransformedColumnParameters)) {
				return false;
			}
			final TransformedColumnParameters other = (TransformedColumnParameters) o;
			if (!other.canEqual(this)) {
				return false;
			}
			if (this.getPreviousFormatIndex() != other.getPreviousFormatIndex()) {
				return false;
			}
			if (this.getNewFormatIndex() != other.getNewFormatIndex()) {
				return false;
			}
			final Object thisChunkTransformation = this.getChunkTransformation();
			final Object otherChunkTransformation = other.getChunkTransformation();
			if (!(thisChunkTransformation == null ? otherChunkTransformation == null : thisChunkTransformation.equals(otherChunkTransformation))) {
				return false;
			}
			return true;
		}

		protected boolean canEqual(final Object other) {
			return other instanceof TransformedColumnParameters;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getPreviousFormatIndex();
			result = result * PRIME + this.getNewFormatIndex();
			final Object chunkTransformation = this.getChunkTransformation();
			result = result * PRIME + (chunkTransformation == null ? 43 : chunkTransformation.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "ChunkSet.TransformedColumnParameters(previousFormatIndex="
					+ this.getPreviousFormatIndex()
					+ ", newFormatIndex="
					+ this.getNewFormatIndex()
					+ ", chunkTransformation="
					+ this.getChunkTransformation()
					+ ")";
		}
	}

}

package com.selsaren.chunk;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.chunk.frequent.impl.FrequentObjectChunk;
import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ChunkCursor;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

import java.util.Set;

/**
 * Interface of a chunk.
 * A chunk is the smallest unit of memory handled by the {@link IChunkAllocator}.
 * A chunk can hold values of different types (Int, Long, Float, Double, Object) depending on concrete implementations.
 */
public interface IChunk<K> extends IWritableArray {

	/** The size of a chunk if there is no size limitation. */
	int NO_SIZE_LIMIT = 0;

	/**
	 * This chunk id.
	 */
	long getChunkId();

	/**
	 * Returns the number of rows in the chunk.
	 *
	 * This method aims at accessing the maximum capacity of the chunk. In some cases, method
	 * {@link IChunk#getPhysicalSize(IRowMapping)} may be more appropriate.
	 *
	 * @return the number of rows.
	 */
	int capacity();

	/**
	 * Returns the binding type of this chunk, describing the kind of values it holds.
	 * @return the binding type of this chunk.
	 */
	int getBindingType();

	/**
	 * Queries the value at the specified position in the chunk.
	 *
	 * @param position The index of the value inside the chunk (0-based)
	 * @return The value at the requested index.
	 */
	@Override
	K read(final int position);

	/**
	 * Copies the value at the given position into the given cell.
	 *
	 * @param position The index of the value inside the chunk (0-based)
	 * @param cell The cell to write the value into.
	 */
	void copyInto(final int position, final IWritableCell cell);

	/**
	 * Writes the value of the given cell at the given position.
	 *
	 * @param position The index of the value inside the chunk (0-based)
	 * @param cell The cell to read the value from.
	 */
	void writeFromCell(final int position, final IReadableCell cell);

	/**
	 * Transfers rows of this chunk into a column of the given table.
	 *
	 * @param dataStore The table to write into.
	 * @param fieldIndex The column of the table to write into.
	 * @param out Pairs of (source row, destination row).
	 * @param size The number of pairs to transfer.
	 */
	void transfer(final IWritableTable dataStore, final int fieldIndex, final int[] out, final int size);

	/**
	 * Resets the content of this chunk.
	 */
	void reset();

	/**
	 * Find rows in this chunk that match the given transaction locator and transaction version.
	 *
	 * @param offset             The offset of the values inside the chunk to look at.
	 * @param limit              The number of values to look at.
	 * @param rowMapping         A mapping from this array's rows to the table's rows.
	 * @param bitmap             The bitmap to be filled with the results.
	 */
	void findRowsEqualTo(final Object value, final long transactionStorageIndex,
			final IChunkLong transactionVersionChunk,
			final int offset, final int limit, final IRowMapping rowMapping, int bound, IBitmap bitmap);

	/**
	 * Same search as above without a transaction version check, over limit values from offset.
	 */
	void findRowsEqualTo(final Object value,
			final int offset, final int limit, final IRowMapping rowMapping, int bound, IBitmap bitmap);


	/**
	 * Only rows yielded by toMatch are tested, so no limit is needed.
	 */
	void findRowsEqualTo(final Object value,
						 final IIntIterator toMatch,
						 final int offset,
						 final IRowMapping rowMapping,
						 int bound,
						 IBitmap bitmap);

	/**
	 * Find rows in this chunk that match the given transaction locator and transaction version.
	 *
	 * @param filter             The set of values to look for.
	 * @param offset             The offset of the values inside the chunk to look at.
	 * @param limit              The number of values to look at.
	 * @param rowMapping         A mapping from this array's rows to the table's rows.
	 * @param bitmap             The bitmap to be filled with the results.
	 */
	void findRowsInSet(final Set<Object> filter, final long transactionStorageIndex,
			final IChunkLong transactionVersionChunk,
			final int offset, final int limit, final IRowMapping rowMapping, int bound, IBitmap bitmap);

	/**
	 * Same as the versioned set search, without a transaction version check.
	 */
	void findRowsInSet(final Set<Object> filter, final int offset, final int limit, final IRowMapping rowMapping, int bound, IBitmap bitmap);

	void findRowsInSet(final Set<Object> filter, final IIntIterator toMatch, final int offset, final IRowMapping rowMapping, int bound, IBitmap bitmap);

	/**
	 * Find rows in this chunk that match the given transaction locator and transaction version.
	 *
	 * @param offset             The offset of the values inside the chunk to look at.
	 * @param limit              The number of values to look at.
	 * @param rowMapping         A mapping from this array's rows to the table's rows.
	 * @param bitmap             The bitmap to be filled with the results.
	 */
	void findRowsInTransactionEqualTo(final Object value,
			final IChunkLong transactionVersionChunk,
			final int offset, final int limit, final IRowMapping rowMapping, int bound, IBitmap bitmap);

	/**
	 * Variant that also receives deletion markers.
	 */
	void findRowsInTransactionEqualTo(final Object value, final IChunkLong transactionVersionChunk, final IBitmap deletionMarkers,
			final int offset, final int limit, final IRowMapping rowMapping, int bound, IBitmap bitmap);

	/**
	 * Find rows in this chunk that match the given transaction locator and transaction version.
	 *
	 * @param offset             The offset of the values inside the chunk to look at.
	 * @param rowMapping         A mapping from this array's rows to the table's rows.
	 * @param bitmap             The bitmap to be filled with the results.
	 */
	void findRowsInTransactionEqualTo(final Object value,
									  final IIntIterator toMatch,
									  final IBitmap deletionMarkers,
									  final int offset,
									  final IRowMapping rowMapping,
									  int bound,
									  IBitmap bitmap);

	/**
	 * Set-membership counterpart of findRowsInTransactionEqualTo.
	 */
	void findRowsInTransactionInSet(final Set<Object> values,
			final IChunkLong transactionVersionChunk,
			final int offset, final int limit, final IRowMapping rowMapping, int bound, IBitmap bitmap);

	void findRowsInTransactionInSet(final Set<Object> values,
			final IChunkLong transactionVersionChunk,
			final IBitmap deletionMarkers,
			final int offset, final int limit, final IRowMapping rowMapping, int bound, IBitmap bitmap);

	void findRowsInTransactionInSet(final Set<Object> values,
									final IIntIterator toMatch,
									final IBitmap deletionMarkers,
									final int offset,
									final IRowMapping rowMapping,
									int bound,
									IBitmap bitmap);

	/**
	 * Returns whether this chunk is of a primitive type or not.
	 * Primitive types are int, long, float, double and so non primitive types are only objects.
	 * @return true if the chunk holds primitive values, false otherwise.
	 */
	boolean isPrimitive();

	/**
	 * Check if the chunk has already been destroyed, i.e its allocator resources has already been released.
	 */
	boolean isDead();


	/**
	 * Returns the local row in this chunk matching the given row.
	 *
	 * @param chunkRow The index of the value inside the chunk (0-based)
	 * @param rowMapping A mapping from chunk rows to the data rows.
	 * @return The index of the row in the chunk matching the requested row (0-based)
	 */
	default int localRow(final int chunkRow, final IRowMapping rowMapping) {
		// A null mapping means chunk rows and local rows coincide, so the row is returned
		// unchanged.
		return rowMapping != null ? rowMapping.get(chunkRow) : chunkRow;
	}

	/**
	 * Queries the real size of the chunk taking into account the row mapping.
	 * @return the real size of the chunk which is the size of the rowMapping or the capacity is there is no mapping.
	 */
	default int getPhysicalSize(final IRowMapping rowMapping) {
		// With a mapping, only mapped rows are physically stored, which may be fewer than
		// capacity.
		return rowMapping != null ? rowMapping.size() : this.capacity();
	}

	/**
	 * Frees the resources used the given position in the chunk.
	 * @param position The local position to delete in the chunk
	 */
	default void freeRow(final int position) {
		// Primitive chunks have no references to drop, so their rows are left as they are; object
		// rows are nulled so the value can be reclaimed.
		if (!this.isPrimitive()) {
			write(position, null);
		}
	}

	/**
	 * Destroy the chunk (release any native resources).
	 *
	 * @return a {@link Runnable} that will clean up OS-related resources not managed by the {@link IChunkAllocator}.
	 */
	Runnable destroy();

	/**
	 * Replaces the resources necessary to the other chunk by the resources necessary to this chunk. Returns a runnable used to free
	 * resources not needed anymore.
	 * @param other
	 * @return Non null runnable used to clean resources not freed when this chunk replaced by the other chunk.
	 */
	default Runnable replaceBy(final IChunk<?> other) {
		// Replacing a chunk by itself must not destroy it, otherwise the surviving chunk would
		// lose its resources.
		if (other == this) {
			return ActiveCollector.EMPTY_CLEANER;
		}
		// Any other replacement destroys this chunk; the caller must run the returned cleaner once
		// the other chunk is in use.
		return destroy();
	}

	/**
	 * Create chunk object with the provided size.
	 * Result can be null if compression is forbidden.
	 * Result is a mapping.
	 * @param out output param mapping.
	 * @return either null or a chunk of K
	 */
	IChunk<K> compress(IRowMapping mapping, int[] out, int newMaxSize, IChunkFactory<K> underlyingChunkCreator);

	/**
	 * Cursors read through this chunk's own read methods, so subtypes need not provide one.
	 */
	@Override
	default IArrayCursor createArrayCursor() {
		return new ChunkCursor(this);
	}

	/**
	 * Create a Sparse Chunk with the provided size and mapping
	 * @param out
	 * @param newMaxSize
	 * @return the sparse chunk, or this chunk if the mapping is the identity
	 */
	default IChunk<K> sparseChunkCompression(final IRowMapping mapping, final int[] out, final int newMaxSize, final IChunkFactory<K> underlyingChunkCreator) {
		// Only the identity singleton is detected by reference; an equivalent mapping object still
		// builds a sparse copy.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}

		// Get an empty underlying chunk from the creator
		final IChunk<K> underlyingChunk = underlyingChunkCreator.createChunk(newMaxSize);

		// Transfer data between current chunk and underlying chunk given the mapping
		Chunks.bind(this, underlyingChunk).transfer(out, out.length / 2);

		// out holds (source, destination) pairs, so out.length / 2 rows are moved; out must
		// contain only whole pairs.
		return new SparseChunk<K>(underlyingChunk, mapping);
	}

	/**
	 * Returns a chunk factory to be used to create an underlying chunk for a sparse chunk.
	 * @param defaultChunkCreator the default chunk creator
	 * @return a {@link IChunkFactory} specific to the type of data hold by that chunk, or by default provided one
	 */
	default IChunkFactory<K> getChunkCreatorForSparse(IChunkFactory<K> defaultChunkCreator) {
		return defaultChunkCreator;
	}

	/**
	 * Creates a new {@link IFrequentValueChunk} to wrap a chunk with one frequent value.
	 * The wrapped type is specific to the data.
	 * @param chunkSize
	 * @param frequentValue
	 * @param underlyingChunk
	 * @param rowMapping
	 * @param hasNullValues whether the chunk holds null values
	 * @return an specific wrapped chunk with a frequent values depending on the data type
	 */
	default IFrequentValueChunk<K> createFrequentValueChunk(final int chunkSize,
			final K frequentValue,
			final IChunk<K> underlyingChunk,
			final IRowMapping rowMapping,
			final boolean hasNullValues) {
		// Object chunks ignore hasNullValues and always use the generic wrapper; primitive chunk
		// types override this.
		return new FrequentObjectChunk<>(chunkSize, underlyingChunk, frequentValue, rowMapping);
	}

	/** @return the type of this chunk */
	default String getChunkType() {
		return this.getClass().getSimpleName();
	}

}

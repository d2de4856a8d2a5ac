package com.selsaren.chunk.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import java.util.Set;

/**
 * A chunk holding only some of its rows: a row mapping gives, for each row of the chunk, the row
 * of the smaller underlying chunk that stores its value.
 *
 * @param <K> the type of the values
 */
public class SparseChunk<K> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** The chunk storing the values of the mapped rows. */
	protected final IChunk<K> underlying;

	/** The mapping from the rows of this chunk to the rows of the underlying chunk. */
	protected final IRowMapping mapping;

	/**
	 * Creates a sparse chunk.
	 *
	 * @param underlying the chunk storing the values of the mapped rows
	 * @param mapping the mapping from the rows of this chunk to the rows of the underlying chunk
	 */
	public SparseChunk(final IChunk<K> underlying, final IRowMapping mapping) {
		// The mapping decides the capacity and translates every position. The underlying chunk
		// must hold every row the mapping targets.
		this.underlying = underlying;
		this.mapping = mapping;
	}

	/**
	 * Returns the chunk storing the values.
	 *
	 * @return the underlying chunk
	 */
	public IChunk<K> getUnderlying() {
		return this.underlying;
	}

	/**
	 * Returns the mapping from the rows of this chunk to the rows of the underlying chunk.
	 *
	 * @return the row mapping
	 */
	public IRowMapping getMapping() {
		return this.mapping;
	}

	@Override
	public int capacity() {
		// The capacity is the mapping's size, not the underlying chunk's.
		return this.mapping.size();
	}

	@Override
	public int getBindingType() {
		// Reporting the underlying type makes Chunks.ChunkBinding copy a sparse chunk with the
		// same primitive reads and writes as its underlying chunk.
		return this.underlying.getBindingType();
	}

	@Override
	public boolean isPrimitive() {
		return this.underlying.isPrimitive();
	}

	@Override
	public boolean isDead() {
		return this.underlying.isDead();
	}

	@Override
	public boolean isNull(final int position) {
		// Every access passes the underlying chunk whatever row mapping.get returns, including
		// NO_ROW for an unmapped row of a hash or column mapping.
		return this.underlying.isNull(this.mapping.get(position));
	}

	@Override
	public K read(final int position) {
		return this.underlying.read(this.mapping.get(position));
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.underlying.readBoolean(this.mapping.get(position));
	}

	@Override
	public int readInt(final int position) {
		return this.underlying.readInt(this.mapping.get(position));
	}

	@Override
	public long readLong(final int position) {
		return this.underlying.readLong(this.mapping.get(position));
	}

	@Override
	public float readFloat(final int position) {
		return this.underlying.readFloat(this.mapping.get(position));
	}

	@Override
	public double readDouble(final int position) {
		return this.underlying.readDouble(this.mapping.get(position));
	}

	@Override
	public void write(final int position, final Object value) {
		// Writes land in the underlying row, so rows mapped to the same target share one value.
		this.underlying.write(this.mapping.get(position), value);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		this.underlying.writeBoolean(this.mapping.get(position), value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		this.underlying.writeInt(this.mapping.get(position), value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		this.underlying.writeLong(this.mapping.get(position), value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		this.underlying.writeFloat(this.mapping.get(position), value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		this.underlying.writeDouble(this.mapping.get(position), value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		// The addition applies to the underlying row, as writes do.
		this.underlying.addInt(this.mapping.get(position), addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		this.underlying.addLong(this.mapping.get(position), addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		this.underlying.addFloat(this.mapping.get(position), addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		this.underlying.addDouble(this.mapping.get(position), addedValue);
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		this.underlying.copyInto(this.mapping.get(position), cell);
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		this.underlying.writeFromCell(this.mapping.get(position), cell);
	}

	@Override
	public void transfer(final IWritableTable dataStore, final int fieldIndex, final int[] out, final int size) {
		// out holds pairs (row of this chunk, destination row), and only the first of each pair is
		// translated. Example: out = {3, 10, 7, 11} with size 2 gives {mapping.get(3), 10,
		// mapping.get(7), 11}.
		final int[] mapped = new int[2 * size];
		for (int i = 0; i < 2 * size; i += 2) {
			mapped[i] = this.mapping.get(out[i]);
			mapped[i + 1] = out[i + 1];
		}
		// A new array leaves the caller's out unchanged.
		this.underlying.transfer(dataStore, fieldIndex, mapped, size);
	}

	@Override
	public void reset() {
		// Only the values are reset; the mapping keeps its rows.
		this.underlying.reset();
	}

	@Override
	public Runnable destroy() {
		// This chunk owns its mapping, so destroying the chunk frees the mapping too.
		return destroyer(this, true);
	}

	/**
	 * Returns the cleaner of a sparse chunk.
	 *
	 * @param chunk the sparse chunk
	 * @param destroyMapping whether the row mapping is freed too: not when other chunks share it
	 * @return the cleaner of the underlying chunk, and of the mapping if asked
	 */
	public static Runnable destroyer(final SparseChunk<?> chunk, final boolean destroyMapping) {
		final Runnable underlyingCleaner = chunk.underlying.destroy();
		return destroyMapping ? ActiveCollector.merge(underlyingCleaner, chunk.mapping.destroy()) : underlyingCleaner;
	}

	/**
	 * Returns the cleaner of a sparse chunk replaced by another chunk: the underlying chunk is
	 * replaced by the underlying chunk of the other, if it is sparse too, else by the other.
	 *
	 * @param chunk the sparse chunk replaced
	 * @param replacement the chunk replacing it
	 * @param destroyMapping whether the row mapping is freed too: not when other chunks share it
	 * @return the cleaner of what the replacement no longer needs
	 */
	public static Runnable replacer(final SparseChunk<?> chunk, final IChunk<?> replacement, final boolean destroyMapping) {
		// Replacing a chunk by itself frees nothing, since its underlying chunk and mapping are
		// still in use.
		if (chunk == replacement) {
			return ActiveCollector.EMPTY_CLEANER;
		}
		// A sparse replacement is unwrapped, so the old underlying chunk is replaced by the new
		// underlying chunk rather than by the wrapper around it.
		final IChunk<?> newUnderlying = replacement instanceof SparseChunk<?> ? ((SparseChunk<?>) replacement).underlying : replacement;
		final Runnable underlyingCleaner = chunk.underlying.replaceBy(newUnderlying);
		// When destroyMapping is true, the mapping is freed whether or not the replacement is
		// sparse.
		return destroyMapping ? ActiveCollector.merge(underlyingCleaner, chunk.mapping.destroy()) : underlyingCleaner;
	}

	@Override
	public Runnable replaceBy(final IChunk<?> other) {
		// replaceBy always frees the mapping. Use replacer with false when the mapping outlives
		// this chunk.
		return replacer(this, other, true);
	}

	/**
	 * A sparse chunk is already compressed.
	 */
	@Override
	public IChunk<K> compress(final IRowMapping mapping, final int[] out, final int newMaxSize, final IChunkFactory<K> underlyingChunkCreator) {
		// The same instance is returned, so replacer on the result returns EMPTY_CLEANER and
		// nothing is freed. The given mapping, out and factory are not applied.
		return this;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The sparse chunk's own fields are counted as 24 bytes. The underlying chunk and the
		// mapping are reported as children.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(0, 24L)
				.withChild(this.underlying.getMemoryStatistic())
				.withChild(this.mapping.getMemoryStatistic())
				.withAttribute("chunkId", this.chunkId)
				.withAttribute("length", capacity())
				.withCreatorClasses(getClass(), this.underlying.getClass())
				.build();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Only the underlying chunk's memory is counted here, not the mapping's.
		return this.underlying.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return this.underlying.getMemoryStatistic().getRetainedOnHeap();
	}

	// The searches run on the underlying chunk through the mapping of this chunk. A range search
	// scans only the rows of the range that have a mapping.

	/**
	 * Returns the rows of a range that have a mapping, as rows of the table.
	 *
	 * @param offset the first row of this chunk in the table
	 * @param limit the number of rows of the range
	 * @return the mapped rows, in increasing order
	 */
	protected IIntIterator mappedRows(final int offset, final int limit) {
		final Bitmap rows = new Bitmap();
		// One mapping lookup is made per row of the range, mapped or not. Example: offset 1000,
		// limit 4, with rows 1 and 3 mapped, gives 1001 and 1003.
		for (int row = 0; row < limit; row++) {
			if (this.mapping.get(row) != IRowMapping.NO_ROW) {
				// Rows are stored as table rows, offset + row, and passed on with the same offset.
				rows.set(offset + row);
			}
		}
		return rows.getIterator();
	}

	@Override
	public void findRowsEqualTo(final Object value, final long transactionStorageIndex, final IChunkLong transactionVersionChunk,
			final int offset, final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		// Every search ignores the caller's rowMapping, so the underlying chunk resolves rows
		// through this chunk's mapping. Searches with transaction versions keep the full range
		// instead of narrowing it to mapped rows.
		this.underlying.findRowsEqualTo(value, transactionStorageIndex, transactionVersionChunk, offset, limit, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsEqualTo(final Object value, final int offset, final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		// The range is narrowed to mapped rows, so unmapped rows are never tested.
		this.underlying.findRowsEqualTo(value, mappedRows(offset, limit), offset, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator toMatch, final int offset, final IRowMapping rowMapping,
			final int bound, final IBitmap bitmap) {
		// toMatch is passed as given; only the mapping is substituted.
		this.underlying.findRowsEqualTo(value, toMatch, offset, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsInSet(final Set<Object> filter, final long transactionStorageIndex, final IChunkLong transactionVersionChunk,
			final int offset, final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.underlying.findRowsInSet(filter, transactionStorageIndex, transactionVersionChunk, offset, limit, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsInSet(final Set<Object> filter, final int offset, final int limit, final IRowMapping rowMapping, final int bound,
			final IBitmap bitmap) {
		this.underlying.findRowsInSet(filter, mappedRows(offset, limit), offset, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsInSet(final Set<Object> filter, final IIntIterator toMatch, final int offset, final IRowMapping rowMapping,
			final int bound, final IBitmap bitmap) {
		this.underlying.findRowsInSet(filter, toMatch, offset, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong transactionVersionChunk, final int offset,
			final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.underlying.findRowsInTransactionEqualTo(value, transactionVersionChunk, offset, limit, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong transactionVersionChunk, final IBitmap deletionMarkers,
			final int offset, final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.underlying.findRowsInTransactionEqualTo(value, transactionVersionChunk, deletionMarkers, offset, limit, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator toMatch, final IBitmap deletionMarkers,
			final int offset, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.underlying.findRowsInTransactionEqualTo(value, toMatch, deletionMarkers, offset, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong transactionVersionChunk, final int offset,
			final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.underlying.findRowsInTransactionInSet(values, transactionVersionChunk, offset, limit, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong transactionVersionChunk, final IBitmap deletionMarkers,
			final int offset, final int limit, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.underlying.findRowsInTransactionInSet(values, transactionVersionChunk, deletionMarkers, offset, limit, this.mapping, bound, bitmap);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator toMatch, final IBitmap deletionMarkers,
			final int offset, final IRowMapping rowMapping, final int bound, final IBitmap bitmap) {
		this.underlying.findRowsInTransactionInSet(values, toMatch, deletionMarkers, offset, this.mapping, bound, bitmap);
	}

}

package com.selsaren.column.impl;

import com.ixdaro.memory.DiscardedDataException;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

import java.util.Arrays;

/**
 * A column of longs stored in chunks of a fixed size, added as the column grows. A chunk can be
 * discarded: its memory is freed and its rows can no longer be read.
 */
public class ColumnLong {

	/** The number of rows of each chunk. */
	protected final int chunkSize;

	/** The value of the rows never written. */
	protected final long defaultValue;

	/** Whether the chunks are temporary. */
	protected final boolean isTransient;

	/** The chunks, null once discarded. */
	protected volatile IChunkLong[] chunks = new IChunkLong[0];

	/** Whether each chunk has been discarded. */
	protected volatile boolean[] discarded = new boolean[0];

	/**
	 * Creates an empty column.
	 *
	 * @param chunkSize the number of rows of each chunk
	 * @param defaultValue the value of the rows never written
	 * @param isTransient whether the chunks are temporary
	 */
	public ColumnLong(final int chunkSize, final long defaultValue, final boolean isTransient) {
		this.chunkSize = chunkSize;
		this.defaultValue = defaultValue;
		this.isTransient = isTransient;
	}

	/** @return the number of rows of each chunk */
	public int getChunkSize() {
		return this.chunkSize;
	}

	/** @return the number of chunks, discarded ones included */
	public int getChunkCount() {
		return this.chunks.length;
	}

	/** @return whether the chunks are temporary */
	public boolean isTransient() {
		return this.isTransient;
	}

	/** @return the number of rows the column holds */
	public int getCapacity() {
		return this.chunks.length * this.chunkSize;
	}

	/**
	 * Returns the chunk holding the given row.
	 *
	 * @param row the row
	 * @return the index of its chunk
	 */
	public int chunkId(final int row) {
		// With chunkSize 4, row 9 is in chunk 2, at position 9 % 4 = 1 in it.
		return row / this.chunkSize;
	}

	/**
	 * Adds chunks until the column holds at least the given number of rows.
	 *
	 * @param capacity the number of rows needed
	 * @return the capacity of the column afterwards
	 */
	public synchronized int ensureCapacity(final int capacity) {
		// Rounds up: chunkSize 4 and capacity 10 give 3 chunks, 12 rows; capacity 0 gives none.
		// Near Integer.MAX_VALUE the sum wraps negative and no chunk is added.
		final int needed = (capacity + this.chunkSize - 1) / this.chunkSize;
		final int current = this.chunks.length;
		if (needed > current) {
			// The new array is filled before it is published, so a reader never finds a new
			// chunk's slot still null, which would read as discarded.
			final IChunkLong[] newChunks = Arrays.copyOf(this.chunks, needed);
			for (int i = current; i < needed; ++i) {
				newChunks[i] = Chunks.allocator(this.isTransient).allocateChunkLong(this.chunkSize, this.defaultValue);
			}
			// discarded is grown before chunks is published, so a reader that sees the longer
			// chunks array also finds a discarded entry for each of its chunks.
			this.discarded = Arrays.copyOf(this.discarded, needed);
			this.chunks = newChunks;
		}
		return getCapacity();
	}

	/**
	 * Reads the value of a row.
	 *
	 * @param row the row
	 * @return the value
	 * @throws DiscardedDataException if the chunk of the row has been discarded
	 */
	public long readLong(final int row) {
		return chunk(row).readLong(row % this.chunkSize);
	}

	/**
	 * Writes the value of a row.
	 *
	 * @param row the row
	 * @param value the value
	 * @throws DiscardedDataException if the chunk of the row has been discarded
	 */
	public void writeLong(final int row, final long value) {
		chunk(row).writeLong(row % this.chunkSize, value);
	}

	private IChunkLong chunk(final int row) {
		final IChunkLong chunk = this.chunks[chunkId(row)];
		if (chunk == null) {
			throw new DiscardedDataException("The chunk of row " + row + " has been discarded");
		}
		return chunk;
	}

	/**
	 * Reads the values of the given rows; a row out of the limit, or in a discarded chunk, reads
	 * as the empty value.
	 *
	 * @param rows the rows
	 * @param values receives the values, in the order of the rows
	 * @param count the number of rows to read
	 * @param limit the first row out of the limit
	 * @param emptyValue the value of the rows out of the limit
	 */
	public void transferValuesInLimits(final int[] rows, final long[] values, final int count, final int limit, final long emptyValue) {
		// Rows past the allocated chunks read as the empty value; the range test comes before
		// isChunkDiscarded so chunkId never indexes past the arrays.
		final int end = Math.min(limit, getCapacity());
		for (int i = 0; i < count; ++i) {
			final int row = rows[i];
			values[i] = row < 0 || row >= end || isChunkDiscarded(chunkId(row)) ? emptyValue : readLong(row);
		}
	}

	/**
	 * Discards a chunk.
	 *
	 * @param chunkId the index of the chunk
	 * @return the cleaner freeing the memory of the chunk
	 */
	public synchronized Runnable discardChunk(final int chunkId) {
		final IChunkLong chunk = this.chunks[chunkId];
		// The chunk is flagged and unlinked here, but its memory is freed only when the caller
		// runs the returned cleaner; discarding the same chunk twice yields a no-op cleaner the
		// second time.
		this.discarded[chunkId] = true;
		this.chunks[chunkId] = null;
		return chunk == null ? () -> {} : chunk.destroy();
	}

	/**
	 * @param chunkId the index of the chunk
	 * @return whether the chunk has been discarded
	 */
	public boolean isChunkDiscarded(final int chunkId) {
		return this.discarded[chunkId];
	}

	/**
	 * Returns the memory statistic of the chunks holding rows from the given one and below the
	 * limit.
	 *
	 * @param from the first row
	 * @param limit the first row past the rows; a negative limit means all the rows
	 * @return the statistic
	 */
	public IMemoryStatistic getMemoryStatisticWithLimit(final int from, final int limit) {
		final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder().withName("ColumnLong");
		// One read of the volatile field, so the loop walks a single array even if ensureCapacity
		// replaces it meanwhile.
		final IChunkLong[] chunks = this.chunks;
		for (int i = chunkId(Math.max(from, 0)); i < chunks.length; ++i) {
			// Stops at the first chunk starting at or past the limit: chunkSize 4 and limit 10
			// take chunks up to 2, which starts at 8.
			if (limit >= 0 && i * this.chunkSize >= limit) {
				break;
			}
			if (chunks[i] != null) {
				builder.withChild(chunks[i].getMemoryStatistic());
			}
		}
		return builder.withCreatorClasses(getClass()).build();
	}

}

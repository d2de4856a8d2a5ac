package com.selsaren.store.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.memory.DiscardedDataException;
import com.ixdaro.table.ITableCursor;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.StringStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkSetStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IReleasableVector;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.TIntList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Partially implements columnar storage.<br/>
 * Data is stored by columns, each column being stored in a chunk set.<br/>
 * The different chunk sets have the same length.<br/>
 * Each chunk set can contain several chunks. The corresponding chunks cumulate to the final chunk set.<br/>
 * <br/>
 * This implementation allows to grow and shrink the number of chunk sets.<br/> This allows the column chunks to grow
 * too.<br/>
 * The number of records stored in this implementation is the minimum number of rows across all the columns.
 *
 */
public abstract class AColumnChunkSet implements IMemoryMonitored{

	/** Class logger */
	protected static final Logger LOGGER = Logger.getLogger(AColumnChunkSet.class.getName());
	/** Log level to display the logs concerning the compression operation (global compression stats) */
	protected static final Level COMPRESSION_SUMMARY_LOG_LEVEL = Level.FINE;

	/** Log level to display the logs concerning the compression operation (particular info about compressions) */
	protected static final Level COMPRESSION_DETAILED_LOG_LEVEL = Level.FINER;

	/** Constant to calculate the size of each chunk, as (2 ^ chunkOrder). */
	protected int chunkOrder;
	/** Bit mask used for indexing in chunks */
	protected int chunkMask;

	/** The different chunk sets. Each chunk set contains a chunk for each column. */
	protected ChunkSet[] chunks;

	/** Used as an intrinsic lock to ensure that chunks are not swapped concurrently */
	protected final Object chunksChange = new Object();

	/** Empty constructor. */
	protected AColumnChunkSet() {
		super();
	}

	/**
	 * Constructor using the given chunk size.
	 *
	 * @param chunkSize
	 *            The effective size of each chunk (hence of each chunk sets).
	 */
	protected AColumnChunkSet(final int chunkSize) {
		super();
		this.chunkOrder = UnsafeUtil.getOrder(chunkSize);
		this.chunkMask = (1 << chunkOrder) - 1;
		this.chunks = new ChunkSet[0];
	}

	/**
	 * Constructor using the provided chunk sets.
	 *
	 * @param chunkOrder
	 * @param chunkMask
	 * @param chunks
	 */
	protected AColumnChunkSet(int chunkOrder, int chunkMask, ChunkSet[] chunks) {
		super();
		this.chunkOrder = chunkOrder;
		this.chunkMask = chunkMask;
		this.chunks = chunks;
	}

	/**
	 * Factory method creating a new {@link ChunkSet} (without chunks backing the underlying columns)
	 *
	 * @return the newly allocated chunk set
	 */
	protected abstract ChunkSet allocateChunkSet();

	/**
	 * Gets the number of records per chunk.
	 *
	 * @return The number of records per chunk.
	 */
	public int getChunkSize() {
		return 1 << chunkOrder;
	}

	/**
	 * Gets the order (logarithm) of the number of records per chunk (i.e. the chunk size).
	 *
	 * @return The order (logarithm) of the number of records per chunk.
	 */
	public int getChunkOrder() {
		return chunkOrder;
	}

	/**
	 * Gets the chunk bit mask, used for instance to retrieve the chunk index from a cursor index
	 *
	 * @return The chunk bit mask.
	 */
	public int getChunkMask() {
		return chunkMask;
	}

	/**
	 * Returns the maximum number of records that can be stored.
	 *
	 * @return The maximum number of records that can be stored.
	 */
	public int capacity() {
		final ChunkSet[] chunks = this.chunks;
		final int numChunks = chunks != null ? chunks.length : 0;
		return numChunks << chunkOrder;
	}

	/**
	 * Sets the number of chunk sets.
	 *
	 * @param numChunks
	 *            Number of chunks sets.
	 */
	protected void setChunkCount(final int numChunks) {
		final ChunkSet[] oldChunks = this.chunks;
		final int numOldChunks = oldChunks != null ? oldChunks.length : 0;
		// Quick check without the lock, so an unchanged count never takes the lock. The resize
		// itself runs under chunksChange, so it cannot overlap with setChunk writing into the
		// array.
		if (numChunks == numOldChunks) {
			return;
		}

		// Resizing and single-slot replacement share this lock. Without it, a write made by
		// setChunk could land in an array that is about to be discarded.
		synchronized (this.chunksChange) {
			unsafeSetChunkCount(numChunks);
		}
	}

	/**
	 * Internal method called by {@link #setChunkCount(int)} while holding the chunks lock. Should not be called externally.
	 *
	 * @param numChunks
	 *            The new number of chunks
	 */
	protected void unsafeSetChunkCount(final int numChunks) {
		// The new array is built aside and then published in one assignment, so readers that
		// copied the old reference keep a consistent array. Live chunk sets cut off by a shrink are
		// handed to the collector for destruction instead of being freed at once.
		this.chunks = changeArraySize(chunks, this::allocateChunkSet, c -> {
			if (!c.isDead()) {
				ActiveCollector.INSTANCE.register(c.destroy());
			}
		}, numChunks);
	}

	/**
	 * Change the array size of a set of object.
	 * This can be used to grow or shrink the array used to store each array component.
	 * Before replacing the array reference, this method will collect allocated element when needed or allocate new elements.
	 *
	 * @param currentObjects old array
	 * @param createComponent factory to create new component(s)
	 * @param destroyComponent handler to release component(s)
	 * @param newSize new array size
	 * @return new array which can be swapped with old array reference
	 */
	protected static <T> T[] changeArraySize(final T[] currentObjects, final Supplier<T> createComponent, final Consumer<T> destroyComponent, final int newSize) {
		final int numOldChunks = currentObjects.length;

		// Arrays.copyOf pads with nulls when growing and truncates when shrinking. The new slots
		// are then filled by the factory, so the returned array never holds null entries past the
		// old length.
		final T[] newObjects = Arrays.copyOf(currentObjects, newSize);

		if (newSize < numOldChunks) {
			// Only the dropped tail is destroyed. The kept prefix is shared by reference between
			// the old and the new array.
			for (int c = newSize; c < numOldChunks; c++) {
				destroyComponent.accept(currentObjects[c]);
			}
		} else {
			for (int c = numOldChunks; c < newSize; c++) {
				newObjects[c] = createComponent.get();
			}
		}
		return newObjects;
	}

	/**
	 * Ensures that the table has enough capacity.
	 *
	 * @param capacity
	 *            The capacity to ensure for the table.
	 * @return The table capacity.
	 */
	public int ensureCapacity(int capacity) {
		// A negative capacity is usually a row count that overflowed int, so it is rejected
		// instead of being turned into a chunk count.
		if (capacity < 0) {
			throw new IxdaRoRuntimeException(
					"Required capacity is " + capacity + ". Please increase the number of partitions.");
		}
		// Are there enough free rows?
		if (this.capacity() < capacity) {
			// Round up to whole chunk sets: with a chunk order of 10 (1024 rows per chunk), a
			// capacity of 1025 gives 1 + (1024 >>> 10) = 2 chunk sets, and a capacity of 1024
			// gives 1. The capacity is at least 1 here, because a capacity of 0 never exceeds the
			// current capacity.
			final int targetChunkCount = 1 + ((capacity - 1) >>> this.chunkOrder);
			this.setChunkCount(targetChunkCount);
		}

		return capacity();
	}

	/**
	 * Decrease the available capacity of the table, if they are empty rows.
	 *
	 * @param capacity the capacity to achieve for this chunk
	 * @return The table capacity.
	 */
	public int reduceCapacity(int capacity) {
		// Are there too many rows reserved
		if (this.capacity() > capacity) {
			final int targetChunkCount = getNumChunks(capacity);
			this.setChunkCount(targetChunkCount);
		}

		return capacity();
	}

	protected int getNumChunks(int nbrRecords) {
		// Ceiling division by the chunk size. Zero records need zero chunk sets; for example 1024
		// records with order 10 give 1 chunk set and 1025 give 2.
		return 0 == nbrRecords ? 0 : ((nbrRecords - 1) >>> (this.chunkOrder)) + 1;
	}

	/**
	 * Gets and returns the number of chunks.
	 *
	 * @return The number of chunks.
	 */
	public int getNumChunks() {
		return null != this.chunks ? this.chunks.length : 0;
	}

	/**
	 * Log chunk information and Set chunk at index
	 *
	 * @param chunkId
	 *            chunk index
	 * @param newChunk
	 *            replacement chunk
	 * @param computeBytesSaved whether the byte saved needs to be computed (purely to display them in logs as they are not needed otherwise)
	 * @return the amount of saved bytes
	 **/
	protected long logAndSetChunk(final int chunkId, final ChunkSet newChunk, boolean computeBytesSaved) {
		//get the saved bytes if requested, if not getting them will not be available in the log so it is not necessary to compute them
		long bytesSaved;
		// Memory statistics are only computed when they will be logged, because building them
		// walks the whole chunk set.
		if (computeBytesSaved) {
			final ChunkSet oldChunk = this.chunks[chunkId];
			bytesSaved = getBytesSaved(oldChunk, newChunk);
			logChunkReplacement(chunkId, oldChunk, newChunk, bytesSaved);
		} else {
			bytesSaved = 0L;
		}
		setChunk(chunkId, newChunk);
		return bytesSaved;
	}

	/**
	 * Set chunk at index.<br/>
	 * This method is protected from concurrence with the method {@link #unsafeSetChunkCount(int)}, which can
	 * increase the chunks table size.
	 *
	 * @param chunkId
	 *            chunk index
	 * @param newChunk replacement chunk
	 */
	protected void setChunk(final int chunkId, final ChunkSet newChunk) {
		// This lock is to prevent the chunks table from being swapped during the class writing.
		synchronized (this.chunksChange) {
			// This read happens under the lock so it sees the array that is current after any
			// concurrent resize.
			final ChunkSet oldChunk = chunks[chunkId];

			// Has something changed?
			if (newChunk != oldChunk) {
				chunks[chunkId] = newChunk;

				// Invoke the destroy callback when the chunk is replaced by a dead one
				if (newChunk.isDead()) {
					// Must register this callback before chunk is replaced and freed by oldChunk.replaceBy
					ActiveCollector.INSTANCE.register(this.onDestroyCallback(chunkId));
				}

				// The old chunk is released through the collector instead of directly, so readers
				// still holding it can finish first.
				ActiveCollector.INSTANCE.register(oldChunk.replaceBy(newChunk));
			}
		}
	}
	/**
	 *
	 * @param chunkId the id of the chunk
	 * @return the Runnable to execute on destroy
	 */
	protected abstract Runnable onDestroyCallback(int chunkId);

	/** Removes all the data of this table. */
	public void clear() {
		// Reduce capacity so that there is no row
		this.reduceCapacity(1);

		// Reset every chunk of the remaining chunk sets
		for (final ChunkSet cs : this.chunks) {
			// Dead chunk sets throw on getChunks, so they are skipped.
			if (!cs.isDead()) {
				for (IChunk<?> chunk : cs.getChunks()) {
					chunk.reset();
				}
			}
		}
	}

	/**
	 * Returns the number of saved bytes (i.e. bytes freed up) due to the condensation of {@code memoryBefore} into {@code
	 * memoryAfter}.
	 * <p>
	 * For a destroyed {@link ChunkSet} {@code memoryAfter} is always zero.
	 * <p>
	 * The byte values are extracted from the {@linkplain IMemoryStatistic memory statistics}.
	 * @param chunkBefore the ChunkSet before compression
	 * @param chunkAfter the ChunkSet after compression
	 * @return the number of free bytes
	 */
	protected static long getBytesSaved(IMemoryMonitored chunkBefore, IMemoryMonitored chunkAfter) {

		// Replacing a chunk set by itself frees nothing, and this check avoids computing
		// statistics twice.
		if (chunkBefore == chunkAfter) {
			return 0L;
		}

		IMemoryStatistic before = chunkBefore.getMemoryStatistic();
		IMemoryStatistic after = chunkAfter.getMemoryStatistic();

		// Saved bytes count both off-heap and on-heap retained memory. The result can be negative
		// if the replacement is larger.
		return before.getRetainedOffHeap() + before.getRetainedOnHeap() - after.getRetainedOffHeap() - after.getRetainedOnHeap();
	}

	/**
	 * @param chunkId the column index of the chunks to destroy.
	 * @param chunkBefore the old ChunkSet
	 * @param chunkAfter the new ChunkSet
	 * @param bytesSaved the byte gain obtained from the compression
	 */
	protected void logChunkReplacement(int chunkId, ChunkSet chunkBefore, ChunkSet chunkAfter, long bytesSaved) {
		if (LOGGER.isLoggable(COMPRESSION_DETAILED_LOG_LEVEL) && chunkAfter != chunkBefore) {
			LOGGER.log(COMPRESSION_DETAILED_LOG_LEVEL,
					String.format("%s chunks[%d], saving %s for component %s. Old Chunk=%s, New Chunk=%s",
							chunkAfter.isDead() ? "Destroyed" : "Replaced", chunkId, MessageUtil.printDataSize(bytesSaved),
							this, chunkBefore,
							chunkAfter));
		}
	}

	/**
	 * Do a garbage Collect on the {@link ChunkSet} of the columns.
	 *
	 * @param workSize
	 *            The number of records up to which a compression is performed. Only chunk sets located before this
	 *            size will be compressed.
	 * @param destroyOnly
	 *            Indicates whether only fully free chunk sets should be destroyed or whether the other chunk sets should
	 *            also be compressed.
	 */
	public void compress(final int workSize, boolean destroyOnly) {

		final int chunkSize = 1 << this.chunkOrder;
		// Only chunk sets that are completely covered by workSize are processed. For example, a
		// workSize of 2500 with chunks of 1024 gives 2 full chunk sets, and the remaining 452 rows
		// are handled after the loop.
		final int numChunks = workSize / chunkSize;
		long totalBytesSaved = 0L; // Log the number of bytes saved during the compression

		// Only chunks full of freed rows will be destroyed
		for (int chunkId = 0; chunkId < numChunks; chunkId++) {

			final ChunkSet chunkSet = this.chunks[chunkId];

			if (!chunkSet.isDead()) {
				// The assertion compares the counter kept by the chunk set with a recount done
				// through the free-row predicate, to catch live rows lost by an earlier
				// compression.
				assert isChunkValid(chunkId, chunkSet) : invalidChunkMessage(chunkId, chunkSet);

				final int currentChunkSize = chunkSet.getPhysicalChunkSize();
				final int numFreedRowsChunk = chunkSet.getFreeRows();
				// A chunk set whose rows are all free is swapped for the shared tombstone instead
				// of being compressed.
				if (numFreedRowsChunk == currentChunkSize) {
					totalBytesSaved += this.destroyChunk(chunkId, LOGGER.isLoggable(COMPRESSION_SUMMARY_LOG_LEVEL));
				} else if (!destroyOnly) {
					totalBytesSaved += this.compressChunk(chunkId, LOGGER.isLoggable(COMPRESSION_SUMMARY_LOG_LEVEL));
					// After the chunk set is replaced, its off-heap vectors are collected over all
					// chunkSize rows.
					collectVectors(chunkId, chunkSize);
				}
			}
		}

		if (!destroyOnly) {
			// Collect vectors for the last chunk, which was not touched by previous loop
			collectVectors(numChunks, workSize % chunkSize);
		}

		if (LOGGER.isLoggable(COMPRESSION_SUMMARY_LOG_LEVEL) && totalBytesSaved > 0) {
			LOGGER.log(COMPRESSION_SUMMARY_LOG_LEVEL,
					"Cleaned up: " + createChunkStateSummary(this.chunks, this.chunks.length) + ", freeing "
							+ MessageUtil.printDataSize(totalBytesSaved));
		}
	}

	/**
	 * @param chunkId index of the chunk
	 * @param chunkSet The chunkSet to check
	 *
	 * @return true if the given chunkSet is valid
	 */
	protected boolean isChunkValid(int chunkId, ChunkSet chunkSet) {
		final int actualNumberOfFreeRows = actualNumberOfFreeRows(chunkId);

		// If the chunk has been partially destroyed then its actual size doesn't reflect the number of freed rows that it holds.
		// The test here uses some assumption on the number of expected free rows to check for unwanted destruction of data.
		return chunkSet.getPhysicalChunkSize() - chunkSet.getFreeRows() == getChunkSize() - actualNumberOfFreeRows;
	}

	/**
	 * @param chunkId the id of the chunk
	 * @return true if the given chunk has been discarded
	 */
	protected boolean isChunkDiscarded(int chunkId) {
		return this.chunks[chunkId].isDead();
	}

	/**
	 * @param chunkId index of the chunk
	 * @param chunkSet The chunkSet to check
	 *
	 * @return The message of the chunk's error
	 */
	protected String invalidChunkMessage(int chunkId, ChunkSet chunkSet) {
		final int actualNumberOfFreeRows = actualNumberOfFreeRows(chunkId);
		return "The number of used rows in the chunk " + chunkId + " was expected to be " +
				(chunkSet.getPhysicalChunkSize() - chunkSet.getFreeRows()) + " but was " +
				(getChunkSize() - actualNumberOfFreeRows) + " in ChunkSet " + chunkSet
				+ " of columns " + this + " with freeRowPredicate " + freeRowPredicate(chunkId);
	}

	protected void collectVectors(int chunkId, int workSize) {
		ChunkSet[] chunks = this.chunks;

		// all chunks are already compacted
		if (chunkId >= chunks.length) {
			return;
		}

		TIntList offHeapVectorFields = getOffHeapVectorFields();
		// There is no off-heap data to collect
		if (offHeapVectorFields.size() == 0) {
			return;
		}

		// There is no item in this chunk
		if (workSize == 0) {
			return;
		}

		// The fence is held during collection so that concurrent readers do not see vectors being
		// released; finally makes sure it is released even if collection throws.
		Object fence = ActiveCollector.acquireFastFence();
		try {
			ChunkSet chunkSet = chunks[chunkId];
			// The field list is fetched again here and not reused from offHeapVectorFields.
			chunkSet.collectVectors(workSize, freeRowPredicate(chunkId), getOffHeapVectorFields());
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	/**
	 * Compute a histogram of vector fragmentation.
	 *
	 * @return An array describing vector fragmentation, as the number of
	 * blocks falling into each 10% interval of according to their percent
	 * garbage. The array's first cell corresponds to blocks with 0 - 9%
	 * of garbage, and its last cell to those with 90 - 100%.
	 */
	public int[] getVectorsUsageHistogram() {

		final int[] hist = new int[10];

		final ChunkSet[] chunks = this.chunks;
		final Set<IBlock> blocks = new HashSet<>();
		for (int chunkId = 0; chunkId < chunks.length; chunkId++) {
			final ChunkSet c = chunks[chunkId];
			if (!c.isDead()) {

				final IntPredicate predicate = freeRowPredicate(chunkId);
				this.getOffHeapVectorFields().forEach((column) -> {
					// Rows are bounded by the physical size, because a compressed chunk set can
					// hold fewer rows than the chunk size.
					for (int row = 0; row < c.getPhysicalChunkSize(); row++) {
						if (!predicate.test(row)) {
							final IReleasableVector v = (IReleasableVector) c.read(row, column);
							if (v instanceof IBlockVector) {
								final IBlock b = ((IBlockVector) v).getBlock();

								// One block can back several vectors, so each block is counted
								// only once across all chunk sets and columns.
								if (!blocks.contains(b)) {
									blocks.add(b);
									double percentG = 100d * b.getPercentGarbage();
									// The bucket is the percentage divided by 10, capped at 9 so
									// that 100% garbage falls in the last bucket. For example,
									// 0.37 gives 37% and bucket 3, and 1.0 gives bucket 9.
									hist[Math.min((int) (percentG / 10d), 9)]++;
								}
							}
						}
					}
					// Returning true keeps the iteration going over all off-heap vector fields.
					return true;
				});

			}
		}

		return hist;
	}

	/**
	 * @return the indices of the fields that store vectors referencing off-heap data.
	 *         Such an index {@code i} means that for each {@code i}'th
	 *         chunk, {@code chunk.read(rowIndex, i)} is an {@link IReleasableVector}.
	 */
	protected abstract TIntList getOffHeapVectorFields();

	/**
	 * Perform garbage collection and compression on a chunk identified by its index.
	 *
	 * @param chunkId the id of the chunk to compress
	 * @param computeBytesSaved whether the byte saved needs to be computed (purely to display them in logs as they are not needed otherwise)
	 * @return the amount of bytes freed during the operation
	 */
	protected long compressChunk(int chunkId, boolean computeBytesSaved) {
		final IntPredicate freeRowPredicate = this.freeRowPredicate(chunkId);

		// Compression produces a new chunk set sized to the full chunk size. The old one is only
		// released through setChunk.
		final ChunkSet newChunk = this.chunks[chunkId].collectGarbageAndCompress(getChunkSize(), freeRowPredicate);
		return logAndSetChunk(chunkId, newChunk, computeBytesSaved);
	}

	/**
	 * Counts the number of different rows in the {@link ChunkSet} that are considered as free rows (either free because they belong to a destroyed chunk or because they were freed at commit time). This method must always return a results equal to the counter of free rows in the {@link ChunkSet}.
	 */
	protected int actualNumberOfFreeRows(int chunkId) {
		final IntPredicate freeRowPredicate = this.freeRowPredicate(chunkId);

		int freeRows = 0;
		// The count runs over the logical chunk size, not the physical size, so it matches the
		// logical rows seen by the predicate.
		for (int i = 0; i < this.getChunkSize(); i++) {
			if (freeRowPredicate.test(i)) {
				freeRows++;
			}
		}
		return freeRows;
	}

	/**
	 * Destroy a chunk based on its index, by replacing it in all columns and in the {@link #chunks} set with a {@link
	 * TombStoneChunkSet}. A destroyed chunk was already empty before the operation.
	 *
	 * @param chunkId the id of the chunk
	 * @param computeBytesSaved whether the byte saved needs to be computed (purely to display them in logs as they are not needed otherwise)
	 * @return the amount of bytes freed during this operation
	 */
	public long destroyChunk(int chunkId, boolean computeBytesSaved) {
		// Destruction means swapping in the shared tombstone singleton. Because it is dead,
		// setChunk registers the destroy callback.
		return logAndSetChunk(chunkId, TombStoneChunkSet.INSTANCE, computeBytesSaved);
	}

	/**
	 * Creates the chunk factories.
	 *
	 * @return array of chunk factories
	 */
	protected abstract IChunkFactory<?>[] createChunkFactories();

	/**
	 * @param chunkId
	 * @return Create a IntPredicate testing if a row of chunkId is free
	 *
	 * @implNote The method signature and usage should avoid auto-boxing
	 */
	protected abstract IntPredicate freeRowPredicate(final int chunkId);

	/**
	 * The chunk marker used after purge.
	 */
	protected static class TombStoneChunkSet extends ChunkSet {

		/** Shared instance. */
		protected static final TombStoneChunkSet INSTANCE = new TombStoneChunkSet();

		@Override
		public boolean isDead() {
			return true;
		}

		@Override
		public SparseChunkSet toSparseChunkSet(IRowMapping mapping, int[] arrayMapping, int newChunkSize, int numFreeRows) {
			throw new DiscardedDataException();
		}

		@Override
		public IChunk<?>[] getChunks() {
			throw new DiscardedDataException();
		}

		@Override
		public IChunk<?> getColumn(int columnIndex) {
			throw new DiscardedDataException();
		}

		@Override
		public Runnable destroy() {
			throw new DiscardedDataException();
		}

		@Override
		public int[] readDictionarizedFields(int row, int[] selectedFields) {
			throw new DiscardedDataException();
		}

		@Override
		public void transfer(int[] fromColumns, IWritableTable destination, int[] toColumns, int[] rowsMapping, int numRows) {
			throw new DiscardedDataException();
		}

		@Override
		public void freeRow(int row) {
			throw new DiscardedDataException();
		}

		@Override
		public int getFreeRows() {
			throw new DiscardedDataException();
		}

		@Override
		public int getPhysicalChunkSize() {
			throw new DiscardedDataException();
		}

		@Override
		public ITableCursor createCursor() {
			throw new DiscardedDataException();
		}

		// IRecordReader
		@Override
		public boolean isNull(int row, int column) {
			throw new DiscardedDataException();
		}

		@Override
		public Object read(int row, int column) {
			throw new DiscardedDataException();
		}

		@Override
		public boolean readBoolean(int row, int column) {
			throw new DiscardedDataException();
		}

		@Override
		public int readInt(int row, int column) {
			throw new DiscardedDataException();
		}

		@Override
		public long readLong(int row, int column) {
			throw new DiscardedDataException();
		}

		@Override
		public double readDouble(int row, int column) {
			throw new DiscardedDataException();
		}

		@Override
		public float readFloat(int row, int column) {
			throw new DiscardedDataException();
		}

		// IRecordWriter
		@Override
		public void write(int row, int column, Object value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeBoolean(int row, int column, boolean value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeInt(int row, int column, int value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeLong(int row, int column, long value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeDouble(int row, int column, double value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeFloat(int row, int column, float value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			throw new DiscardedDataException();
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			throw new DiscardedDataException();
		}

		@Override
		public boolean isSparseChunkSet() {
			throw new DiscardedDataException();
		}

		@Override
		public String toString() {
			return "TombStoneChunkSet";
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return new ChunkSetStatistic.Builder()
					// The TombStoneChunkSet is a singleton
					.withMemoryFootPrint(0L, 40L)
					.withCreatorClasses(getClass())
					.withAttribute("chunkSetId", getChunkSetId())
					.withAttribute("length", 0)
					.withAttribute("freedRows", 0)
					.withAttribute("class", getClass().getName())
					.build();
		}
	}

	/**
	 * Scans the underlying column from start to end position and for each line compare the value with constant In case
	 * of equality return the row index in the filtered space
	 *
	 * @param column column
	 * @param value constant
	 * @param filter the filter to apply
	 * @param result a 1 bit set bitmap that will be set to 1 in position i if the table[i+offset]==constant &&
	 * filter.test(start+offset). Offset correspond to the start of the ChunkSet involved in the current scan. Assumes
	 * that the underlying bitmap is already initialized with only 0.
	 */
	public void findRowsEqualToInColumn(int column, Object value, IIntIterator filter, final IBitmap result){
		int offset = 0;
		final int chunkSize = this.getChunkSize();

		for(final ChunkSet chunkSet : this.chunks){
			assert chunkSet != null : "ChunkSet cannot be null - row " + offset;
			if(!chunkSet.isDead()){
				// Fencing is requested before reading chunk data, so the chunk set cannot be
				// released by the collector during the scan.
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsEqualTo(column, value, filter, offset,0, result);
				}
			// Offsets advance by the logical chunk size even across dead chunk sets, so row
			// indices stay global.
			offset += chunkSize;
			// Filter entries that belong to the chunk set just scanned, or to a dead one, are
			// skipped. This keeps the filter aligned on the next chunk set's first row.
			while(filter.hasNext() && filter.peek()<offset ){
				filter.next();
			}
		}
	}

	/**
	 *
	 * @param column column
	 * @param value constant
	 * @param size size of the scan
	 * @param result a 1 bit set bitmap that will be set to 1 in position i if the table[i+offset]==constant. Offset
	 * correspond ot the start of the ChunkSet involved in the current scan. Assumes that the underlying bitmap is
	 * already initialized with only 0.
	 */
	public void findRowsEqualToInColumn(int column, Object value, int size, final IBitmap result){
		int offset = 0;
		final int chunkSize = this.getChunkSize();

		for(final ChunkSet chunkSet : this.chunks){
			assert chunkSet != null : "ChunkSet cannot be null - row " + offset;
			if(!chunkSet.isDead()){
				ActiveCollector.needsFencing(true);
				// The last chunk set is scanned only up to size. A non-positive limit can occur
				// for chunk sets that lie fully past size.
				final int chunkLimit = Math.min(chunkSize, size-offset);
				chunkSet.findRowsEqualTo(column, value, offset, chunkLimit,0 , result);
				}
			offset += chunkSize;
		}
	}

	/**
	 * Scans the underlying column from start to end position and for each line check if the value is in the set and
	 * return the row index in the filtered space
	 *
	 * @param column column
	 * @param values set of constants
	 * @param filter row filter (must support peek without consuming elements)
	 * @param result a 1 bit set bitmap that will be set to 1 in position i if the table[i + offset]==constant && filter.test(i
	 *            + offset) Offset correspond to the start of the ChunkSet involved in the current scan. Assumes that the
	 *            underlying bitmap is already initialized with only 0.
	 */
	public void findRowsInSetInColumn(int column, Set<Object> values, IIntIterator filter, final IBitmap result) {
		int offset = 0;
		final int chunkSize = this.getChunkSize();

		for(final ChunkSet chunkSet : this.chunks){
			assert chunkSet != null : "ChunkSet cannot be null - row " + offset;
			if(!chunkSet.isDead()){
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInSet(column, values, filter, offset,0 , result);
				}
			offset += chunkSize;
			while(filter.hasNext() && filter.peek()<offset ){
				filter.next();
			}
		}
	}

	/**
	 * Scans the underlying column from start to end position And for each line check if the value is in the set and
	 * return the row index in the filtered space
	 *
	 * @param column
	 *            column
	 * @param values
	 *            constant
	 * @param size
	 *            size of the scan
	 * @param result
	 *            a 1 bit set bitmap that will be set to 1 in position i if the table[i+offset]==constant. Offset
	 *            correspond ot the start of the ChunkSet involved in the current scan. Assumes that the underlying
	 *            bitmap is already initialized with only 0.
	 */

	public void findRowsInSetInColumn(int column, Set<Object> values, int size, final IBitmap result) {
		int offset = 0;
		final int chunkSize = this.getChunkSize();

		for(final ChunkSet chunkSet : this.chunks){
			assert chunkSet != null: "ChunkSet cannot be null - row "+offset;
			if(!chunkSet.isDead()){
				ActiveCollector.needsFencing(true);
				// This bounds the scan the same way as the equality scan: the last chunk set is
				// scanned only up to size.
				final int chunkLimit = Math.min(chunkSize, size-offset);
				chunkSet.findRowsInSet(column, values, offset, chunkLimit, 0, result);
				}
			offset += chunkSize;

		}
	}

	/**
	 * @return an array containing the number of free rows for each chunk set.
	 */
	public int[] getNumFreedRows() {
		final ChunkSet[] chunks = this.chunks;
		final int[] freeRows = new int[chunks.length];

		for (int chunkId = 0; chunkId < chunks.length; chunkId++) {
			final ChunkSet chunk = chunks[chunkId];
			// Dead chunk sets report 0 free rows, because their counter would throw.
			if (!chunk.isDead()) {
				freeRows[chunkId] = chunk.getFreeRows();
			}
		}

		return freeRows;
	}

	/**
	 * Create a string to describe the state of the current chunks.
	 *
	 * @param chunks chunks to analyze
	 * @param numChunks len of chunks to take in account
	 * @return the String containing the different informations
	 */
	protected static String createChunkStateSummary(final ChunkSet[] chunks, int numChunks) {

		int countDead = 0;
		int countSC = 0;
		for (int i = 0; i < numChunks; i++) {
			ChunkSet cs = chunks[i];
			if (cs.isDead()) {
				countDead++;
			} else if (cs.isSparseChunkSet()) {
				countSC++;
			}
		}
		return "[Num chunks: " + numChunks + ", sparse chunks: " + countSC + ", detroyed chunks: " + countDead + "]";
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return computeMemoryStatistics(this::enrichChunkStatistic, i -> true);
	}

	/**
	 * @param enrichAction Consumer of statistics(s) to enrich.
	 * @param chunkFilter filter of chunks indexes to process.
	 * @return memory statistic of the current chunk set filtered on chunks and enriched with custom data.
	 */
	protected IMemoryStatistic computeMemoryStatistics(BiConsumer<IMemoryStatistic, Integer> enrichAction, IntPredicate chunkFilter) {
		final IMemoryStatisticBuilder b = new DefaultMemoryStatistic.Builder();
		final ChunkSet[] chunks = this.chunks;

		//retrieve original chunkSet
		for (int i = 0; i < chunks.length; i++) {
			final ChunkSet chunk = chunks[i];
			// Null slots and the chunk sets rejected by the filter are left out of the statistics.
			if (chunk != null && chunkFilter.test(i)) {
				IMemoryStatistic chunkSetStat = chunks[i].getMemoryStatistic();
				enrichAction.accept(chunkSetStat, i);
				b.withChild(chunkSetStat);
			}
		}

		return b
				.withCreatorClasses(getClass())
				.build();
	}
	/**
	 * @param chunkSetMemoryStatistic statistics of a chunkSet
	 * @param index index of chunkSet in parent table
	 */
	protected void enrichChunkStatistic(IMemoryStatistic chunkSetMemoryStatistic, int index){
		Collection<? extends IMemoryStatistic> chunkStatistics = chunkSetMemoryStatistic.getChildren();
		// replace indexes by column name in each chunk statistic
		for (IMemoryStatistic chunkStatistic : chunkStatistics) {
			final Map<String, IStatisticAttribute> attributes = chunkStatistic.getAttributes();
			// Chunks without an indexWithinParent attribute keep their statistics unchanged.
			final IStatisticAttribute chunkIndex = attributes.get("indexWithinParent");
			if(chunkIndex != null){
				attributes.put("field", new StringStatisticAttribute(getColumnName(chunkIndex.asInt())));
			}
		}
	}
	/**
	 * @param columnIndex index of the column
	 * @return name of the column with the corresponding index.
	 */
	protected abstract String getColumnName(int columnIndex);
}

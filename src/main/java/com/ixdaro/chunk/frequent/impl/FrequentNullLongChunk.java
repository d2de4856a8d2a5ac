package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Set;

/**
 * Chunk containing only a small number of explicit values with the remainder filled with nulls. The
 * list of explicit values cannot contain nulls.
 */
public class FrequentNullLongChunk extends AChunk<Long>
		implements IFrequentValueChunk<Long>, IChunkLong, IChunkNullable<Long> {

	/** Maximum number of entries in the table. */
	protected final int chunkSize;

	/** Chunk containing all explicit values. */
	protected final IChunk<Long> explicitValues;
	/** Mapping between the chunk row and the storage row. */
	protected final IRowMapping mapping;

	/**
	 * Constructor.
	 * 
	 * @param chunkSize
	 *            Maximum number of entries in the table
	 * @param explicitValuesChunk
	 *            Chunk containing all the explicit values. Should not contain nulls
	 * @param mapping
	 *            Mapping between the chunk row and the storage row. A chunk row with no explicit
	 *            value should be mapped to -1
	 */
	public FrequentNullLongChunk(
			int chunkSize,
			IChunk<Long> explicitValuesChunk,
			IRowMapping mapping) {
		// The mapping must give -1, or have no entry, for each row that has no explicit value.
		// explicitValues must not contain nulls, since reads of explicit rows call readLong on
		// them.
		super();
		this.chunkSize = chunkSize;
		this.explicitValues = explicitValuesChunk;
		this.mapping = mapping;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	/**
	 * Provides an object that destroys the explicit values and the row mapping of the given chunk.
	 *
	 * @param chunk
	 *            Chunk whose internal state should be destroyed
	 * @return The merged cleaner
	 */
	static Runnable destroyer(FrequentNullLongChunk chunk) {
		// Each part returns its own cleaner; merging them means a single Runnable releases both
		// the explicit values and the mapping.
		final Runnable explicitValuesCleaner = chunk.explicitValues.destroy();
		final Runnable mappingCleaner = chunk.mapping.destroy();
		return ActiveCollector.merge(explicitValuesCleaner, mappingCleaner);
	}

	@Override
	public Runnable replaceBy(IChunk<?> replacement) {
		// Replacing a chunk by itself must release nothing, so an empty cleaner is returned.
		if (this == replacement) {
			return ActiveCollector.EMPTY_CLEANER;
		}
		// When both chunks are of this type, the explicit values are handed over to the
		// replacement through replaceBy, and only this chunk's mapping is destroyed.
		if (replacement instanceof FrequentNullLongChunk) {
			final Runnable explicitValuesReplace =
					this.explicitValues.replaceBy(((FrequentNullLongChunk) replacement).explicitValues);
			final Runnable mappingDestroy = this.mapping.destroy();
			return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
		} else {
			return destroy();
		}
	}

	@Override
	public Runnable destroyNullFlags() {
		// Chunks containing only explicit values cannot contain null values
		if (this.explicitValues instanceof IChunkNullable) {
			return ((IChunkNullable<?>) this.explicitValues).destroyNullFlags();
		}
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The chunk itself reports only its shallow on-heap size and a length of 0; the explicit
		// values and the mapping are counted as child statistics.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(0, this.getShallowOnHeap())
				.withChild(this.explicitValues.getMemoryStatistic())
				.withChild(this.mapping.getMemoryStatistic())
				.withAttribute("chunkId", this.getChunkId())
				.withAttribute("length", 0)
				.withCreatorClasses(this.getClass(), this.explicitValues.getClass())
				.build();
	}

	/**
	 * Returns the shallow size of this {@link FrequentNullLongChunk}.
	 *
	 * @return the shallow size of this object.
	 */
	private long getShallowOnHeap() {
		// 16 : object size
		long mem = 16;
		// explicitValues
		mem += 8;
		// Done
		return mem;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Only the explicit values are counted here; the mapping's memory is reported only through
		// getMemoryStatistic.
		return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
	}

	/**
	 * Returns whether the given object is the implicit value of the storage, ie {@code null}.
	 *
	 * @param object
	 *            Object to test
	 * @return {@code true} if the object is the implicit value
	 */
	private boolean isImplicitValue(Object object) {
		return object == null;
	}

	/**
	 * Returns the explicit value at the explicit row.
	 *
	 * @param explicitRow
	 *            Explicit row
	 * @return Corresponding explicit value
	 */
	private long getExplicitValue(int explicitRow) {
		return this.explicitValues.readLong(explicitRow);
	}

	/**
	 * Checks if the explicit value at the explicit row is equal to the given value.
	 *
	 * @param explicitRow
	 *            Explicit row
	 * @param value
	 *            Value to test
	 * @return {@code true} if the explicit value is equal to the given value
	 */
	private boolean equalsToExplicitValue(int explicitRow, long value) {
		return this.explicitValues.readLong(explicitRow) == value;
	}

	/**
	 * Retrieves the explicit row mapped to a given chunk row. Specifically returns an explicit row
	 * if there is an explicit value at that row position or {@code -1} if none has been found.
	 *
	 * @param position
	 *            The chunk row to check
	 * @return The explicit row to use or {@code -1} if the value to retrieve is implicit, ie `null`
	 */
	private int getExplicitRow(int position) {
		// A chunk row with no entry in the mapping yields -1, which marks the implicit null value.
		// Every read and search relies on this sentinel.
		return this.mapping.getOrDefault(position, -1);
	}

	@Override
	public boolean isNull(int position) {
		// A row is null exactly when it has no explicit row, because the explicit values
		// themselves must never be null.
		return getExplicitRow(position) == -1;
	}

	@Override
	public long readLong(int position) {
		final int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			// readLong cannot return a null, so an implicit row raises NullPointerException here,
			// whereas read(int) returns null for the same row.
			throw new NullPointerException("Null value at position " + position);
		}
		return getExplicitValue(explicitRow);
	}

	@Override
	public Long read(int position) {
		final int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			return null;
		}
		return getExplicitValue(explicitRow);
	}

	@Override
	public boolean equals(int position, long value) {
		final int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			// An implicit null row never equals a primitive value.
			return false;
		}
		return equalsToExplicitValue(explicitRow, value);
	}

	@Override
	public void transfer(
			IWritableTable destination,
			int destinationColumnIndex,
			int[] rowMapping,
			int length) {
		for (int from = 0, to = 0; to < length; to++) {
			// rowMapping holds pairs stored one after the other, source row then destination row,
			// so 2 * length entries are read. Example: {3, 0, 7, 1} with length 2 copies row 3 to
			// row 0 and row 7 to row 1.
			final int origin = rowMapping[from++];
			final int explicitRow = getExplicitRow(origin);
			final int destRow = rowMapping[from++];
			// Rows with no explicit value are written as a null object, because writeLong cannot
			// represent a missing value.
			if (explicitRow == -1) {
				// Implicit value => Write `null`
				destination.write(destRow, destinationColumnIndex, null);
			} else {
				destination.writeLong(destRow, destinationColumnIndex, this.explicitValues.readLong(explicitRow));
			}

		}
	}

	// ////////////////////////////////////// WRITE OPERATIONS ////////////////////////////////////

	/** Throws an {@link UnsupportedOperationException} for all write operations. */
	private void throwUnsupportedWriteOperation() {
		// Every write operation and reset share this one failure, because the chunk is read-only
		// once it has been built.
		throw new UnsupportedOperationException(this.getClass().getSimpleName()
				+ " should only exist after compression of a full chunk. It does not support writing.");
	}

	@Override
	public void reset() {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void write(int position, Object object) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeInt(int position, int value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeLong(int position, long value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeDouble(int position, double value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeFloat(int position, float value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addLong(int position, long value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addInt(int position, int value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addDouble(int position, double value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addFloat(int position, float value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeFromCell(int position, IReadableCell memCell) {
		throwUnsupportedWriteOperation();
	}

	// //////////////////////////////////////// QUERY OPERATIONS ////////////////////////////////////

	@Override
	public void findRowsEqualTo(
			Object match,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		// Rows are addressed directly by chunkRow, so only an absent or identity mapping is
		// supported by these searches.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(match)) {
			findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRows(match, epoch, version, chunkBase, chunkLimit, limit, result);
		}
	}

	@Override
	public void findRowsEqualTo(
			Object match,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// TODO Make the limit mandatory
		assert limit == 0;
		if (isImplicitValue(match)) {
			findImplicitRows(chunkBase, chunkLimit, result);
		} else {
			findExplicitRows(match, chunkBase, chunkLimit, result);
		}
	}

	@Override
	public void findRowsEqualTo(
			Object match,
			IIntIterator filter,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(match)) {
			findImplicitRows(chunkBase, filter, limit, result);
		} else {
			findExplicitRows(match, chunkBase, filter, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			Object match,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(match)) {
			findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(match, version, chunkBase, chunkLimit, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			Object match,
			IChunkLong version,
			IBitmap deletions,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(match)) {
			findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(match, version, chunkBase, chunkLimit, deletions, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			Object match,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(match)) {
			findImplicitRows(chunkBase, filter, deletions, limit, result);
		} else {
			findExplicitRows(match, chunkBase, filter, deletions, limit, result);
		}
	}

	@Override
	public void findRowsInSet(
			Set<Object> values,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// The values are split into null, which is the implicit value, and explicit longs. A
		// non-null element that is not a Long makes the cast throw ClassCastException.
		final TLongSet matches = new TLongHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Long) value);
			}
		}
		// An empty set, or a set holding only non-null values that are absent from this chunk, can
		// add nothing. A set holding only null selects the implicit rows.
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
			}
		} else if (!containsImplicitValue) {
			findExplicitRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limit, result);
		} else {
			// When both null and explicit values are requested, a single combined pass is used so
			// the limit is counted once across both kinds of match.
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
		}
	}

	@Override
	public void findRowsInSet(
			Set<Object> values,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// TODO Make the limit mandatory
		assert limit == 0;
		final TLongSet matches = new TLongHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Long) value);
			}
		}
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, chunkLimit, result);
			}
		} else if (!containsImplicitValue) {
			findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
		} else {
			// TODO Merge implicit/explicit operations to avoid redundant iterations
			findImplicitRows(chunkBase, chunkLimit, result);
			findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
		}
	}

	@Override
	public void findRowsInSet(
			Set<Object> values,
			IIntIterator filter,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final TLongSet matches = new TLongHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Long) value);
			}
		}
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, filter, limit, result);
			}
		} else if (!containsImplicitValue) {
			findExplicitRowsMatchingValues(matches, chunkBase, filter, limit, result);
		} else {
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
			findAllRowsMatchingValues(matches, chunkBase, filter, limitForChunk, result);
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final TLongSet matches = new TLongHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Long) value);
			}
		}
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
			}
		} else if (!containsImplicitValue) {
			findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limit, result);
		} else {
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limitForChunk, result);
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IChunkLong version,
			IBitmap deletions,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final TLongSet matches = new TLongHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Long) value);
			}
		}
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
			}
		} else if (!containsImplicitValue) {
			findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limit,
					result);
		} else {
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limitForChunk,
					result);
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final TLongSet matches = new TLongHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Long) value);
			}
		}
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(filter, deletions, chunkBase, limit, result);
			}
		} else if (!containsImplicitValue) {
			findExplicitRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limit, result);
		} else {
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
			findAllRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limitForChunk, result);
		}
	}

	/**
	 * Finds and add implicit values to the list of matches for transactions.
	 *
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findImplicitRowsInTransaction(
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		if (limit != 0) {
			// Implementation with size check, see next case for an unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				// A version of 0 or more counts as visible.
				if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds and add implicit values to the list of matches for transactions with deletions.
	 *
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param deletions
	 *            Bitmap containing all the marked as deleted rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findImplicitRowsInTransaction(
			IChunkLong version,
			IBitmap deletions,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		if (limit != 0) {
			// Implementation with size check, see next case for an unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds and add implicit values to the list of matches for transactions with an input row
	 * iterator.
	 *
	 * @param filter
	 *            Iterator providing rows to test
	 * @param deletions
	 *            Bitmap containing all the marked as deleted rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findImplicitRowsInTransaction(
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			int limit,
			IBitmap result) {
		if (limit != 0) {
			int resultSize = result.cardinality();
			final int capacity = capacity();
			while (filter.hasNext()) {
				// The peek is done before next() so that a row past this chunk's capacity stays in
				// the iterator for the following chunk.
				final int chunkRow = filter.peek() - chunkBase;
				// The filter is expected to yield rows in increasing order; the first row beyond
				// capacity ends the scan for this chunk.
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			final int capacity = capacity();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches for transactions.
	 *
	 * @param match
	 *            Item to match
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRowsInTransaction(
			Object match,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		final long value = (Long) match;
		if (limit != 0) {
			// Implementation with size check, see next case for an unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches for transactions with deletions.
	 *
	 * @param match
	 *            Item to match
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param deletions
	 *            Bitmap containing all the marked as deleted rows
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRowsInTransaction(
			Object match,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IBitmap deletions,
			int limit,
			IBitmap result) {
		final long value = (Long) match;
		if (limit != 0) {
			// Implementation with size check, see next case for an unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	/**
	 * Finds and add implicit values to the list of matches.
	 *
	 * @param epoch
	 *            Epoch used for visibility
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findImplicitRows(
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		// Visibility test shared by the epoch-based searches: a row counts when its version is
		// positive, or when it is not positive and ~epoch is greater than it. Example: for epoch
		// 5, negEpoch is -6, so a row with version -7 passes and a row with version -5 does not.
		final long negEpoch = ~epoch;
		int resultSize = result.cardinality();
		// The checked loop runs only when the remaining room (limit minus the current cardinality)
		// is below chunkLimit. Example: with limit 100, 40 results already set and chunkLimit 50,
		// the room is 60, so the unchecked loop runs because every row fits.
		if (limit != 0 && limit - resultSize < chunkLimit) {
			// Implementation with size check, see next case for an unchecked implementation
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion > 0 || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion > 0 || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
					result.set(chunkBase + chunkRow);
				}
			}
		}
	}

	/**
	 * Finds and add implicit values to the list of matches with a constant visible row iterator.
	 *
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findImplicitRows(int chunkBase, int chunkLimit, IBitmap result) {
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			if (getExplicitRow(chunkRow) == -1) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Finds and add implicit values to the list of matches with an input row iterator.
	 *
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param filter
	 *            Iterator providing rows to test
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findImplicitRows(int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		// The bound comes from getPhysicalSize(null), which is inherited, while other filter-based
		// searches use capacity(); both must cover the same rows for the scans to agree.
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds and add implicit values to the list of matches with an input row iterator and a set of
	 * deleted rows.
	 *
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param filter
	 *            Iterator providing rows to test
	 * @param deletions
	 *            Bitmap of deleted rows
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findImplicitRows(int chunkBase, IIntIterator filter, IBitmap deletions, int limit, IBitmap result) {
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
					// chunkBase + chunkRow equals the globalRow just taken from the filter, so
					// either value can be set.
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
					result.set(chunkBase + chunkRow);
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches.
	 *
	 * @param match
	 *            Item to match
	 * @param epoch
	 *            Epoch used for visibility
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRows(
			Object match,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		final long value = (Long) match;
		final long negEpoch = ~epoch;
		if (limit != 0) {
			// Implementation with size check, see next case for unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches with a constant visible row iterator.
	 *
	 * @param match
	 *            Item to match
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRows(Object match, int chunkBase, int chunkLimit, IBitmap result) {
		final long value = (Long) match;
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			final int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches with an input row iterator.
	 *
	 * @param match
	 *            Item to match
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param filter
	 *            Iterator providing rows to test
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRows(Object match, int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		final long value = (Long) match;
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						// This search leaves the loop with break where its sibling searches use
						// return; both end the method with the same effect.
						break;
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches with an input row iterator and a list of
	 * deleted rows.
	 *
	 * @param match
	 *            Item to match
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param filter
	 *            Iterator providing rows to test
	 * @param deletions
	 *            Bitmap of deleted rows
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRows(Object match, int chunkBase, IIntIterator filter, IBitmap deletions, int limit,
			IBitmap result) {
		final long value = (Long) match;
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				// The explicit row is read before next() advances the iterator; chunkRow was
				// computed from the peeked value, so the order does not change which row is
				// tested.
				final int explicitRow = getExplicitRow(chunkRow);
				final int globalRow = filter.next();
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int explicitRow = getExplicitRow(chunkRow);
				final int globalRow = filter.next();
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches for a set of values.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param epoch
	 *            Epoch used for visibility
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRowsMatchingValues(
			TLongSet valueSet,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		final long negEpoch = ~epoch;
		if (limit != 0) {
			// Implementation with size check, see next case for unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches for a set of values with a constant
	 * visible row iterator.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRowsMatchingValues(
			TLongSet valueSet,
			int chunkBase,
			int chunkLimit,
			IBitmap result) {
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			final int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches for a set of values with an input row
	 * row iterator.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param filter
	 *            Iterator providing rows to test
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRowsMatchingValues(
			TLongSet valueSet,
			int chunkBase,
			IIntIterator filter,
			int limit,
			IBitmap result) {
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches for a set of values with an input row row
	 * iterator and a list of deleted rows.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param filter
	 *            Iterator providing rows to test
	 * @param deletions
	 *            Bitmap of deleted rows
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRowsInTransactionMatchingValues(
			TLongSet valueSet,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			int limit,
			IBitmap result) {
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches for a set of values, taking into account
	 * transactions visibility.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRowsInTransactionMatchingValues(
			TLongSet valueSet,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		if (limit != 0) {
			// Implementation with size check, see next case for an unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// These transaction searches keep rows with a version of 0 or more, as the
				// implicit-only transaction searches do.
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		}
	}

	/**
	 * Finds and add explicit values to the list of matches for a set of values, taking into account
	 * transactions visibility and a list of deleted rows.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param deletions
	 *            Bitmap of deleted rows
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findExplicitRowsInTransactionMatchingValues(
			TLongSet valueSet,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IBitmap deletions,
			int limit,
			IBitmap result) {
		if (limit != 0) {
			// Implementation with size check, see next case for an unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	/**
	 * Finds and add all the relevant values to the list of matches for a set of values, both
	 * implicit and explicit.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param epoch
	 *            Epoch used for visibility
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findAllRowsMatchingValues(
			TLongSet valueSet,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		final long negEpoch = ~epoch;
		if (limit != 0) {
			// Implementation with size check, see next case for an unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(chunkBase + chunkRow);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		}
	}

	/**
	 * Finds and add all the relevant values to the list of matches for a set of values, both
	 * implicit and explicit with an input row iterator.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param filter
	 *            Iterator providing rows to test
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findAllRowsMatchingValues(
			TLongSet valueSet,
			int chunkBase,
			IIntIterator filter,
			int limit,
			IBitmap result) {
		final int capacity = capacity();
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				} else if (matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow == -1) {
					result.set(globalRow);
				} else if (matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds and add all the relevant values to the list of matches for a set of values, both
	 * implicit and explicit with an input row iterator and a list of deleted rows.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param filter
	 *            Iterator providing rows to test
	 * @param deletions
	 *            Bitmap of deleted rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findAllRowsInTransactionMatchingValues(
			TLongSet valueSet,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			int limit,
			IBitmap result) {
		final int capacity = capacity();
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				if (!deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					break;
				}
				final int globalRow = filter.next();
				if (!deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(globalRow);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	/**
	 * Finds and add all the relevant values to the list of matches for a set of values, both
	 * implicit and explicit, taking into account transactions visibility.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findAllRowsInTransactionMatchingValues(
			TLongSet valueSet,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		if (limit != 0) {
			// Implementation with size check, see next case for an unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// Versions of 0 or more are accepted here, matching the explicit-only transaction
				// search that uses a value set.
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(chunkBase + chunkRow);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		}
	}

	/**
	 * Finds and add all the relevant values to the list of matches for a set of values, both
	 * implicit and explicit, taking into account transactions visibility and a list of deleted rows.
	 *
	 * @param valueSet
	 *            Set of values used to filter results
	 * @param version
	 *            Version holder for the chunk's rows
	 * @param chunkBase
	 *            Base for local row indexation in the chunk
	 * @param chunkLimit
	 *            Physical size of the chunk
	 * @param deletions
	 *            Bitmap of deleted rows
	 * @param limit
	 *            Optional limit of the size of the number of entries in the bitmap of matches
	 * @param result
	 *            Bitmap were the matches should be added
	 */
	private void findAllRowsInTransactionMatchingValues(
			TLongSet valueSet,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IBitmap deletions,
			int limit,
			IBitmap result) {
		if (limit != 0) {
			// Implementation with size check, see next case for an unchecked implementation
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			// Faster implementation in the case where result size does not need to be checked
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(globalRow);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	/**
	 * Adapt the limit parameter of a method call to be used for operations on a specific chunk. It
	 * translates the original limit to a limit usable for only one chunk and some base result size
	 * that cannot be changed.
	 * <p>
	 * The goal of this translation is to provide as much filtering as possible for each chunk's
	 * results. However we do not want to have to check the filled size during the query operation on
	 * only the full chunks as this test needs to be done for every chunk.
	 * <p>
	 * Also note that this method should only be used on chunks of the same size. For chunks that are
	 * not full {@code limit} is considered just as a max limit to apply on the part of the results
	 * for that chunk.
	 *
	 * @param limit
	 *            Limit for the original call
	 * @param currentResultSize
	 *            Initial filled size in the result table
	 * @param chunkLimit
	 *            Number of rows to update
	 * @return Limit for the call on chunk with size {@code chunkLimit}
	 */
	private int adaptLimitToChunk(int limit, int currentResultSize, int chunkLimit) {
		// A limit of 0 means no limit, so it is returned unchanged and callers take their
		// unchecked loops.
		if (limit == 0) {
			return limit;
		} else if (chunkLimit < this.chunkSize) {
			return limit;
		}
		// Example: with limit 1000, 200 results already set and a full chunk of 512 rows, 800
		// entries still fit, so 0 is returned and the size check is skipped.
		final int entriesToFill = limit - currentResultSize;
		if (entriesToFill >= chunkLimit) {
			// We will necessarily collect all the results, no need to check if it was filled
			return 0;
		} else {
			// We cannot guarantee that the results will be filtered enough for the whole chunk
			return limit;
		}
	}

	/**
	 * Version of {@link #adaptLimitToChunk(int, int, int)} computing and comparing the currentResultSize
	 * with the same value as the chunkLimit.
	 *
	 * @param limit
	 *            Limit for the original call
	 * @param currentResultSize
	 *            Initial filled size in the result table
	 * @return Limit for the call on chunk with size {@link #capacity()}
	 */
	private int adaptLimitToChunk(int limit, int currentResultSize) {
		if (limit == 0) {
			return limit;
		}
		// Same rule as the three-argument version, but the room is compared with the full
		// chunkSize because the row count covered by the filter is not known here.
		final int entriesToFill = limit - currentResultSize;
		if (entriesToFill >= this.chunkSize) {
			// We will necessarily collect all the results, no need to check if it was filled
			return 0;
		} else {
			// We cannot guarantee that the results will be filtered enough for the whole chunk
			return limit;
		}
	}

	/**
	 * Checks if the explicit value at the explicit row is contained in the given value set.
	 *
	 * @param explicitRow
	 *            Explicit row
	 * @param valueSet
	 *            Value set to test
	 * @return {@code true} if the explicit value is contained in the value set
	 */
	private boolean matchExplicitValue(int explicitRow, TLongSet valueSet) {
		// Reads the explicit value as a primitive long, so no boxing happens during the set
		// lookup.
		return valueSet.contains(getExplicitValue(explicitRow));
	}

	@Override
	public IChunk<Long> compress(
			IRowMapping mapping,
			int[] arrayMapping,
			int maxChunkSize,
			IChunkFactory<Long> chunkFactory) {
		// With the identity mapping, the rows already sit where they belong, so this chunk is
		// returned as it is.
		if (mapping == IdentityRowMapping.INSTANCE) {
			// Nothing to do
			return this;
		} else {
			// mapping => Regular compression
			return sparseChunkCompression(mapping, arrayMapping, maxChunkSize, chunkFactory);
		}
	}

	@Override
	public IFrequentValueChunk<Long> createFrequentValueChunk(
			int chunkSize,
			Long frequentValue,
			IChunk<Long> underlyingChunk,
			IRowMapping mapping,
			boolean hasNullValues) {
		// This chunk is itself the result of frequent-value compression and cannot be wrapped a
		// second time.
		throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
	}

	@Override
	public IChunk<Long> compressAsNotNullable(
			IRowMapping mapping,
			int[] arrayMapping,
			int maxChunkSize,
			IChunkFactory<Long> chunkFactory) {
		// Nullability does not change how this chunk is compressed, so the same path as compress
		// is used.
		return compress(mapping, arrayMapping, maxChunkSize, chunkFactory);
	}

	@Override
	public double readDouble(int position) {
		// This goes through readLong, so it also throws NullPointerException on a null row; the
		// long value is then widened to double or float.
		return readLong(position);
	}

	@Override
	public float readFloat(int position) {
		return readLong(position);
	}
}

package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Set;

/**
 * Read-only integer chunk that stores one implicit value for most rows. Only the rows listed in
 * the mapping have an explicit value, kept in a separate chunk. No row reads as null. Every write
 * method throws.
 */
public class FrequentIntegerChunk extends AChunk<Integer>
    implements IFrequentValueChunk<Integer>, IChunkInteger {

	/** The capacity of the chunk. */
	protected final int chunkSize;
	/** The underlying chunk containing the explicit values. */
	protected final IChunk<Integer> explicitValues;
	/**
	 * The row mapping from the chunk array space to the explicit value row space.
	 */
	protected final IRowMapping mapping;
	/**
	 * The value used for all rows not listed in {@link #mapping}.
	 */
	protected final int implicitValue;

	/**
	 * Creates a new chunk.
	 *
	 * @param chunkSize         the capacity of the chunk
	 * @param explicitValuesChunk   the underlying chunk containing the explicit values
	 * @param implicitValue the value used for all rows not listed in the {@code mapping}
	 * @param mapping the row mapping from the chunk array space to the explicit value row space.
	 */
	public FrequentIntegerChunk(
	    final int chunkSize,
	    final IChunk<Integer> explicitValuesChunk,
	    final int implicitValue,
	    final IRowMapping mapping) {
		// The fields are stored as given. chunkSize bounds every iterator-driven scan, and the
		// mapping decides which rows are explicit.
		this.chunkSize = chunkSize;
		this.explicitValues = explicitValuesChunk;
		this.mapping = mapping;
		this.implicitValue = implicitValue;
	}

	/**
	 * This chunk never reports itself dead.
	 */
	@Override
	public boolean isDead() {
		// Immutable chunks are always alive.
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

	static Runnable destroyer(FrequentIntegerChunk chunk) {
		// Both cleaners are requested before merging. The chunk owns its explicit values and its
		// mapping, and both are released together.
		final Runnable explicitValuesCleaner = chunk.explicitValues.destroy();
		final Runnable mappingCleaner = chunk.mapping.destroy();

		return ActiveCollector.merge(explicitValuesCleaner, mappingCleaner);
	}

	@Override
	public Runnable replaceBy(IChunk<?> replacement) {
		// Replacing a chunk by itself must release nothing.
		if (this == replacement) {
			return ActiveCollector.EMPTY_CLEANER;
		} else if (replacement instanceof FrequentIntegerChunk) {
			// The explicit values are handed over through replaceBy, so their storage can be
			// reused by the replacement. This chunk's own mapping is always destroyed.
			final Runnable explicitValuesReplace = this.explicitValues.replaceBy(((FrequentIntegerChunk) replacement).explicitValues);
			final Runnable mappingDestroy = this.mapping.destroy();

			return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
		} else {
			// A replacement of another type shares nothing, so everything is released.
			return destroy();
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The length attribute is reported as 0. The retained sizes come from the two child
		// statistics.
		return new ChunkStatistic.Builder()
		    .withName("Chunk")
		    .withMemoryFootPrint(0L, getShallowOnHeap())
		    .withChild(this.explicitValues.getMemoryStatistic())
		    .withChild(this.mapping.getMemoryStatistic())
		    .withAttribute("chunkId", getChunkId())
		    .withAttribute("length", 0)
		    .withCreatorClasses(getClass(), this.explicitValues.getClass())
		    .build();
	}

	/**
	 * Constant shallow estimate: 16 + 8 = 24 bytes.
	 */
	private long getShallowOnHeap() {
		long value = 0L;

		// Object header
		value += 16L;
		value += 8L;

		return value;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// FIXME this does not include the off-heap memory of mapping.
		return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// FIXME this does not include the on-heap memory of mapping.
		return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
	}

	/**
	 * @param value a value
	 * @return {@code true} if the value is the implicit value, {@code false} otherwise
	 */
	private boolean isImplicitValue(Object value) {
		// A null never matches, because the chunk holds no nulls. A non-null value is unboxed with
		// an int cast, so anything other than an Integer throws ClassCastException.
		return value != null && this.implicitValue == (int) value;
	}

	/**
	 * @param explicitRow the row index to read in the explicit values chunk array space
	 * @return the explicit value stored at the given row
	 */
	private int getExplicitValue(int explicitRow) {
		return this.explicitValues.readInt(explicitRow);
	}

	/**
	 * Compares one explicit row without boxing the value.
	 */
	private boolean equalsToExplicitValue(int explicitRow, int value) {
		return this.explicitValues.readInt(explicitRow) == value;
	}

	/**
	 * @param position the row to read in the non-compressed data array space
	 * @return the row index to read in the explicit values chunk array space, -1 if the implicit value should be read instead
	 */
	private int getExplicitRow(int position) {
		// The value -1 is the sentinel for a row absent from the mapping. Such a row reads the
		// implicit value. Explicit rows are therefore never -1.
		return this.mapping.getOrDefault(position, -1);
	}

	@Override
	public boolean isNull(int position) {
		// Every row has a value, either explicit or implicit.
		return false;
	}

	@Override
	public int readInt(int position) {
		// Each read costs one mapping lookup. Only rows found in the mapping touch the explicit
		// chunk.
		final int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			return this.implicitValue;
		} else {
			return getExplicitValue(explicitRow);
		}
	}

	@Override
	public boolean equals(int position, int value) {
		return readInt(position) == value;
	}

	///////////////////////////////////////////////////////////////////////////
	// Throwing methods

	private void throwUnsupportedWriteOperation() {
		// The chunk is immutable, so every mutation, including reset, fails with this exception.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " should only exist after compression of a full chunk. It does not support writing.");
	}

	@Override
	public void reset() {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void write(int position, Object value) {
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
	public void addLong(int position, long addedValue) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addInt(int position, int addedValue) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addDouble(int position, double addedValue) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addFloat(int position, float addedValue) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		throwUnsupportedWriteOperation();
	}

	///////////////////////////////////////////////////////////////////////////
	// Filtering methods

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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// The explicit path below casts the match to int, so the match must be a non-null Integer
		// there.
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// No limit is expected here.
		assert limit == 0;

		// The explicit path below casts the match to int, so the match must be a non-null Integer
		// there.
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// The explicit path below casts the match to int, so the match must be a non-null Integer
		// there.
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// The explicit path below casts the match to int, so the match must be a non-null Integer
		// there.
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// The explicit path below casts the match to int, so the match must be a non-null Integer
		// there.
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// The explicit path below casts the match to int, so the match must be a non-null Integer
		// there.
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Splits the requested values into the implicit value, tracked as a flag, and the explicit
		// candidates. Nulls are dropped, since no row is null. Duplicates collapse in the set.
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		for (Object o: values) {
			if (isImplicitValue(o)) {
				containsImplicitValue = true;
			} else if (o != null) {
				matches.add((int) o);
			}
		}

		// Only the implicit value was requested, or nothing usable at all. With an empty or
		// all-null set, no row is added.
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limit, result);
			} else {
				// With the implicit value included, one combined pass checks both kinds of rows.
				// The limit is dropped when the whole chunk cannot reach it.
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
				findAllRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
			}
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// No limit is expected here.
		assert limit == 0;

		// Splits the requested values into the implicit flag and explicit candidates. Nulls are
		// dropped.
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		for (Object o: values) {
			if (isImplicitValue(o)) {
				containsImplicitValue = true;
			} else if (o != null) {
				matches.add((int) o);
			}
		}

		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, chunkLimit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
			} else {
				// The implicit rows and the explicit rows are disjoint, so two separate passes set
				// each row at most once. Their order does not matter, because no limit applies
				// here.
				findImplicitRows(chunkBase, chunkLimit, result);
				findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
			}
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Splits the requested values into the implicit flag and explicit candidates. Nulls are
		// dropped.
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		for (Object o: values) {
			if (isImplicitValue(o)) {
				containsImplicitValue = true;
			} else if (o != null) {
				matches.add((int) o);
			}
		}

		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, filter, limit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsMatchingValues(matches, chunkBase, filter, limit, result);
			} else {
				// Uses the capacity form, because an iterator-driven search has no chunkLimit.
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
				findAllRowsMatchingValues(matches, chunkBase, filter, limitForChunk, result);
			}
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Splits the requested values into the implicit flag and explicit candidates. Nulls are
		// dropped.
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		for (Object o: values) {
			if (isImplicitValue(o)) {
				containsImplicitValue = true;
			} else if (o != null) {
				matches.add((int) o);
			}
		}

		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limit, result);
			} else {
				// The limit is dropped when the whole chunk cannot reach it.
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
				findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limitForChunk, result);
			}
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Splits the requested values into the implicit flag and explicit candidates. Nulls are
		// dropped.
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		for (Object o: values) {
			if (isImplicitValue(o)) {
				containsImplicitValue = true;
			} else if (o != null) {
				matches.add((int) o);
			}
		}

		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limit, result);
			} else {
				// The limit is dropped when the whole chunk cannot reach it.
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
				findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limitForChunk, result);
			}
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
		// Only the identity mapping is expected for this chunk.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Splits the requested values into the implicit flag and explicit candidates. Nulls are
		// dropped.
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		for (Object o: values) {
			if (isImplicitValue(o)) {
				containsImplicitValue = true;
			} else if (o != null) {
				matches.add((int) o);
			}
		}

		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(filter, deletions, chunkBase, limit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limit, result);
			} else {
				// Uses the capacity form, because an iterator-driven search has no chunkLimit.
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
				findAllRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limitForChunk, result);
			}
		}
	}

	/**
	 * Filters all the rows containing the implicit value.
	 *
	 * @param version the version of each row in the chunk
	 * @param chunkBase the index of the first row of the chunk
	 * @param chunkLimit the number of rows in the chunk
	 * @param limit Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information.
	 * @param result where the found rows are written
	 */
	private void findImplicitRowsInTransaction(
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				// In this transaction variant a row counts when its version is zero or positive,
				// with no epoch check.
				if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					// Pre-increment counts this row before comparing. Reaching the limit exactly
					// stops the scan.
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Filters all the rows containing the implicit value.
	 *
	 * @param version the version of each row in the chunk
	 * @param deletions the existence vector from the transaction
	 * @param chunkBase the index of the first row of the chunk
	 * @param chunkLimit the number of rows in the chunk
	 * @param limit Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information.
	 * @param result where the found rows are written
	 */
	private void findImplicitRowsInTransaction(
			IChunkLong version,
			IBitmap deletions,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				// A row must have a version of zero or more, must not appear in deletions, and
				// must lie outside the mapping.
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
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
		}
	}

	/**
	 * Filter rows containing the implicit value, discarding entries from the {@code deletions} bitmap.
	 *
	 * @param filter the iterator of row positions to consider
	 * @param deletions the existence vector from the transaction
	 * @param chunkBase the index of the first row of the chunk
	 * @param limit Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information.
	 * @param result where the found rows are written
	 */
	private void findImplicitRowsInTransaction(
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			int limit,
			IBitmap result) {
		if (limit != 0) {
			int resultSize = result.cardinality();
			int capacity = capacity();
			while (filter.hasNext()) {
				// Peek first, so a position that belongs to a later chunk stays in the shared
				// iterator for the next chunk. The filter is expected to be ascending: the first
				// position past capacity ends the scan.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					// Consumed only once the position is known to lie inside this chunk.
					int globalRow = filter.next();
					if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				} else {
					return;
				}
			}
		} else {
			int capacity = capacity();
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
						result.set(globalRow);
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Filter rows containing a given explicit value.
	 *
	 * @param match   the value to match
	 * @param version the version of each row in the chunk
	 * @param chunkBase   the index of the first row of the chunk
	 * @param chunkLimit       the number of rows in the chunk
	 * @param limit         maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result        where the found rows are written
	 */
	private void findExplicitRowsInTransaction(
			Object match,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		final int value = (int) match;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				// A version of zero or more marks the row as readable in this transaction.
				if (version.readLong(chunkRow) >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				}
			}
		} else {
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
		}
	}

	/**
	 * Filter rows containing a given explicit value, discarding entries from the {@code deletions} bitmap.
	 *
	 * @param match        the value to match
	 * @param version      the version of each row in the chunk
	 * @param chunkBase        the index of the first row of the chunk
	 * @param chunkLimit            the number of rows in the chunk
	 * @param deletions         the existence vector from the transaction
	 * @param limit maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result            where the found rows are written
	 */
	private void findExplicitRowsInTransaction(Object match,
	                                           IChunkLong version,
	                                           int chunkBase,
	                                           int chunkLimit,
	                                           IBitmap deletions,
	                                           int limit,
	                                           IBitmap result) {
		final int value = (int) match;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				// The version and deletions checks come before the mapping lookup, which avoids
				// the lookup for rows that are skipped.
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				}
			}
		} else {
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
		}
	}

	/**
	 * Filters all the rows containing the implicit value.
	 *
	 * @param epoch     the epoch of the transaction in which the filtering occurs
	 * @param version   the version of each row in the chunk
	 * @param chunkBase     the index of the first row of the chunk
	 * @param chunkLimit         the number of rows in the chunk
	 * @param limit       Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findImplicitRows(
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		// Visibility rule for this epoch: a row matches if its version is positive, or if it is
		// below ~epoch. ~epoch equals -epoch - 1, so for epoch 5 negEpoch is -6. A version of -7
		// then passes, while -6 and 0 do not.
		final long negEpoch = ~epoch;

		// The result may already hold rows from earlier chunks. The limit counts the whole bitmap,
		// not only this chunk.
		final int resultSize = result.cardinality();
		// The limit check is skipped when even a full match of every row cannot reach it. For
		// example, limit 100, 40 rows already set and chunkLimit 50 give 60 >= 50, so no counting
		// is needed.
		if (limit == 0 || limit - resultSize >= chunkLimit) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					if (getExplicitRow(chunkRow) == -1) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int newResultSize = resultSize;
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					if (getExplicitRow(chunkRow) == -1) {
						result.set(chunkBase + chunkRow);
						// Pre-increment counts this row before comparing. Reaching the limit
						// exactly stops the scan.
						if (++newResultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Filters all the rows containing the implicit value.
	 *
	 * @param chunkBase     the index of the first row of the chunk
	 * @param chunkLimit         the number of rows in the chunk
	 * @param result    where the found rows are written
	 */
	private void findImplicitRows(
			int chunkBase,
			int chunkLimit,
			IBitmap result) {
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			if (getExplicitRow(chunkRow) == -1) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Filters rows from the iterator for the implicit value.
	 *
	 * @param chunkBase the index of the first row of the chunk
	 * @param filter the iterator of row positions to consider
	 * @param limit       Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findImplicitRows(
			int chunkBase,
			IIntIterator filter,
			int limit,
			IBitmap result) {
		int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				// Peek, not next: a position past this chunk must stay unconsumed for the
				// following chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					if (getExplicitRow(chunkRow) == -1) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				} else {
					return;
				}
			}
		} else {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					if (getExplicitRow(chunkRow) == -1) {
						result.set(globalRow);
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Filters rows from the iterator for the implicit value, discarding entries from the {@code deletions} bitmap.
	 *
	 * @param chunkBase    the index of the first row of the chunk
	 * @param filter       the iterator of row positions to consider
	 * @param deletions    the existence vector from the transaction
	 * @param limit maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result       where the found rows are written
	 */
	private void findImplicitRows(
			int chunkBase,
			IIntIterator filter,
			IBitmap deletions,
			int limit,
			IBitmap result) {
		int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				// Peek, not next: a position past this chunk must stay unconsumed for the
				// following chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
						// chunkBase + chunkRow equals the globalRow just consumed.
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				} else {
					return;
				}
			}
		} else {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
						result.set(chunkBase + chunkRow);
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Filters rows containing a given explicit value.
	 *
	 * @param match   the value to match. Never the implicit value
	 * @param epoch     the epoch of the transaction in which the filtering occurs
	 * @param version   the version of each row in the chunk
	 * @param chunkBase     the index of the first row of the chunk
	 * @param chunkLimit         the number of rows in the chunk
	 * @param limit       Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findExplicitRows(
			Object match,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		final int value = (int) match;
		// The same epoch visibility rule as the implicit scan: rowVersion > 0, or rowVersion <
		// ~epoch.
		final long negEpoch = ~epoch;

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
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
		}
	}

	/**
	 * Filters rows containing a given explicit value.
	 *
	 * @param match   the value to match. Never the implicit value
	 * @param chunkBase     the index of the first row of the chunk
	 * @param chunkLimit         the number of rows in the chunk
	 * @param result    where the found rows are written
	 */
	private void findExplicitRows(
			Object match,
			int chunkBase,
			int chunkLimit,
			IBitmap result) {
		final int value = (int) match;
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			final int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Filters rows from the iterator, matching the explicit values.
	 *
	 * @param match        the value to match. Never the implicit value
	 * @param chunkBase    the index of the first row of the chunk
	 * @param filter       the iterator of row positions to consider
	 * @param limit       Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findExplicitRows(
			Object match,
			int chunkBase,
			IIntIterator filter,
			int limit,
			IBitmap result) {
		final int value = (int) match;
		int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				// Peek, not next: a position past this chunk must stay unconsumed for the
				// following chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				} else {
					return;
				}
			}
		} else {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Filters rows from the iterator, matching the explicit values, discarding entries from the {@code deletions} bitmap.
	 *
	 *
	 * @param match        the value to match. Never the implicit value
	 * @param chunkBase    the index of the first row of the chunk
	 * @param filter       the iterator of row positions to consider
	 * @param deletions    the existence vector from the transaction
	 * @param limit maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result       where the found rows are written
	 */
	private void findExplicitRows(
			Object match,
			int chunkBase,
			IIntIterator filter,
			IBitmap deletions,
			int limit,
			IBitmap result) {
		final int value = (int) match;
		int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();

			while (filter.hasNext()) {
				// Peek, not next: a position past this chunk must stay unconsumed for the
				// following chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int explicitRow = getExplicitRow(chunkRow);
					// The iterator is advanced before the match test, so a non-matching row is
					// still consumed.
					int globalRow = filter.next();
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				} else {
					return;
				}
			}
		} else {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int explicitRow = getExplicitRow(chunkRow);
					int globalRow = filter.next();
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
						result.set(globalRow);
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Filters all the rows matching the explicit values.
	 *
	 * @param valueSet  the value set to match. Never contains the implicit value
	 * @param epoch     the epoch of the transaction in which the filtering occurs
	 * @param version   the version of each row in the chunk
	 * @param chunkBase     the index of the first row of the chunk
	 * @param chunkLimit         the number of rows in the chunk
	 * @param limit       Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately.  See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findExplicitRowsMatchingValues(
			TIntSet valueSet,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		// The same epoch visibility rule: positive versions, or versions strictly below ~epoch,
		// are read.
		final long negEpoch = ~epoch;

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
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
		}
	}

	/**
	 * Filters all the rows matching the explicit values.
	 *
	 * @param valueSet  the value set to match. Never contains the implicit value
	 * @param chunkBase     the index of the first row of the chunk
	 * @param chunkLimit         the number of rows in the chunk
	 * @param result    where the found rows are written
	 */
	private void findExplicitRowsMatchingValues(
			TIntSet valueSet,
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
	 * Filters rows from the iterator, when the value matches the value set.
	 *
	 * @param valueSet  the value set to match. Never contains the implicit value
	 * @param chunkBase     the index of the first row of the chunk
	 * @param filter    the iterator of row positions to consider
	 * @param limit    Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findExplicitRowsMatchingValues(
			TIntSet valueSet,
			int chunkBase,
			IIntIterator filter,
			int limit,
			IBitmap result) {
		int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				// Peek, not next: a position past this chunk must stay unconsumed for the
				// following chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				} else {
					return;
				}
			}
		} else {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Filters rows from the iterator, when the value matches the value set, discarding entries from the {@code deletions}
	 * bitmap.
	 *
	 * @param valueSet  the value set to match. Never contains the implicit value
	 * @param filter    the iterator of row positions to consider
	 * @param deletions the existence vector from the transaction
	 * @param chunkBase     the index of the first row of the chunk
	 * @param limit    Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findExplicitRowsInTransactionMatchingValues(
			TIntSet valueSet,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			int limit,
			IBitmap result) {
		int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				// Peek, not next: a position past this chunk must stay unconsumed for the
				// following chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				} else {
					return;
				}
			}
		} else {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Filters the rows containing an explicit value matching the value set
	 *
	 * @param valueSet  the value set to match. Never contains the implicit value
	 * @param version   the version of each row in the chunk
	 * @param chunkBase     the index of the first row of the chunk
	 * @param chunkLimit         the number of rows in the chunk
	 * @param limit Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findExplicitRowsInTransactionMatchingValues(
			TIntSet valueSet,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// A version of zero or more marks the row as readable in this transaction.
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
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
		}
	}

	/**
	 * Filters the rows containing an explicit value matching the value set, discarding entries from the {@code deletions} bitmap.
	 *
	 * @param valueSet  the value set to match. Never contains the implicit value
	 * @param version   the version of each row in the chunk
	 * @param chunkBase     the index of the first row of the chunk
	 * @param chunkLimit         the number of rows in the chunk
	 * @param deletions the existence vector from the transaction
	 * @param limit Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. see {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findExplicitRowsInTransactionMatchingValues(
			TIntSet valueSet,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IBitmap deletions,
			int limit,
			IBitmap result) {

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				// Versions of zero or more that are absent from deletions are read.
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				}
			}
		} else {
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
		}
	}

	/**
	 * Filters all the rows when the value matches the value set or is the implicit value.
	 *
	 * @param valueSet  the explicit values to match. The implicit value always matches
	 * @param epoch     the epoch of the transaction in which the filtering occurs
	 * @param version   the version of each row in the chunk
	 * @param chunkBase     the index of the first row of the chunk
	 * @param chunkLimit         the number of rows in the chunk
	 * @param limit       Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findAllRowsMatchingValues(
			TIntSet valueSet,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {

		// The same epoch visibility rule: positive versions, or versions strictly below ~epoch,
		// are read.
		final long negEpoch = ~epoch;

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					// A row outside the mapping holds the implicit value, which the caller has
					// already found in the set.
					if (explicitRow == -1) {
						// The implicit value matches the value set
						result.set(chunkBase + chunkRow);
					} else {
						if (matchExplicitValue(explicitRow, valueSet)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// The implicit value matches the value set
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					} else {
						if (matchExplicitValue(explicitRow, valueSet)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Filters rows from the iterator when the value matches the value set or is the implicit value.
	 *
	 * @param valueSet  the explicit values to match. The implicit value always matches
	 * @param chunkBase     the index of the first row of the chunk
	 * @param filter    the iterator of row positions to consider
	 * @param limit    Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result    where the found rows are written
	 */
	private void findAllRowsMatchingValues(
			TIntSet valueSet,
			int chunkBase,
			IIntIterator filter,
			int limit,
			IBitmap result) {
		int capacity = capacity();
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				// Peek, not next: a position past this chunk must stay unconsumed for the
				// following chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					int explicitRow = getExplicitRow(chunkRow);
					// A row outside the mapping holds the implicit value, which the caller has
					// already found in the set.
					if (explicitRow == -1) {
						// The implicit row matches the value set
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					} else {
						if (matchExplicitValue(explicitRow, valueSet)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				} else {
					return;
				}
			}
		} else {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// The implicit row matches the value set
						result.set(globalRow);
					} else {
						if (matchExplicitValue(explicitRow, valueSet)) {
							result.set(globalRow);
						}
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Filters rows from the iterator when the value matches the value set or is the implicit value, discarding entries from the {@code deletions} bitmap.
	 *
	 * @param valueSet the explicit values to match. The implicit value always matches
	 * @param filter the iterator of row positions to consider
	 * @param deletions the existence vector from the transaction
	 * @param chunkBase the index of the first row of the chunk
	 * @param limit    Maximum cardinality for the result {@link IBitmap}. When it is non-zero and reached, the search returns immediately. See {@link com.selsaren.chunk.IChunk#findRowsEqualTo(Object, long, IChunkLong, int, int, IRowMapping, int, IBitmap)} for more information
	 * @param result the bitmap to update with the filtering result
	 */
	private void findAllRowsInTransactionMatchingValues(
			TIntSet valueSet,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			int limit,
			IBitmap result) {
		int capacity = capacity();
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				// Peek, not next: a position past this chunk must stay unconsumed for the
				// following chunk.
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					// Deleted rows are still consumed from the iterator but never set.
					if (!deletions.get(globalRow)) {
						int explicitRow = getExplicitRow(chunkRow);
						if (explicitRow == -1) {
							// The implicit row matches the value set
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						} else {
							if (matchExplicitValue(explicitRow, valueSet)) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									return;
								}
							}
						}
					}
				} else {
					return;
				}
			}
		} else {
			while (filter.hasNext()) {
				int chunkRow = filter.peek() - chunkBase;
				if (chunkRow < capacity) {
					int globalRow = filter.next();
					if (!deletions.get(globalRow)) {
						int explicitRow = getExplicitRow(chunkRow);
						if (explicitRow == -1) {
							// The implicit row matches the value set
							result.set(globalRow);
						} else {
							if (matchExplicitValue(explicitRow, valueSet)) {
								result.set(globalRow);
							}
						}
					}
				} else {
					return;
				}
			}
		}
	}

	private void findAllRowsInTransactionMatchingValues(TIntSet valueSet,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			int limit,
			IBitmap result) {
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// Versions of zero or more are read. A row outside the mapping always
				// matches.
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// The implicit value matches the value set
						result.set(chunkBase + chunkRow);
					} else {
						if (matchExplicitValue(explicitRow, valueSet)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// The implicit value matches the value set
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					} else {
						if (matchExplicitValue(explicitRow, valueSet)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	private void findAllRowsInTransactionMatchingValues(TIntSet valueSet,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IBitmap deletions,
			int limit,
			IBitmap result) {
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				// Versions of zero or more that are absent from deletions are read.
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// The implicit value matches the value set
						result.set(globalRow);
					} else {
						if (matchExplicitValue(explicitRow, valueSet)) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();

			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// The implicit value matches the value set
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					} else {
						if (matchExplicitValue(explicitRow, valueSet)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0, meaning no limit, when every remaining row of a full chunk can be added without
	 * reaching the limit. For example, limit 100, current size 40 and chunkLimit 50 give 60 >= 50,
	 * so 0 is returned. Limit 100, current size 80 and chunkLimit 50 give 20 < 50, so 100 is kept.
	 */
	private int adaptLimitToChunk(int limit, int currentResultSize, int chunkLimit) {
		if (limit == 0) {
			// A zero limit already means unlimited.
			return limit;
		} else if (chunkLimit < chunkSize) {
			// A partially filled chunk keeps the given limit.
			return limit;
		}
		// This is only reached when chunkLimit equals or exceeds chunkSize.
		final int entriesToFill = limit - currentResultSize;
		// If the whole chunk cannot reach the limit, the limit is not needed.
		return (entriesToFill >= chunkLimit) ? 0 : limit;
	}

	/**
	 * Variant for iterator-driven searches, where no row count is given. The full chunk capacity
	 * is the bound. For example, limit 10, size 2 and chunkSize 8 give 8 >= 8, so 0 is returned.
	 */
	private int adaptLimitToChunk(int limit, int currentResultSize) {
		if (limit == 0) {
			return limit;
		}
		final int entriesToFill = limit - currentResultSize;
		// If the whole chunk cannot reach the limit, the limit is not needed.
		return (entriesToFill >= chunkSize) ? 0 : limit;
	}

	/**
	 * The explicit row must not be -1; every caller checks this first.
	 */
	private boolean matchExplicitValue(int explicitRow, TIntSet valueSet) {
		return valueSet.contains(getExplicitValue(explicitRow));
	}

	@Override
	public IChunk<Integer> compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Integer> defaultChunkCreator) {
		// With the identity mapping, this read-only chunk is already in its final form and is
		// returned as is.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		} else {
			// Any other mapping goes through the generic sparse compression with the given
			// factory.
			return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
		}
	}

	@Override
	public IFrequentValueChunk<Integer> createFrequentValueChunk(int chunkSize, Integer frequentValue, IChunk<Integer> underlyingChunk, IRowMapping mapping, boolean hasNullValues) {
		// A frequent-value chunk is never nested inside another one.
		throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
	}

	@Override
	public Integer read(int position) {
		// Boxes the int value. This never returns null, because the chunk holds no nulls.
		return readInt(position);
	}

	@Override
	public long readLong(int position) {
		// A widening conversion from int, so no value is lost.
		return readInt(position);
	}

	@Override
	public float readFloat(int position) {
		// The int to float conversion can round values above 2^24 in magnitude.
		return readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return readInt(position);
	}

}

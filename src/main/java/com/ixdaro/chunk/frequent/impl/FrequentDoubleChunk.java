/*
 * Stores a read-only column of doubles in which one frequent value is kept implicitly and only the
 * differing rows are held in a separate chunk, reached through a row mapping from chunk position
 * to explicit row. Reads ask the mapping about a position: no entry (reported as -1) means the
 * frequent value, otherwise the explicit chunk is read at the mapped row. Every write or reset
 * throws, so the three data fields never change after construction. The search overloads split a
 * query into an implicit part, answered by scanning for unmapped positions, and an explicit part,
 * answered by comparing stored values. Matches are set as global row ids (chunk base plus chunk
 * position) in a result bitmap, optionally restricted by row versions, a deletion bitmap or a row
 * iterator, and the search stops once the bitmap reaches a limit. Freeing or replacing the chunk
 * returns the cleanup work as a Runnable instead of running it.
 */
package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.TDoubleSet;
import gnu.trove.set.hash.TDoubleHashSet;

import java.util.Set;

/**
 * Search values arrive as raw Objects and every non-null one is cast to double, so anything other
 * than a Double fails with ClassCastException.
 */
public class FrequentDoubleChunk extends AChunk<Double> implements IFrequentValueChunk<Double>,
		IChunkDouble {

	/**
	 * Logical number of positions covered. capacity() returns it, and adaptLimitToChunk compares
	 * chunkLimit with it to detect a partly filled chunk.
	 */
	protected final int chunkSize;
	/**
	 * Holds only the non-frequent values, indexed by explicit row rather than by chunk position,
	 * so its size is independent of chunkSize.
	 */
	protected final IChunk<Double> explicitValues;
	/**
	 * Keyed by chunk position. A position with no entry holds the implicit value, because
	 * getExplicitRow turns a miss into -1.
	 */
	protected final IRowMapping mapping;
	/**
	 * isImplicitValue compares against this with ==, so a NaN implicit value never matches a
	 * searched value, while 0.0 and -0.0 count as equal.
	 */
	protected final double implicitValue;

	/**
	 * Creates a frequency chunk
	 *
	 * @param chunkSize           size of the chunk
	 * @param explicitValuesChunk values different from the implicit one
	 * @param implicitValue       the implicit value
	 * @param mapping             mapping from universe row id of the chunk to
	 *                            corresponding explicit value row position
	 */
	public FrequentDoubleChunk(final int chunkSize,
			final IChunk<Double> explicitValuesChunk,
			final double implicitValue,
			final IRowMapping mapping) {
		// Arguments are stored as given with no checks. Every lookup trusts the explicit row the
		// mapping returns, so the mapping and the explicit chunk must agree.
		this.chunkSize = chunkSize;
		this.explicitValues = explicitValuesChunk;
		this.mapping = mapping;
		this.implicitValue = implicitValue;
	}

	@Override
	public boolean isDead() {
		// The chunk never reports itself dead.
		return false;
	}

	@Override
	public int capacity() {
		// The size given at construction, not the number of explicit values stored.
		return this.chunkSize;
	}

	@Override
	public Runnable destroy() {
		// Delegates to the static destroyer, so the same cleanup Runnable can be built for any
		// instance of this class.
		return destroyer(this);
	}

	/**
	 * Return a {@link Runnable} that, when invoked, will release the explicit
	 * values and the mapping.
	 *
	 * @param chunk the chunk to destroy when this method is called
	 *
	 * @return A {@link Runnable} releasing the explicit values and the mapping
	 */
	static Runnable destroyer(final FrequentDoubleChunk chunk) {
		// Only collects the cleaners of both parts; nothing is released until the merged Runnable
		// is run.
		final Runnable explicitValuesCleaner = chunk.explicitValues.destroy();
		final Runnable mappingCleaner = chunk.mapping.destroy();
		// Merged so the caller runs a single Runnable that covers the explicit values and the
		// mapping.
		return ActiveCollector.merge(explicitValuesCleaner, mappingCleaner);
	}

	@Override
	public Runnable replaceBy(final IChunk<?> replacement) {
		// Replacing a chunk by itself must release nothing, or the data still in use would be
		// freed.
		if (this == replacement) {
			// No op
			return ActiveCollector.EMPTY_CLEANER;
		}
		if (replacement instanceof FrequentDoubleChunk) {
			// When the replacement is also a frequent double chunk, the explicit values chunk does
			// its own replaceBy against the replacement's explicit values and decides what it can
			// reuse, while this chunk's mapping is simply destroyed.
			final Runnable explicitValuesReplace =
					this.explicitValues.replaceBy(((FrequentDoubleChunk) replacement).explicitValues);
			final Runnable mappingDestroy = this.mapping.destroy();
			return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
		} else {
			// Any other kind of replacement shares nothing with this chunk, so both the explicit
			// values and the mapping are released.
			return destroy();
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Reports the fixed shallow footprint of this object and nests the statistics of the
		// explicit values and of the mapping as children. The length attribute is always written
		// as 0.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(0, getShallowOnHeap())
				.withChild(this.explicitValues.getMemoryStatistic())
				.withChild(this.mapping.getMemoryStatistic())
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", 0)
				.withCreatorClasses(this.getClass(), this.explicitValues.getClass())
				.build();
	}

	private long getShallowOnHeap() {
		// Fixed estimate: 16 plus 8 gives 24 bytes whatever the chunk holds.
		long footprint = 16L;
		footprint += 8L;
		return footprint;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Counts only the explicit values. The mapping's memory is not part of this figure,
		// although it appears as a child in getMemoryStatistic.
		return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// As for off-heap, only the explicit values chunk is counted.
		return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
	}

	private boolean isImplicitValue(final Object value) {
		// Null never matches, so a null search value is not treated as the implicit value. A
		// non-null argument is cast to Double and unboxed; for example, with implicit 0.0, a
		// Double of -0.0 returns true.
		return value != null && this.implicitValue == (double) value;
	}

	private double getExplicitValue(final int explicitRow) {
		// explicitRow must be a row that the mapping returned, never the -1 sentinel.
		return this.explicitValues.readDouble(explicitRow);
	}

	private boolean equalsToExplicitValue(final int explicitRow, final double value) {
		// Exact == comparison with no tolerance, so a stored NaN never equals a searched NaN.
		return this.explicitValues.readDouble(explicitRow) == value;
	}

	private int getExplicitRow(final int position) {
		// Every caller tests for -1 to detect an implicit position, so the mapping must never map
		// a real position to -1.
		return this.mapping.getOrDefault(position, -1);
	}

	@Override
	public boolean isNull(final int position) {
		// No position can be null: a position without a mapping entry reads as the implicit value.
		return false;
	}

	@Override
	public double readDouble(final int position) {
		// Example: implicit 0.0, mapping {3 → 0}, explicit row 0 holding 7.5. Position 3 reads
		// 7.5; position 4 has no entry, gets -1 and reads 0.0.
		final int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			return this.implicitValue;
		} else {
			return getExplicitValue(explicitRow);
		}
	}

	@Override
	public boolean equals(final int position, final double value) {
		// Goes through readDouble, so implicit and explicit positions are compared the same way,
		// with ==.
		return readDouble(position) == value;
	}

	private void throwUnsupportedWriteOperation() {
		// Shared by every mutator below, which leaves the chunk unchangeable once it is built.
		throw new UnsupportedOperationException(
				this.getClass().getSimpleName()
						+ " should only exist after compression of a full chunk. It does not support writing.");
	}

	@Override
	public void reset() {
		// reset counts as a write too, so the chunk's contents can never be cleared.
		throwUnsupportedWriteOperation();
	}

	@Override
	public void write(final int position, final Object value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeInt(final int position, final int value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeLong(final int position, final long value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeDouble(final int position, final double value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeFloat(final int position, final float value) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void findRowsEqualTo(final Object value,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Only a null or identity mapping is accepted, and this is checked only when assertions
		// are enabled. The scans below use the chunk position directly as the key into this
		// chunk's own mapping.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// The implicit value only needs positions without a mapping entry; any other value has to
		// be compared with the stored explicit values.
		if (isImplicitValue(value)) {
			findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRows(value, epoch, version, chunkBase, chunkLimit, limit, result);
		}
	}

	@Override
	public void findRowsEqualTo(final Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// This overload applies no version filter and is not given the limit, so callers must pass
		// limit 0.
		assert limit == 0;
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, chunkLimit, result);
		} else {
			findExplicitRows(value, chunkBase, chunkLimit, result);
		}
	}

	@Override
	public void findRowsEqualTo(final Object value,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// In the filter variant the iterator supplies global row ids, and the scan ends at the
		// first id that lies beyond this chunk.
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, filter, limit, result);
		} else {
			findExplicitRows(value, chunkBase, filter, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// The transaction variants keep rows whose version is zero or more, unlike the epoch rule
		// used by the first overload.
		if (isImplicitValue(value)) {
			findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(value)) {
			// Rows set in deletions are skipped in both branches.
			findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, deletions, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(value)) {
			// No version chunk is involved here; only the filter and the deletions restrict rows.
			findImplicitRows(chunkBase, filter, deletions, limit, result);
		} else {
			findExplicitRows(value, chunkBase, filter, deletions, limit, result);
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Split values in explicit and implicit ones
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		// Nulls in the set are dropped, and duplicate values collapse into one set entry; the
		// implicit value only sets a flag.
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true; // check if the set of values contains the implicit value
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Outcomes: an empty set, or a set of nulls only, leaves result untouched; the implicit
		// value alone runs an implicit scan; other values alone run an explicit scan; both
		// together run one pass that accepts either kind.
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limit, result);
			} else {
				// Example: limit 100, 30 rows already in result, chunkLimit equal to chunkSize 64.
				// There is room for 70 more, at least what the chunk can add, so the combined scan
				// runs with limit 0. With 50 already found, 50 < 64 keeps limit 100.
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
				// A single pass over positions in order stops at the first matches of either kind,
				// so the limit counts implicit and explicit hits together.
				findAllRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// No limit applies in this overload, so the mixed case below can use two separate scans.
		assert limit == 0;

		// Split values in explicit and implicit ones
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true; // check if the set of values contains the implicit value
			} else if (value != null) {
				matches.add((double) value);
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
				// Two passes give the same union as one pass: implicit positions have no explicit
				// row and explicit ones do, so the two scans set disjoint rows.
				findImplicitRows(chunkBase, chunkLimit, result);
				findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
			}
		}
	}

	@Override
	public void findRowsInSet(final Set<Object> values,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Split values in explicit and implicit ones
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true; // check if the set of values contains the implicit value
			} else if (value != null) {
				matches.add((double) value);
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
				// The filter variant has no chunkLimit, so the room left is compared with
				// chunkSize instead.
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
				findAllRowsMatchingValues(matches, chunkBase, filter, limitForChunk, result);
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Split values in explicit and implicit ones
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true; // check if the set of values contains the implicit value
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Same split as the epoch overload, but rows are selected by the transaction rule (version
		// of zero or more).
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limit, result);
			} else {
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
				findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limitForChunk, result);
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Split values in explicit and implicit ones
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true; // check if the set of values contains the implicit value
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Deletions are passed to every branch, so deleted rows are left out whichever kind of
		// value matched.
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limit, result);
			} else {
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
				findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limitForChunk, result);
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Split values in explicit and implicit ones
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true; // check if the set of values contains the implicit value
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Filter and deletions together. The mixed case again judges the room left against
		// chunkSize.
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(filter, deletions, chunkBase, limit, result);
			}
		} else {
			if (!containsImplicitValue) {
				findExplicitRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limit, result);
			} else {
				final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
				findAllRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limitForChunk, result);
			}
		}
	}

	/**
	 * Scans positions 0 to chunkLimit - 1. A row qualifies when its version is zero or more and
	 * the mapping has no entry for it.
	 */
	private void findImplicitRowsInTransaction(IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		// Limit 0 means unbounded; keeping two loops keeps the counter out of the unbounded one.
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			// Counting starts from the bitmap's current size, because the limit caps the whole
			// result built across chunks, not the hits in this chunk. Example: limit 10 with 8
			// rows already set stops right after the second hit found here.
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Same as the previous method, plus a lookup of the global row id in the deletion bitmap,
	 * which is why globalRow is computed before the test.
	 */
	private void findImplicitRowsInTransaction(IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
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
	 * Driven by the filter instead of a range. peek checks that the next global id still falls
	 * inside this chunk before next consumes it, so the first id of a later chunk stays in the
	 * iterator. Example: chunkBase 128, capacity 64; id 191 gives position 63 and is read, while
	 * id 192 gives 64 and ends the loop without being consumed.
	 */
	private void findImplicitRowsInTransaction(IIntIterator filter, IBitmap deletions, int chunkBase, int limit, IBitmap result) {
		if (limit == 0) {
			final int capacity = this.capacity();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				// This variant has no version check; only deletions and the implicit test restrict
				// rows.
				if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			final int capacity = this.capacity();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Explicit search under the transaction rule: a row needs a version of zero or more, a mapping
	 * entry, and a stored value equal to match.
	 */
	private void findExplicitRowsInTransaction(final Object match, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		final double value = (double) match;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0) {
					// The mapping is consulted only for rows that passed the version test.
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
	 * Adds the deletion bitmap to the checks of the previous method; deleted rows are skipped
	 * before the mapping is read.
	 */
	private void findExplicitRowsInTransaction(final Object match, IChunkLong version, int chunkBase, int chunkLimit, IBitmap deletions, int limit, IBitmap result) {
		final double value = (double) match;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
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
	 * The epoch rule keeps a row when its version is positive, or when it is negative and below
	 * ~epoch. Example: epoch 5 gives ~5 = -6, so version -7 passes, -6 and 0 fail, and 3 passes.
	 */
	private void findImplicitRows(final long epoch, final IChunkLong version, final int chunkBase, final int chunkLimit, final int limit, final IBitmap result) {
		final long negEpoch = ~epoch;
		int resultSize = result.cardinality();
		// When the room left (limit minus current size) is at least chunkLimit, this chunk cannot
		// reach the limit, so the loop without a counter is used. Example: limit 50, size 10,
		// chunkLimit 32 gives 40 ≥ 32.
		if (limit == 0 || (limit - resultSize) >= chunkLimit) {
			for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion > 0 || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if ((rowVersion > 0 || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	private void findImplicitRows(final int chunkBase,
			final int chunkLimit,
			final IBitmap result) {
		// Plain scan with no version rule and no limit: every unmapped position below chunkLimit
		// is set.
		for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
			if (getExplicitRow(chunkRow) == -1) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	private void findImplicitRows(final int chunkBase,
			final IIntIterator filter,
			final int limit,
			final IBitmap result) {
		// The bound here comes from getPhysicalSize(null) rather than capacity(). Each filter id
		// becomes a chunk position by subtracting chunkBase.
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	private void findImplicitRows(int chunkBase, IIntIterator filter, IBitmap deletions, int limit, IBitmap result) {
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
					// chunkBase + chunkRow is the id just taken from the filter, because chunkRow
					// was computed from the peeked id.
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	private void findExplicitRows(final Object match,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		// A null match throws NullPointerException at this unboxing, since isImplicitValue sends
		// null values to the explicit path.
		final double value = (double) match;
		final long negEpoch = ~epoch;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// Same epoch rule as in findImplicitRows; only rows that pass it are looked up in
				// the mapping.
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

	private void findExplicitRows(final Object match,
			final int chunkBase,
			final int chunkLimit,
			final IBitmap result) {
		final double value = (double) match;
		// Unversioned scan with no limit: only positions that have an explicit row are compared.
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			final int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	private void findExplicitRows(final Object match,
			final int chunkBase,
			final IIntIterator filter,
			final int limit,
			final IBitmap result) {
		final double value = (double) match;
		// Filtered explicit search; the bound is the same as in the filtered implicit scan.
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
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

	private void findExplicitRows(final Object match,
			final int chunkBase,
			final IIntIterator filter,
			final IBitmap deletions,
			final int limit,
			final IBitmap result) {
		final double value = (double) match;
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				// The mapping is read with the peeked position before next consumes the id; both
				// refer to the same row.
				final int explicitRow = getExplicitRow(chunkRow);
				final int globalRow = filter.next();
				// The deletion check comes last, after the mapping lookup and the value
				// comparison.
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int explicitRow = getExplicitRow(chunkRow);
				final int globalRow = filter.next();
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	private void findExplicitRowsMatchingValues(final TDoubleSet valueSet,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		// Set form of the epoch explicit search: a row matches when its stored value is in
		// valueSet.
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

	private void findExplicitRowsMatchingValues(final TDoubleSet valueSet,
			final int chunkBase,
			final int chunkLimit,
			final IBitmap result) {
		// Scan over the first chunkLimit positions with set membership, with no version rule and
		// no limit.
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			final int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	private void findExplicitRowsMatchingValues(final TDoubleSet valueSet,
			final int chunkBase,
			final IIntIterator filter,
			final int limit,
			final IBitmap result) {
		// Filtered set search: unmapped positions are skipped before any set lookup.
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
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

	private void findExplicitRowsInTransactionMatchingValues(TDoubleSet valueSet, IIntIterator filter, IBitmap deletions, int chunkBase, int limit, IBitmap result) {
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				// Deletions are tested before the set lookup, so deleted rows cost no hash probe.
				if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	private void findExplicitRowsInTransactionMatchingValues(final TDoubleSet valueSet, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		// Transaction rule on the version combined with set membership, with no deletions.
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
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

	private void findExplicitRowsInTransactionMatchingValues(final TDoubleSet valueSet, IChunkLong version, int chunkBase, int chunkLimit, IBitmap deletions, int limit, IBitmap result) {
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// Same as the previous method, with the deletion check done by global row id.
				final int globalRow = chunkRow + chunkBase;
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

	private void findAllRowsMatchingValues(final TDoubleSet valueSet,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		// Accepts a row when it has no mapping entry, which means the implicit value that the
		// caller asked for, or when its explicit value is in valueSet. Both kinds are handled in
		// one pass so that a limit stops at the earliest matches.
		final long negEpoch = ~epoch;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					// Unmapped rows need no set lookup, because callers only come here when the
					// implicit value was requested.
					if (explicitRow == -1) {
						result.set(chunkBase + chunkRow);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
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
		}
	}

	private void findAllRowsMatchingValues(final TDoubleSet valueSet,
			final int chunkBase,
			final IIntIterator filter,
			final int limit,
			final IBitmap result) {
		// The bound here is capacity(), while the single-kind filtered scans use
		// getPhysicalSize(null).
		final int capacity = capacity();
		if (limit == 0) {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow == -1) {
					result.set(globalRow);
				} else if (matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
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
		}
	}

	private void findAllRowsInTransactionMatchingValues(final TDoubleSet valueSet, IIntIterator filter, IBitmap deletions, int chunkBase, int limit, IBitmap result) {
		final int capacity = capacity();
		if (limit == 0) {
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
				final int globalRow = filter.next();
				// Deleted ids are still consumed from the iterator but are never set.
				if (!deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(globalRow);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow; filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity;) {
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
		}
	}

	private void findAllRowsInTransactionMatchingValues(final TDoubleSet valueSet, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		// Transaction rule on the version, with implicit and explicit matches accepted in one
		// pass.
		if (limit == 0) {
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
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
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
		}
	}

	private void findAllRowsInTransactionMatchingValues(final TDoubleSet valueSet, IChunkLong version, int chunkBase, int chunkLimit, IBitmap deletions, int limit, IBitmap result) {
		// Same as the previous method, plus the deletion check by global row id.
		if (limit == 0) {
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
		} else {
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
		}
	}

	/**
	 * Adapt the limit that should be used on this chunk mapping.
	 *
	 * The limit applies to the result, which might already contain some entries.
	 * If the remaining number of entries to fill is at least the number of rows of
	 * this chunk, the constraint is removed for this chunk.
	 *
	 * @param limit             query limit
	 * @param currentResultSize number of entries already found
	 * @param chunkLimit        number of rows in the chunk (might be smaller than
	 *                          the actual size if this is the last chunk of the
	 *                          measure)
	 * @return 0 or the limit that should be used for this chunk mapping
	 */
	private int adaptLimitToChunk(final int limit, final int currentResultSize, final int chunkLimit) {
		if (limit == 0) {
			// no limit
			return limit;
		}
		if (chunkLimit < this.chunkSize) {
			// We are on the last chunk. The chunk limit will be less than the number of
			// position expected for this chunk.
			// In that case, the limit must not be removed as it could influence the result
			return limit;
		}
		// Example: chunkLimit equal to chunkSize 16, limit 20. With 5 already found, 15 ≥ 16 is
		// false and the limit stays 20; with 4 found, 16 ≥ 16 drops it to 0.
		final int entriesToFill = limit - currentResultSize;
		if (entriesToFill >= chunkLimit) {
			// The limit value will not tell us anything we do not already know
			return 0;
		}
		return limit;
	}

	/**
	 * Adapt the limit that should be used on this chunk mapping. This variant is
	 * used when the chunk has its max capacity.
	 *
	 * @param limit             query limit
	 * @param currentResultSize number of entries already found
	 * @return 0 or the limit that should be used for this chunk mapping
	 *
	 * @see #adaptLimitToChunk(int limit, int currentResultSize, int chunkLimit)
	 */
	private int adaptLimitToChunk(final int limit, final int currentResultSize) {
		if (limit == 0) {
			// no limit
			return limit;
		}
		final int entriesToFill = limit - currentResultSize;
		// Example: chunkSize 64, limit 200, 100 already found; 100 ≥ 64, so 0 is returned and this
		// chunk scans without a limit.
		if (entriesToFill >= this.chunkSize) {
			// The limit value will not tell us anything we do not already know
			return 0;
		}
		return limit;
	}

	private boolean matchExplicitValue(final int explicitRow, final TDoubleSet valueSet) {
		// Membership uses the set's hash lookup rather than the == comparison used for single
		// values.
		return valueSet.contains(getExplicitValue(explicitRow));
	}

	@Override
	public IChunk<Double> compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Double> defaultChunkCreator) {
		// An identity mapping leaves the layout unchanged, so this same instance is returned. Any
		// other mapping goes to the inherited sparse compression with the new size and factory.
		if (mapping == IdentityRowMapping.INSTANCE) {
			// No in place compression of frequent value chunk
			return this;
		} else {
			return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
		}
	}

	@Override
	public IFrequentValueChunk<Double> createFrequentValueChunk(int chunkSize, Double frequentValue,
			IChunk<Double> underlyingChunk, IRowMapping mapping, boolean hasNullValues) {
		// A chunk of this kind can never be wrapped again as a frequent value chunk; the call
		// always throws.
		throw new IllegalStateException(
				"Cannot build a frequent value chunk from a frequent-value chunk");
	}

	@Override
	public Double read(int position) {
		// Boxes the primitive read. It never returns null, because readDouble always produces
		// either the implicit or an explicit value.
		return this.readDouble(position);
	}
}

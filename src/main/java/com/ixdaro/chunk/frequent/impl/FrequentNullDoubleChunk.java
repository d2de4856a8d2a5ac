/*
 * Stores a read-only column of doubles in which null is the common value. A row mapping sends each
 * position that holds a value to a row of a separate explicit chunk, and any position the mapping
 * lacks reads as null. Reads, equality checks and transfers first resolve the position through
 * getExplicitRow, where -1 marks null, and only then read the explicit chunk. The search methods
 * split on whether the wanted values include null, non-null doubles or both, and they add global
 * rows to a caller's bitmap. Rows already in that bitmap count against any result limit. Every
 * write throws, while destroy, replaceBy and the memory statistics reach through to both the
 * explicit chunk and the mapping.
 */
package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.TDoubleSet;
import gnu.trove.set.hash.TDoubleHashSet;

import java.util.Set;

/**
 * {@link IChunk} implementation whose frequent value is <code>null</code>: only the non-null
 * values are held explicitly.
 */
public class FrequentNullDoubleChunk extends AChunk<Double> implements IFrequentValueChunk<Double>,
		IChunkDouble, IChunkNullable<Double> {

	/** Explicit capacity of the chunk */
	protected final int chunkSize;

	/** The chunk explicitly holding non-null values. */
	protected final IChunk<Double> explicitValues;

	/** The mapping between the implicit and explicit rows. */
	protected final IRowMapping mapping;

	/**
	 * Construct a {@link FrequentNullDoubleChunk}.
	 *
	 * @param chunkSize Explicit capacity of the chunk
	 * @param explicitValuesChunk The chunk explicitly holding non-null values
	 * @param mapping The mapping between the implicit and explicit rows
	 */
	public FrequentNullDoubleChunk(
        final int chunkSize,
        final IChunk<Double> explicitValuesChunk,
        final IRowMapping mapping) {
		// The chunk and mapping are kept by reference, and destroy and replaceBy later release
		// both of them. chunkSize is what capacity reports, and adaptLimitToChunk compares against
		// it to tell whether a chunk is full.
		this.chunkSize = chunkSize;
		this.explicitValues = explicitValuesChunk;
		this.mapping = mapping;
	}

	/**
	 * The chunk is always reported as alive; nothing in this class changes that answer, not even
	 * calling destroy.
	 */
	@Override
	public boolean isDead() {
		return false;
	}

	/**
	 * This is the size given at construction, not the number of explicit values. The filter-based
	 * combined searches use it as their bound on chunk-relative rows.
	 */
	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public Runnable destroy() {
		// Goes through the static destroyer, so the cleanup logic lives in one place.
		return destroyer(this);
	}

	/**
	 * Asks the explicit chunk and the mapping for their cleaners and merges them, so that running
	 * the single returned Runnable releases both parts.
	 */
	static Runnable destroyer(final FrequentNullDoubleChunk sc) {
		final Runnable explicitValuesCleaner = sc.explicitValues.destroy();
		final Runnable mappingCleaner = sc.mapping.destroy();
		return ActiveCollector.merge(explicitValuesCleaner, mappingCleaner);
	}

	@Override
	public Runnable replaceBy(final IChunk<?> replacement) {
		// Replacing a chunk by itself must not release anything it still uses, so the empty
		// cleaner is returned.
		if (this == replacement) {
			return ActiveCollector.EMPTY_CLEANER;
		} else if (replacement instanceof FrequentNullDoubleChunk) {
			// When the replacement has the same class, the explicit chunk is replaced by the
			// replacement's explicit chunk, and only this chunk's mapping is destroyed outright.
			final Runnable explicitValuesReplace = this.explicitValues.replaceBy(((FrequentNullDoubleChunk) replacement).explicitValues);
			final Runnable mappingDestroy = this.mapping.destroy();
			return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
		} else {
			// Any other kind of replacement shares no parts with this chunk, so both the explicit
			// chunk and the mapping are destroyed.
			return destroy();
		}
	}

	@Override
	public Runnable destroyNullFlags() {
		// Only the explicit chunk can hold null flags of its own, so the call is passed on when it
		// is nullable. Otherwise the empty cleaner is returned.
		if (this.explicitValues instanceof IChunkNullable<?>) {
			return ((IChunkNullable<?>) this.explicitValues).destroyNullFlags();
		}
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// This node reports zero off-heap bytes and the fixed shallow on-heap size. The explicit
		// chunk's and the mapping's statistics hang beneath it as children, and the length
		// attribute is always 0.
		final IMemoryStatisticBuilder builder = new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(0L, getShallowOnHeap())
				.withChild(this.explicitValues.getMemoryStatistic())
				.withChild(this.mapping.getMemoryStatistic())
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", 0);

		// Both this class and the concrete class of the explicit chunk are recorded as creators of
		// the statistic.
		return builder
				.withCreatorClasses(this.getClass(), this.explicitValues.getClass())
				.build();
	}

	/**
	 * Adds two fixed constants to give 24 bytes, whatever the chunk holds; neither the fields nor
	 * the explicit chunk change the result.
	 */
	private long getShallowOnHeap() {
		long result = 16L;
		result += 8L;
		return result;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Only the explicit chunk's retained off-heap figure is used; the mapping's memory is not
		// added in this method.
		return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Like the off-heap figure, this comes only from the explicit chunk's statistic.
		return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
	}

	/**
	 * @param value Value in an {@link Object} wrapper
	 * @return <code>true</code> if this value is the chunk's implicit value. In this case, it is
	 *         <code>null</code>.
	 */
	private boolean isImplicitValue(final Object value) {
		// Null is the implicit value, so a null match selects the rows missing from the mapping.
		// Any other match selects explicit rows.
		return value == null;
	}

	/**
	 * @param explicitRow Physical index in the explicit chunk
	 * @return The explicit value at the given index in the explicit chunk
	 */
	private double getExplicitValue(final int explicitRow) {
		// explicitRow must be an index returned by the mapping, not a chunk position; passing a
		// position would read an unrelated value.
		return this.explicitValues.readDouble(explicitRow);
	}

	/**
	 * @param explicitRow Physical index in the explicit chunk
	 * @param value Value to compare
	 * @return <code>true</code> if the given explicit index holds the given value
	 */
	private boolean equalsToExplicitValue(final int explicitRow, final double value) {
		// Uses primitive ==, so NaN never matches, not even another NaN, and 0.0 matches -0.0.
		return this.explicitValues.readDouble(explicitRow) == value;
	}

	/**
	 * @param position Index in the actual chunk
	 * @return Index in the explicit chunk, or <code>-1</code> if it is not held by the explicit
	 *         chunk
	 */
	private int getExplicitRow(final int position) {
		// The mapping is asked for -1 on every position it does not hold, and -1 is the null
		// marker that every read and search method below tests.
		return this.mapping.getOrDefault(position, -1);
	}



	/* NULL HANDLING */

	@Override
	public boolean isNull(final int position) {
		// A position is null exactly when the mapping has no explicit row for it; the explicit
		// chunk is never read here.
		return getExplicitRow(position) == -1;
	}

	@Override
	public double readDouble(final int position) {
		final int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			// A primitive read cannot return null, so a null position throws NullPointerException
			// naming the position instead of yielding a default such as 0.0.
			throw new NullPointerException("Null value at position " + position);
		}
		return getExplicitValue(explicitRow);
	}

	@Override
	public Double read(final int position) {
		final int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			// The boxed read returns null for a null position rather than throwing.
			return null;
		}
		return getExplicitValue(explicitRow);
	}

	@Override
	public boolean equals(final int position, final double value) {
		final int explicitRow = getExplicitRow(position);
		// A null position never equals any double, so the explicit chunk is only read for
		// positions that hold a value.
		if (explicitRow == -1) {
			return false;
		}
		return equalsToExplicitValue(explicitRow, value);
	}



	/* TRANSFER */

	@Override
	public void transfer(
		final IWritableTable destination,
		final int destinationColumn,
		final int[] rowsMapping,
		final int numRows) {
		// rowsMapping holds numRows pairs laid out as source position, then destination row, so j
		// advances by two for each row and the array needs at least 2 * numRows entries. For
		// example, numRows 2 with {5, 0, 9, 1} copies position 5 to row 0 and position 9 to row 1.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++]; // The destination row

			final int explicitRow = getExplicitRow(from);
			// Null rows go through the object write with null and held rows through writeDouble,
			// so the destination receives a null rather than a default double.
			if (explicitRow == -1) {
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeDouble(to, destinationColumn, this.explicitValues.readDouble(explicitRow));
			}
		}
	}



	/* WRITING (ERROR) */

	/**
	 * Throws an {@link UnsupportedOperationException} to indicate the chunk does not support write
	 * operations. This chunk should only exist after compression of a full chunk.
	 */
	private void throwUnsupportedWriteOperation() {
		// reset and every write or add method below share this helper, so any attempt to change
		// the chunk ends in UnsupportedOperationException naming the concrete class.
		throw new UnsupportedOperationException(getClass().getSimpleName()
				+ " should only exist after compression of a full chunk. It does not support writing.");
	}

	@Override
	public void reset() {
		// Resetting counts as a write and is refused the same way.
		throwUnsupportedWriteOperation();
	}

	@Override
	public void write(final int position, final Object value) {
		// Object writes are refused too, including writes of null, so this class offers no way to
		// change a value after construction.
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
		// The add methods throw as well, so no value can be accumulated into this chunk.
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
		// Copying from a cell is also a write and throws like the others.
		throwUnsupportedWriteOperation();
	}



	/* SEARCH */

	@Override
	public void findRowsEqualTo(
		final Object match,
		final long epoch,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int resultLimit,
		final IBitmap result) {
		// Only a null or identity mapping is accepted, and this is checked only when assertions
		// are enabled, because rows are addressed directly by chunk position. A null match takes
		// the implicit path; any other match is unboxed to double by findExplicitRows.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(match)) {
			findImplicitRows(epoch, version, chunkBase, chunkLimit, resultLimit, result);
		} else {
			findExplicitRows(match, epoch, version, chunkBase, chunkLimit, resultLimit, result);
		}
	}

	@Override
	public void findRowsEqualTo(
		final Object match,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int resultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// This overload has neither versions nor an epoch and is only meant to be called without a
		// limit, which the assertion checks. The helpers it calls have no limit logic at all.
		assert resultLimit == 0;
		if (isImplicitValue(match)) {
			findImplicitRows(chunkBase, chunkLimit, result);
		} else {
			findExplicitRows(match, chunkBase, chunkLimit, result);
		}
	}

	@Override
	public void findRowsEqualTo(
		final Object match,
		final IIntIterator globalRowFilter,
		final int chunkBase,
		final IRowMapping mapping,
		final int resultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// The filter form scans only the rows the iterator yields inside this chunk. Its helpers
		// stop at the first row past the chunk and leave that row for the next chunk.
		if (isImplicitValue(match)) {
			findImplicitRows(chunkBase, globalRowFilter, resultLimit, result);
		} else {
			findExplicitRows(match, chunkBase, globalRowFilter, resultLimit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
		final Object match,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int resultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// The in-transaction forms accept any row whose version is zero or more, instead of
		// comparing against an epoch as the forms above do.
		if (isImplicitValue(match)) {
			findImplicitRowsInTransaction(version, chunkBase, chunkLimit, resultLimit, result);
		} else {
			findExplicitRowsInTransaction(match, version, chunkBase, chunkLimit, resultLimit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
		final Object match,
		final IChunkLong version,
		final IBitmap deleted,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int resultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(match)) {
			// The implicit helper takes the deleted bitmap right after version, while the explicit
			// one takes it after chunkLimit; the overloads are told apart by that parameter order.
			findImplicitRowsInTransaction(version, deleted, chunkBase, chunkLimit, resultLimit, result);
		} else {
			findExplicitRowsInTransaction(match, version, chunkBase, chunkLimit, deleted, resultLimit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
		final Object match,
		final IIntIterator globalRowFilter,
		final IBitmap deleted,
		final int chunkBase,
		final IRowMapping mapping,
		final int globalResultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(match)) {
			// With a filter, this form reuses the deleted-aware findImplicitRows and
			// findExplicitRows, so no version is read.
			findImplicitRows(chunkBase, globalRowFilter, deleted, globalResultLimit, result);
		} else {
			findExplicitRows(match, chunkBase, globalRowFilter, deleted, globalResultLimit, result);
		}
	}

	@Override
	public void findRowsInSet(
		final Set<Object> values,
		final long epoch,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int resultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// Collect the parameters that can be searched
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		// A null member only sets containsImplicitValue, and every other member is unboxed into
		// the primitive set, so a member that is not a Double fails with ClassCastException. For
		// example, {null, 1.5, 2.0} gives matches {1.5, 2.0} with the flag set.
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Build the result bitmap
		if (matches.isEmpty()) {
			// With no non-null value wanted, only null rows can match; if the set was empty as
			// well, result is left untouched.
			if (containsImplicitValue) {
				// Since there is a single chunk involved, we do not need to adapt the limit.
				findImplicitRows(epoch, version, chunkBase, chunkLimit, resultLimit, result);
			}
		} else if (!containsImplicitValue) {
			// Since there is a single chunk involved, we do not need to adapt the limit.
			findExplicitRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, resultLimit, result);
		} else {
			// Both the implicit rows and the rows matching one of the explicit values are wanted
			final int chunkResultLimit = adaptLimitToChunk(resultLimit, result.cardinality(), chunkLimit);
			// Null rows and explicit matches are gathered in one pass so that a single counter
			// covers both kinds. adaptLimitToChunk may lift the limit to 0 when this chunk cannot
			// overflow it.
			findAllRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, chunkResultLimit, result);
		}
	}

	@Override
	public void findRowsInSet(
		final Set<Object> values,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int resultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// The unlimited set search never needs a count, so the branches below need no limit
		// adaptation.
		assert resultLimit == 0;
		// Collect the parameters that can be searched
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Build the result bitmap
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, chunkLimit, result);
			}
		} else if (!containsImplicitValue) {
			findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
		} else {
			// Without a limit, the two passes can simply run one after the other into the same
			// bitmap. No row is both null and explicit, so neither pass sets a row the other one
			// would.
			findImplicitRows(chunkBase, chunkLimit, result);
			findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
		}
	}

	@Override
	public void findRowsInSet(
		final Set<Object> values,
		final IIntIterator globalRowFilter,
		final int chunkBase,
		final IRowMapping mapping,
		final int resultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// Collect the parameters that can be searched
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Build the result bitmap
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				// Since there is a single chunk involved, we do not need to adapt the limit.
				findImplicitRows(chunkBase, globalRowFilter, resultLimit, result);
			}
		} else if (!containsImplicitValue) {
			// Since there is a single chunk involved, we do not need to adapt the limit.
			findExplicitRowsMatchingValues(matches, chunkBase, globalRowFilter, resultLimit, result);
		} else {
			// Both the implicit rows and the rows matching one of the explicit values are wanted
			final int chunkResultLimit = adaptLimitToChunk(resultLimit, result.cardinality());
			// The two-argument adaptLimitToChunk compares against chunkSize, because the filter
			// form has no chunkLimit.
			findAllRowsMatchingValues(matches, chunkBase, globalRowFilter, chunkResultLimit, result);
		}
	}

	@Override
	public void findRowsInTransactionInSet(
		final Set<Object> values,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int resultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// Collect the parameters that can be searched
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Build the result bitmap
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				// Since there is a single chunk involved, we do not need to adapt the limit.
				findImplicitRowsInTransaction(version, chunkBase, chunkLimit, resultLimit, result);
			}
		} else if (!containsImplicitValue) {
			// Since there is a single chunk involved, we do not need to adapt the limit.
			findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, resultLimit, result);
		} else {
			// Both the implicit rows and the rows matching one of the explicit values are wanted
			final int chunkResultLimit = adaptLimitToChunk(resultLimit, result.cardinality(), chunkLimit);
			// The combined in-transaction scan uses the same version test of zero or more as the
			// single-kind helpers, so the adapted limit is the only extra step here.
			findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, chunkResultLimit,
					result);
		}
	}

	@Override
	public void findRowsInTransactionInSet(
		final Set<Object> values,
		final IChunkLong version,
		final IBitmap deletions,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int globalResultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// Collect the parameters that can be searched
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Build the result bitmap
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				// Since there is a single chunk involved, we do not need to adapt the limit.
				findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, globalResultLimit, result);
			}
		} else if (!containsImplicitValue) {
			// Since there is a single chunk involved, we do not need to adapt the limit.
			findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions,
					globalResultLimit, result);
		} else {
			// Both the implicit rows and the rows matching one of the explicit values are wanted
			final int chunkResultLimit = adaptLimitToChunk(
					globalResultLimit,
					result.cardinality(),
					chunkLimit);
			// Deletions are passed through so that the combined scan skips deleted global rows
			// before testing for null or set membership.
			findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions,
					chunkResultLimit, result);
		}
	}

	@Override
	public void findRowsInTransactionInSet(
		final Set<Object> values,
		final IIntIterator globalRowFilter,
		final IBitmap deletions,
		final int chunkBase,
		final IRowMapping mapping,
		final int globalResultLimit,
		final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// Collect the parameters that can be searched
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			}
		}

		// Build the result bitmap
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				// Since there is a single chunk involved, we do not need to adapt the limit.
				findImplicitRowsInTransaction(globalRowFilter, deletions, chunkBase, globalResultLimit, result);
			}
		} else if (!containsImplicitValue) {
			// Since there is a single chunk involved, we do not need to adapt the limit.
			findExplicitRowsInTransactionMatchingValues(matches, globalRowFilter, deletions, chunkBase,
					globalResultLimit, result);
		} else {
			// Both the implicit rows and the rows matching one of the explicit values are wanted
			final int chunkResultLimit = adaptLimitToChunk(globalResultLimit, result.cardinality());
			// In the filter form, only the deletions bitmap and the mapping decide a row; versions
			// are not consulted in any of its three branches.
			findAllRowsInTransactionMatchingValues(matches, globalRowFilter, deletions, chunkBase,
					chunkResultLimit, result);
		}
	}



	/* TRANSACTION SEARCH */

	private void findImplicitRowsInTransaction(
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final int resultLimit,
        final IBitmap result) {
		// A zero resultLimit means no limit and runs a loop without counting. Otherwise resultSize
		// starts from the rows already in result, so rows from earlier chunks count too: a limit
		// of 10 with 7 rows already set stops after the third null row found here.
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				// The version is read at chunk position i, while the bit set is the global row
				// chunkBase + i. A row qualifies when its version is zero or more and it has no
				// explicit row.
				final long cellVersion = version.readLong(i);
				final int globalRow = i + chunkBase;
				if (cellVersion >= 0L
						&& getExplicitRow(i) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				final int globalRow = i + chunkBase;
				if (cellVersion >= 0L
						&& getExplicitRow(i) == -1) {
					result.set(globalRow);
					if (++resultSize >= resultLimit) {
						return;
					}
				}
			}
		}
	}

	private void findImplicitRowsInTransaction(
        final IChunkLong version,
        final IBitmap deleted,
        final int chunkBase,
        final int chunkLimit,
        final int resultLimit,
        final IBitmap result) {
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final int globalRow = chunkBase + i;
				// The tests run in order: version, then the deleted bitmap at the global row, then
				// the mapping. The mapping is only consulted for live, undeleted rows.
				if (version.readLong(i) >= 0L
						&& !deleted.get(globalRow)
						&& getExplicitRow(i) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final int globalRow = chunkBase + i;
				if (version.readLong(i) >= 0L
						&& !deleted.get(globalRow)
						&& getExplicitRow(i) == -1) {
					result.set(globalRow);
					if (++resultSize >= resultLimit) {
						return;
					}
				}
			}
		}
	}

	private void findImplicitRowsInTransaction(
        final IIntIterator globalRowFilter,
        final IBitmap deleted,
        final int chunkBase,
        final int globalResultLimit,
        final IBitmap result) {
		// No version is read here; only the deleted bitmap and the mapping decide. During the
		// bound check, globalRow briefly holds the chunk-relative row from peek, and next() then
		// replaces it with the global row.
		if (globalResultLimit != 0) {
			int resultSize = result.cardinality();
			final int chunkLimit = capacity();
			int globalRow;
			// peek leaves the row in the iterator, so the first row at or past capacity() stays
			// there for the next chunk. This chunk's rows must therefore come before it in the
			// iterator.
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				if (!deleted.get(globalRow) && getExplicitRow(globalRow - chunkBase) == -1) {
					result.set(globalRow);
					if (++resultSize >= globalResultLimit) {
						return;
					}
				}
			}
		} else {
			final int chunkLimit = capacity();
			int globalRow;
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				if (!deleted.get(globalRow) && getExplicitRow(globalRow - chunkBase) == -1) {
					result.set(globalRow);
				}
			}
		}
	}

	private void findExplicitRowsInTransaction(
        final Object match,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final int resultLimit,
        final IBitmap result) {
		// match is unboxed once before the loop, so the row comparisons run on primitives.
		final double value = (double) match;
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final int globalRow = chunkBase + i;
				// The version test comes first, so the mapping and the explicit chunk are only
				// read for rows whose version is zero or more.
				if (version.readLong(i) >= 0L) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1
							&& equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final int globalRow = chunkBase + i;
				if (version.readLong(i) >= 0L) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1
							&& equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
						if (++resultSize >= resultLimit) {
							return;
						}
					}
				}
			}
		}
	}

	private void findExplicitRowsInTransaction(
        final Object match,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IBitmap deleted,
        final int resultLimit,
        final IBitmap result) {
		final double value = (double) match;
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final int globalRow = chunkBase + i;
				// Both the version and the deletion are checked before the mapping lookup, which
				// spares the lookup for rows that are dead or deleted.
				if (version.readLong(i) >= 0L && !deleted.get(globalRow)) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1
							&& equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final int globalRow = chunkBase + i;
				if (version.readLong(i) >= 0L && !deleted.get(globalRow)) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1
							&& equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
						if (++resultSize >= resultLimit) {
							return;
						}
					}
				}
			}
		}
	}



	/* SEARCH */

	private void findImplicitRows(
        final long epoch,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final int resultLimit,
        final IBitmap result) {
		// negEpoch is ~epoch, that is -epoch - 1, and a row passes when its version is positive or
		// below negEpoch. With epoch 5, negEpoch is -6: versions 3 and -7 pass, while 0 and -6 do
		// not.
		final long negEpoch = ~epoch;
		int resultSize = result.cardinality();
		// At most chunkLimit rows can be added here, so when the room left (resultLimit -
		// resultSize) is at least chunkLimit, the limit cannot be reached and the loop without
		// checks is used. For example, a limit of 100 with 30 rows set and a chunkLimit of 64
		// gives 70 >= 64.
		if (resultLimit == 0 || (resultLimit - resultSize) >= chunkLimit) {
			// Faster loop without the resultLimit check
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				if ((cellVersion > 0L || negEpoch > cellVersion)
						&& getExplicitRow(i) == -1) {
					result.set(chunkBase + i);
				}
			}
		} else {
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				if ((cellVersion > 0L || negEpoch > cellVersion)
						&& getExplicitRow(i) == -1) {
					result.set(chunkBase + i);
					if (++resultSize >= resultLimit) {
						return;
					}
				}
			}
		}
	}

	private void findImplicitRows(
        final int chunkBase,
        final int chunkLimit,
        final IBitmap result) {
		// Without versions, every position below chunkLimit is tested, and each one the mapping
		// lacks is set at chunkBase + i.
		for (int i = 0; i < chunkLimit; i++) {
			if (getExplicitRow(i) == -1) {
				result.set(i + chunkBase);
			}
		}
	}

	private void findImplicitRows(
        final int chunkBase,
        final IIntIterator globalRowFilter,
        final int globalResultLimit,
        final IBitmap result) {
		// The bound here is getPhysicalSize(null) rather than capacity(); peeked rows at or beyond
		// it stay in the iterator.
		final int chunkLimit = getPhysicalSize(null);
		int globalRow;
		if (globalResultLimit != 0) {
			int resultSize = result.cardinality();
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				if (getExplicitRow(globalRow - chunkBase) == -1) {
					result.set(globalRow);
					if (++resultSize >= globalResultLimit) {
						return;
					}
				}
			}
		} else {
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				if (getExplicitRow(globalRow - chunkBase) == -1) {
					result.set(globalRow);
				}
			}
		}
	}

	private void findImplicitRows(
        final int chunkBase,
        final IIntIterator globalRowFilter,
        final IBitmap deleted,
        final int globalResultLimit,
        final IBitmap result) {
		final int chunkLimit = getPhysicalSize(null);
		int globalRow;
		if (globalResultLimit != 0) {
			int resultSize = result.cardinality();
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				// The mapping is checked before the deleted bitmap. The bit set, chunkBase +
				// globalRow - chunkBase, equals the global row returned by next().
				if (getExplicitRow(globalRow - chunkBase) == -1 && !deleted.get(globalRow)) {
					result.set(chunkBase + globalRow - chunkBase);
					if (++resultSize >= globalResultLimit) {
						return;
					}
				}
			}
		} else {
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				if (getExplicitRow(globalRow - chunkBase) == -1 && !deleted.get(globalRow)) {
					result.set(chunkBase + globalRow - chunkBase);
				}
			}
		}
	}

	private void findExplicitRows(
        final Object match,
        final long epoch,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final int resultLimit,
        final IBitmap result) {
		// The match is unboxed once, and negEpoch follows the same rule as in findImplicitRows.
		final double value = (double) match;
		final long negEpoch = ~epoch;
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				// Only rows that pass the epoch test reach the mapping. A null row then fails on
				// explicitRow == -1, so explicit searches never return null rows.
				if (cellVersion > 0L || negEpoch > cellVersion) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				if (cellVersion > 0L || negEpoch > cellVersion) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(chunkBase + i);
						if (++resultSize >= resultLimit) {
							return;
						}
					}
				}
			}
		}
	}

	private void findExplicitRows(
        final Object match,
        final int chunkBase,
        final int chunkLimit,
        final IBitmap result) {
		final double value = (double) match;
		// This scan has no versions or limit, so it tests every position below chunkLimit against
		// the single unboxed value.
		for (int i = 0; i < chunkLimit; i++) {
			final int explicitRow = getExplicitRow(i);
			if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
				result.set(chunkBase + i);
			}
		}
	}

	private void findExplicitRows(
        final Object match,
        final int chunkBase,
        final IIntIterator globalRowFilter,
        final int globalResultLimit,
        final IBitmap result) {
		final double value = (double) match;
		// The filter is bounded by getPhysicalSize(null), and the loop exits on the first peeked
		// row beyond it without consuming that row.
		final int chunkLimit = getPhysicalSize(null);
		if (globalResultLimit != 0) {
			int resultSize = result.cardinality();
			int globalRow;
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				final int explicitRow = getExplicitRow(globalRow - chunkBase);
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
					result.set(globalRow);
					if (++resultSize >= globalResultLimit) {
						return;
					}
				}
			}
		} else {
			int globalRow;
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				final int explicitRow = getExplicitRow(globalRow - chunkBase);
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
					result.set(globalRow);
				}
			}
		}
	}

	private void findExplicitRows(
        final Object match,
        final int chunkBase,
        final IIntIterator globalRowFilter,
        final IBitmap deleted,
        final int globalResultLimit,
        final IBitmap result) {
		final double value = (double) match;
		final int chunkLimit = getPhysicalSize(null);
		if (globalResultLimit != 0) {
			int resultSize = result.cardinality();
			int chunkRow;
			// Here the explicit row is looked up from the peeked chunk row before next() is
			// called. The deleted bitmap is checked last, only after the value has matched.
			while (globalRowFilter.hasNext() && ((chunkRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				final int explicitRow = getExplicitRow(chunkRow);
				final int globalRow = globalRowFilter.next();
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)
						&& !deleted.get(globalRow)) {
					result.set(globalRow);
					if (++resultSize >= globalResultLimit) {
						return;
					}
				}
			}
		} else {
			int chunkRow;
			while (globalRowFilter.hasNext() && ((chunkRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				final int explicitRow = getExplicitRow(chunkRow);
				final int globalRow = globalRowFilter.next();
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)
						&& !deleted.get(globalRow)) {
					result.set(globalRow);
				}
			}
		}
	}



	/* EXPLICIT SET SEARCH */

	private void findExplicitRowsMatchingValues(
        final TDoubleSet valueSet,
        final long epoch,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final int resultLimit,
        final IBitmap result) {
		// Uses the same epoch rule as findExplicitRows, but each explicit value is tested against
		// the whole set rather than against one double.
		final long negEpoch = ~epoch;
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				if (cellVersion > 0 || negEpoch > cellVersion) {
					final int explicitRow = getExplicitRow(i);
					// A null row fails on explicitRow == -1 before the set is consulted, so only
					// held values are looked up.
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				if (cellVersion > 0 || negEpoch > cellVersion) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + i);
						if (++resultSize >= resultLimit) {
							return;
						}
					}
				}
			}
		}
	}

	private void findExplicitRowsMatchingValues(
        final TDoubleSet valueSet,
        final int chunkBase,
        final int chunkLimit,
        final IBitmap result) {
		// This set scan has no versions or limit and tests every position below chunkLimit.
		for (int i = 0; i < chunkLimit; i++) {
			final int explicitRow = getExplicitRow(i);
			if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
				result.set(chunkBase + i);
			}
		}
	}

	private void findExplicitRowsMatchingValues(
        final TDoubleSet valueSet,
        final int chunkBase,
        final IIntIterator globalRowFilter,
        final int globalResultLimit,
        final IBitmap result) {
		// The bound comes from getPhysicalSize(null), as in the other explicit filter helpers,
		// while the combined filter helpers use capacity().
		final int chunkLimit = getPhysicalSize(null);
		int globalRow;
		if (globalResultLimit != 0) {
			int resultSize = result.cardinality();
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				final int explicitRow = getExplicitRow(globalRow - chunkBase);
				if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
					if (++resultSize >= globalResultLimit) {
						return;
					}
				}
			}
		} else {
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				final int explicitRow = getExplicitRow(globalRow - chunkBase);
				if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		}
	}

	private void findExplicitRowsInTransactionMatchingValues(
        final TDoubleSet valueSet,
        final IIntIterator globalRowFilter,
        final IBitmap deleted,
        final int chunkBase,
        final int globalResultLimit,
        final IBitmap result) {
		final int chunkLimit = getPhysicalSize(null);
		int globalRow;
		if (globalResultLimit != 0) {
			int resultSize = result.cardinality();
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				final int explicitRow = getExplicitRow(globalRow - chunkBase);
				// Deletion is tested right after the mapping lookup and before the set lookup, so
				// deleted rows never reach the set.
				if (explicitRow != -1 && !deleted.get(globalRow)
						&& matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
					if (++resultSize >= globalResultLimit) {
						return;
					}
				}
			}
		} else {
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				final int explicitRow = getExplicitRow(globalRow - chunkBase);
				if (explicitRow != -1 && !deleted.get(globalRow)
						&& matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		}
	}

	private void findExplicitRowsInTransactionMatchingValues(
        final TDoubleSet valueSet,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final int resultLimit,
        final IBitmap result) {
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				// Versions of zero or more match here, as in findImplicitRowsInTransaction and
				// findExplicitRowsInTransaction.
				if (cellVersion >= 0) {
					// The mapping is only read for rows that pass the version test; rows without
					// an explicit row are never set by this helper.
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				if (cellVersion >= 0) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + i);
						if (++resultSize >= resultLimit) {
							return;
						}
					}
				}
			}
		}
	}

	private void findExplicitRowsInTransactionMatchingValues(
        final TDoubleSet valueSet,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IBitmap deleted,
        final int resultLimit,
        final IBitmap result) {
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				final int globalRow = i + chunkBase;
				// The deleted bitmap is indexed by global row, so it is checked at i + chunkBase
				// rather than at i.
				if (cellVersion >= 0L && !deleted.get(globalRow)) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				final int globalRow = i + chunkBase;
				if (cellVersion >= 0L && !deleted.get(globalRow)) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
						if (++resultSize >= resultLimit) {
							return;
						}
					}
				}
			}
		}
	}

	private void findAllRowsMatchingValues(
        final TDoubleSet valueSet,
        final long epoch,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final int resultLimit, // Already adapted to the chunk
        final IBitmap result) {
		// resultLimit has already gone through adaptLimitToChunk, so 0 may mean the caller's limit
		// was lifted because this chunk cannot exceed it. A row that passes the epoch test is set
		// when it is null or when its explicit value is in valueSet, and both branches count
		// toward the same limit.
		final long negEpoch = ~epoch;
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				if (cellVersion > 0L || negEpoch > cellVersion) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow == -1) {
						result.set(chunkBase + i);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				if (cellVersion > 0L || negEpoch > cellVersion) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow == -1) {
						result.set(chunkBase + i);
						if (++resultSize >= resultLimit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + i);
						if (++resultSize >= resultLimit) {
							return;
						}
					}
				}
			}
		}
	}

	private void findAllRowsMatchingValues(
        final TDoubleSet valueSet,
        final int chunkBase,
        final IIntIterator globalRowFilter,
        final int globalResultLimit,
        final IBitmap result) {
		// Uses capacity() as its bound, unlike the explicit-only filter helpers, which use
		// getPhysicalSize(null).
		final int chunkLimit = capacity();
		int globalRow;
		if (globalResultLimit != 0) {
			int resultSize = result.cardinality();
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				final int explicitRow = getExplicitRow(globalRow - chunkBase);
				if (explicitRow == -1) {
					result.set(globalRow);
					if (++resultSize >= globalResultLimit) {
						return;
					}
				} else if (matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
					if (++resultSize >= globalResultLimit) {
						return;
					}
				}
			}
		} else {
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				final int explicitRow = getExplicitRow(globalRow - chunkBase);
				if (explicitRow == -1) {
					result.set(globalRow);
				} else if (matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		}
	}

	private void findAllRowsInTransactionMatchingValues(
        final TDoubleSet valueSet,
        final IIntIterator globalRowFilter,
        final IBitmap deleted,
        final int chunkBase,
        final int globalResultLimit,
        final IBitmap result) {
		// Only the deleted bitmap filters rows before the null-or-member test; no version is read.
		final int chunkLimit = capacity();
		int globalRow;
		if (globalResultLimit != 0) {
			int resultSize = result.cardinality();
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				if (!deleted.get(globalRow)) {
					final int explicitRow = getExplicitRow(globalRow - chunkBase);
					if (explicitRow == -1) {
						result.set(globalRow);
						if (++resultSize >= globalResultLimit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
						if (++resultSize >= globalResultLimit) {
							return;
						}
					}
				}
			}
		} else {
			while (globalRowFilter.hasNext() && ((globalRow = globalRowFilter.peek() - chunkBase) < chunkLimit)) {
				globalRow = globalRowFilter.next();
				if (!deleted.get(globalRow)) {
					final int explicitRow = getExplicitRow(globalRow - chunkBase);
					if (explicitRow == -1) {
						result.set(globalRow);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	private void findAllRowsInTransactionMatchingValues(
        final TDoubleSet valueSet,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final int resultLimit,
        final IBitmap result) {
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				// Rows with a version of zero or more are kept, matching the other in-transaction
				// helpers.
				if (cellVersion >= 0L) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow == -1) {
						result.set(chunkBase + i);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + i);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				if (cellVersion >= 0L) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow == -1) {
						result.set(chunkBase + i);
						if (++resultSize >= resultLimit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(chunkBase + i);
						if (++resultSize >= resultLimit) {
							return;
						}
					}
				}
			}
		}
	}

	private void findAllRowsInTransactionMatchingValues(
        final TDoubleSet valueSet,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IBitmap deleted,
        final int resultLimit,
        final IBitmap result) {
		if (resultLimit == 0) {
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				final int globalRow = i + chunkBase;
				// A row must be live and absent from the deleted bitmap at its global row before
				// the null-or-member test runs.
				if (cellVersion >= 0L && !deleted.get(globalRow)) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow == -1) {
						result.set(globalRow);
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int i = 0; i < chunkLimit; i++) {
				final long cellVersion = version.readLong(i);
				final int globalRow = i + chunkBase;
				if (cellVersion >= 0L && !deleted.get(globalRow)) {
					final int explicitRow = getExplicitRow(i);
					if (explicitRow == -1) {
						result.set(globalRow);
						if (++resultSize >= resultLimit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet)) {
						result.set(globalRow);
						if (++resultSize >= resultLimit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 (no limit) when the caller had no limit, or when the rows still allowed cover a
	 * full chunk; otherwise the caller's limit is kept. With chunkSize 50: a limit of 100 with 10
	 * rows set and chunkLimit 50 gives 90 >= 50, so 0; with 70 rows set, 30 < 50 keeps 100; with
	 * chunkLimit 20, 100 is kept without comparing.
	 */
	private int adaptLimitToChunk(final int globalResultLimit, final int currentResultSize, final int chunkLimit) {
		if (globalResultLimit == 0) {
			return globalResultLimit;
		}
		// A chunk filled below chunkSize keeps the caller's limit, even when the room left is
		// larger.
		if (chunkLimit < this.chunkSize) {
			// The current chunk is not full: keep the limit
			return globalResultLimit;
		}
		final int entriesToFill = globalResultLimit - currentResultSize;
		if (entriesToFill >= chunkLimit) {
			// If the remaining filling space in the result is larger than what we will add to it in this
			// chunk, we open the limit
			return 0; // No limit
		}
		// If the current chunk has less than wanted, then we will need to limit the bit count at the end
		// to avoid filling the result with more rows than the limit.
		return globalResultLimit;
	}

	/**
	 * The filter forms have no chunkLimit, so the room left is compared with chunkSize. A limit of
	 * 100 with 60 rows set leaves 40: the limit stays 100 when chunkSize is 50 and is lifted to 0
	 * when chunkSize is 32.
	 */
	private int adaptLimitToChunk(final int globalResultLimit, final int currentResultSize) {
		if (globalResultLimit == 0) {
			return globalResultLimit;
		}
		final int entriesToFill = globalResultLimit - currentResultSize;
		if (entriesToFill >= this.chunkSize) {
			return 0; // No limit
		}
		// If the current chunk has less than wanted, then we will need to limit the bit count at the end
		// to avoid filling the result with more rows than the limit.
		return globalResultLimit;
	}

	/**
	 * The explicit double is read once and looked up in the primitive set, so no value is boxed
	 * for each row.
	 */
	private boolean matchExplicitValue(final int explicitRow, final TDoubleSet valueSet) {
		return valueSet.contains(getExplicitValue(explicitRow));
	}



	/* COMPRESSION */

	@Override
	public IChunk<Double> compress(
        final IRowMapping explicitRows,
        final int[] lengths,
        final int sparseChunkCapacity,
        final IChunkFactory<Double> chunkFactory) {
		// An identity mapping of explicit rows leaves nothing to drop, so this same instance is
		// returned. Any other mapping goes to the inherited sparseChunkCompression with the given
		// lengths, capacity and factory.
		if (explicitRows == IdentityRowMapping.INSTANCE) {
			// Nothing to compress: this chunk is kept as is
			return this;
		}
		return sparseChunkCompression(explicitRows, lengths, sparseChunkCapacity, chunkFactory);
	}

	/**
	 * Every call throws IllegalStateException, whatever the arguments.
	 */
	@Override
	public IFrequentValueChunk<Double> createFrequentValueChunk(
		final int chunkCapacity,
		final Double frequentValue,
		final IChunk<Double> values,
		final IRowMapping mapping,
		final boolean chunkMemorizedActiveVersions) {
		/*
		 * This chunk is already a frequent value chunk: building one from another shouldn't be allowed.
		 */
		throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
	}

	@Override
	public IChunk<Double> compressAsNotNullable(
        final IRowMapping explicitRows,
        final int[] lengths,
        final int sparseChunkCapacity,
        final IChunkFactory<Double> chunkFactory) {
		// Delegates unchanged, so both forms return this instance for an identity mapping and a
		// sparse compression otherwise.
		return compress(explicitRows, lengths, sparseChunkCapacity, chunkFactory);
	}

}

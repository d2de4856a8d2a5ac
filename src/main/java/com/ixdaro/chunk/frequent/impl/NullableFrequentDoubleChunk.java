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
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import gnu.trove.set.TDoubleSet;
import gnu.trove.set.hash.TDoubleHashSet;

import java.util.Set;

/**
 * Chunk which stores a single frequent value implicitly, and stores the explicit values of the other rows in an
 * underlying chunk. Supports nullable version of a {@link IChunkDouble}.
 */
public class NullableFrequentDoubleChunk extends AChunk<Double> implements IFrequentValueChunk<Double>, IChunkDouble,
		IChunkNullable<Double> {

	/** Size of the chunk  */
	protected final int chunkSize;

	/** {@link IChunk} storing only the values behind exceptions to the frequent value. */
	protected final IChunk<Double> explicitValues;

	/** {@link IRowMapping} from the rows of this chunk to the lines of the explicit values chunk. */
	protected final IRowMapping mapping;

	/** Frequent value implicitly stored in this chunk. */
	protected final double implicitValue;

	/**
	 * Constructor for {@link NullableFrequentDoubleChunk}.
	 *
	 * @param chunkSize Size of the chunk
	 * @param explicitValuesChunk {@link IChunk} that stores the values behind exceptions
	 * @param implicitValue Frequent value implicitly stored in this chunk
	 * @param mapping {@link IRowMapping}
	 */
	public NullableFrequentDoubleChunk(
			final int chunkSize,
			final IChunk<Double> explicitValuesChunk,
			final double implicitValue,
			final IRowMapping mapping)
			{
		// No argument is checked. chunkSize is both the capacity and the bound used when adapting
		// limits.
		this.chunkSize = chunkSize;
		this.explicitValues = explicitValuesChunk;
		this.mapping = mapping;
		this.implicitValue = implicitValue;
			}

	/** {@inheritDoc} */
	@Override
	public boolean isDead() {
		// This chunk never reports itself dead.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	static Runnable destroyer(NullableFrequentDoubleChunk sc) {
		// Both cleaners are obtained before merging, so the merged cleaner covers the explicit
		// chunk and the mapping.
		final Runnable r1 = sc.explicitValues.destroy();
		final Runnable r2 = sc.mapping.destroy();
		return ActiveCollector.merge(r1, r2);
	}

	@Override
	public Runnable replaceBy(IChunk<?> replacement) {
		// Replacing a chunk by itself must release nothing.
		if (this == replacement) {
			return ActiveCollector.EMPTY_CLEANER;
		} else if (replacement instanceof NullableFrequentDoubleChunk) {
			// When the replacement is of the same class, this explicit chunk is replaced by the
			// replacement's explicit chunk. Only this mapping is destroyed; the replacement keeps
			// its own.
			final Runnable explicitValuesReplace = this.explicitValues.replaceBy(
					((NullableFrequentDoubleChunk) replacement).explicitValues);
			final Runnable mappingDestroy = this.mapping.destroy();
			return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
		} else {
			// Any other replacement shares no part, so both the explicit chunk and the mapping are
			// destroyed.
			return destroy();
		}
	}

	@Override
	public Runnable destroyNullFlags() {
		// Only a nullable explicit chunk has null flags to drop; otherwise there is nothing to
		// clean.
		if (this.explicitValues instanceof IChunkNullable<?>) {
			return ((IChunkNullable<?>) this.explicitValues).destroyNullFlags();
		} else {
			return ActiveCollector.EMPTY_CLEANER;
		}
	}

	/** {@inheritDoc} */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The explicit chunk and the mapping are reported as children, so their memory appears
		// under this chunk. The length attribute is always 0.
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

	private long getShallowOnHeap() {
		// Counts a 16-byte header plus 8 bytes for implicitValue, 24 in all. chunkSize and the
		// references to the explicit chunk and the mapping are not added.
		long footprint = 16L;
		footprint += 8L; // implicitValue
		return footprint;
	}

	/** {@inheritDoc} */
	@Override
	protected long getOffHeapMemoryUsed() {
		// Only the explicit chunk's retained memory is counted here; the mapping is not included.
		return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
	}

	/** {@inheritDoc} */
	@Override
	protected long getOnHeapMemoryUsed() {
		return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
	}

	/**
	 * Returns whether the given value is the one that is implicitly stored in this {@link NullableFrequentDoubleChunk}
	 * or not.
	 *
	 * @param value the value to check
	 * @return true if the implicit value equals the given value, false otherwise
	 */
	private boolean isImplicitValue(final Object value) {
		// A null value is never the implicit value, since that is a primitive double. The cast
		// unboxes, so a non-null value that is not a Double throws ClassCastException. The double
		// == comparison means a NaN implicit value never matches, and 0.0 matches -0.0.
		return value != null && this.implicitValue == (double) value;
	}

	/**
	 * Returns the value at the given row in the explicit values chunk.
	 *
	 * @param explicitRow line in the explicit values chunk (must be non null)
	 * @return value stored at the given line
	 */
	private double getExplicitValue(int explicitRow) {
		return this.explicitValues.readDouble(explicitRow);
	}

	/**
	 * Returns whether the value stored at the given explicit row matches the given value.
	 *
	 * @param explicitRow line in the explicit chunk
	 * @param value to compare with
	 * @return true if the explicit value stored at the given explicit row equals the given value, false otherwise
	 */
	private boolean equalsToExplicitValue(final int explicitRow, final Object value) {
		// A null search value matches only a null line, and a non-null value never matches a null
		// line.
		final boolean isExplicitNull = this.explicitValues.isNull(explicitRow);
		if (value == null) {
			return isExplicitNull;
		} else if (isExplicitNull) {
			return false;
		} else {
			return this.explicitValues.readDouble(explicitRow) == (double) value;
		}
	}

	/**
	 * Returns the line in the explicit values chunk containing the value associated with the given row.
	 *
	 * @param position index of a row
	 * @return line in the explicit values chunk, -1 if the exceptions chunk does not contain a value for this row.
	 */
	private int getExplicitRow(final int position) {
		// -1 marks a row absent from the mapping, which holds the implicit value. Any other result
		// is a line in explicitValues.
		return this.mapping.getOrDefault(position, -1);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isNull(final int position) {
		final int explicitRow = getExplicitRow(position);
		// Rows holding the implicit value are never null.
		if (explicitRow == -1) {
			return false; // not null
		} else {
			return this.explicitValues.isNull(explicitRow);
		}
	}

	/** {@inheritDoc} */
	@Override
	public double readDouble(final int position) {
		final int explicitRow = getExplicitRow(position);
		// Null explicit lines are not checked here; the double returned for them is whatever
		// explicitValues.readDouble gives. Callers that must see nulls use isNull or read.
		if (explicitRow == -1) {
			return this.implicitValue;
		} else {
			return getExplicitValue(explicitRow);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Double read(final int position) {
		final int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			// The implicit value is boxed, so it never comes back as null.
			return this.implicitValue;
		} else {
			// Null is checked first so that a null explicit line is not read as a number.
			return this.explicitValues.isNull(explicitRow)
					? null
							: getExplicitValue(explicitRow);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final int position, final double value) {
		final int explicitRow = getExplicitRow(position);
		// An explicit null line never equals any double, even one equal to the implicit value.
		if (explicitRow == -1) {
			return this.implicitValue == value;
		} else if (this.explicitValues.isNull(explicitRow)) {
			return false;
		} else {
			return getExplicitValue(explicitRow) == value;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void transfer(
			final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		// rowsMapping holds interleaved (from, to) pairs, so it needs at least 2 * numRows
		// entries. With numRows 2 and {3, 0, 7, 1}, row 3 goes to destination row 0 and row 7 to
		// destination row 1.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];

			final int explicitRow = getExplicitRow(from);

			// Rows absent from the mapping receive the implicit value. An explicit null goes
			// through write(..., null), since writeDouble cannot carry null.
			if (explicitRow == -1) {
				// Implicit value
				destination.writeDouble(to, destinationColumn, this.implicitValue);
			} else if (!this.explicitValues.isNull(explicitRow)) {
				// Not null
				destination.writeDouble(to, destinationColumn, this.explicitValues.readDouble(explicitRow));
			} else {
				// Null
				destination.write(
						to,
						destinationColumn,
						null);
			}
		}
	}

	/**
	 * Throws an exception when trying to use an unsupported write operation.
	 */
	private void throwUnsupportedWriteOperation() {
		// Every writer, reset included, ends here: this chunk is read-only once built.
		throw new UnsupportedOperationException(getClass().getSimpleName()
				+ " should only exist after compression of a full chunk. It does not support writing.");
	}

	/** {@inheritDoc} */
	@Override
	public void reset() {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void write(final int position, final Object value) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void writeBoolean(final int position, final boolean value) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void writeInt(final int position, final int value) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void writeLong(final int position, final long value) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void writeDouble(final int position, final double value) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void writeFloat(final int position, final float value) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void addLong(final int position, final long addedValue) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void addInt(final int position, final int addedValue) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void addDouble(final int position, final double addedValue) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void addFloat(final int position, final float addedValue) {
		throwUnsupportedWriteOperation();
	}

	/** {@inheritDoc} */
	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		throwUnsupportedWriteOperation();
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Only the identity mapping, or none, is accepted, so chunk rows are read at their own
		// positions. This parameter shadows the field; getExplicitRow still looks rows up through
		// this.mapping.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// A value equal to the implicit value is looked for only among rows absent from the
		// mapping. Any other value, null included, is looked for only among explicit lines.
		if (isImplicitValue(value)) {
			findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRows(value, epoch, version, chunkBase, chunkLimit, limit, result);
		}
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// This overload takes no limit; every match within chunkLimit rows is set.
		assert limit == 0;
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, chunkLimit, result);
		} else {
			findExplicitRows(value, chunkBase, chunkLimit, result);
		}
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping, final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, filter, limit, result);
		} else {
			findExplicitRows(value, chunkBase, filter, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(value)) {
			findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(value)) {
			findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, deletions, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, filter, deletions, limit, result);
		} else {
			findExplicitRows(value, chunkBase, filter, deletions, limit, result);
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
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Unpack the given set of values
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		// Search values are split three ways: the implicit value, non-null doubles that go into
		// matches, and null. A value equal to the implicit value is never added to matches.
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			} else {
				containsExplicitNull = true;
			}
		}
		// An empty values set reaches this branch with containsImplicitValue false, so result is
		// left untouched.
		if (matches.isEmpty() && !containsExplicitNull) { // all values match the implicit value
			if (containsImplicitValue) {
				findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
			}
		} else if (!containsImplicitValue) { // the searched values never match the implicit value
			// Without the implicit value in the set, rows absent from the mapping can never match
			// and only explicit lines are tested.
			findExplicitRowsMatchingValues(matches, containsExplicitNull, epoch, version, chunkBase, chunkLimit, limit, result);
		} else { // we may match the implicit value
			// The limit is relaxed to 0 when the whole chunk fits in what is left, so the combined
			// scan can skip counting.
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsMatchingValues(matches, containsExplicitNull, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
		}
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// This overload takes no limit.
		assert limit == 0;

		// Unpack the given set of values
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			} else {
				containsExplicitNull = true;
			}
		}

		if (matches.isEmpty() && !containsExplicitNull) { // all values match the implicit value
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, chunkLimit, result);
			}
		} else if (!containsImplicitValue) { // the searched values never match the implicit value
			findExplicitRowsMatchingValues(matches, containsExplicitNull, chunkBase, chunkLimit, result);
		} else { // we may match the implicit value
			// With no limit the implicit and explicit scans can run one after the other; each only
			// adds bits to result.
			findImplicitRows(chunkBase, chunkLimit, result);
			findExplicitRowsMatchingValues(matches, containsExplicitNull, chunkBase, chunkLimit, result);
		}
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Unpack the given set of values
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			} else {
				containsExplicitNull = true;
			}
		}

		if (matches.isEmpty() && !containsExplicitNull) { // all values match the implicit value
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, filter, limit, result);
			}
		} else if (!containsImplicitValue) { // the searched values never match the implicit value
			findExplicitRowsMatchingValues(matches, containsExplicitNull, chunkBase, filter, limit, result);
		} else { // we may match the implicit value
			// With a filter, no chunkLimit is known, so the two-argument form measures against the
			// chunk size.
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
			findAllRowsMatchingValues(matches, containsExplicitNull, chunkBase, filter, limitForChunk, result);
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Unpack the given set of values
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			} else {
				containsExplicitNull = true;
			}
		}
		if (matches.isEmpty() && !containsExplicitNull) { // all values match the implicit value
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
			}
		} else if (!containsImplicitValue) { // the searched values never match the implicit value
			findExplicitRowsInTransactionMatchingValues(matches, containsExplicitNull, version, chunkBase, chunkLimit, limit, result);
		} else { // we may match the implicit value
			// Same relaxation as in findRowsInSet: a full chunk that fits within the remaining
			// limit is scanned without counting.
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsInTransactionMatchingValues(matches, containsExplicitNull, version, chunkBase, chunkLimit, limitForChunk, result);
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
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Unpack the given set of values
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			} else {
				containsExplicitNull = true;
			}
		}
		if (matches.isEmpty() && !containsExplicitNull) { // all values match the implicit value
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
			}
		} else if (!containsImplicitValue) { // the searched values never match the implicit value
			findExplicitRowsInTransactionMatchingValues(matches, containsExplicitNull, version, chunkBase, chunkLimit, deletions, limit, result);
		} else { // we may match the implicit value
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsInTransactionMatchingValues(matches, containsExplicitNull, version, chunkBase, chunkLimit, deletions, limitForChunk, result);
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

		// Unpack the given set of values
		final TDoubleSet matches = new TDoubleHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (final Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((double) value);
			} else {
				containsExplicitNull = true;
			}
		}
		if (matches.isEmpty() && !containsExplicitNull) { // all values match the implicit value
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(filter, deletions, chunkBase, limit, result);
			}
		} else if (!containsImplicitValue) { // the searched values never match the implicit value
			findExplicitRowsInTransactionMatchingValues(matches, containsExplicitNull, filter, deletions, chunkBase, limit, result);
		} else { // we may match the implicit value
			// The filtered form again measures against the chunk size.
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
			findAllRowsInTransactionMatchingValues(matches, containsExplicitNull, filter, deletions, chunkBase, limitForChunk, result);
		}
	}

	/**
	 * Finds rows in the given chunk that match the implicitly stored value, within a transaction.
	 *
	 * @param version {@link IChunkLong} of the row versions
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findImplicitRowsInTransaction(
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				// In this transaction scan, version 0 is accepted (>= 0) and no epoch test is
				// made; every negative version is skipped.
				if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			// The limit counts rows already in result, so a partly filled bitmap leaves room for
			// fewer new rows. Each set counts as one, even if that bit was already set.
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						// Returning here leaves the rest of the chunk unscanned once the limit is
						// reached.
						return;
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the implicitly stored value, within a transaction, and outside the given
	 * deletions {@link IBitmap}.
	 *
	 * @param version {@link IChunkLong} of the row versions
	 * @param deletions {@link IBitmap} of all rows deleted in the store behind the model
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findImplicitRowsInTransaction(
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				// Version 0 is accepted here too; the row must also be outside deletions and
				// absent from the mapping.
				if (version.readLong(chunkRow) >= 0
						&& !deletions.get(globalRow)
						&& getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0
						&& !deletions.get(globalRow)
						&& getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the implicitly stored value, within a transaction, and outside the given
	 * deletions {@link IBitmap}.
	 *
	 * @param filter {@link IIntIterator} of rows to consider in the chunk
	 * @param deletions {@link IBitmap} of all rows deleted in the store behind the model
	 * @param chunkBase row position of the chunk in which to search
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findImplicitRowsInTransaction(
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final int limit,
			final IBitmap result) {
		final int capacity = capacity();
		int chunkRow;
		int globalRow;
		if (limit != 0) {
			int resultSize = result.cardinality();
			// Peeking before next() leaves the first row past this chunk in the filter for the
			// following chunk. The filter must be ascending and already at or past chunkBase: a
			// smaller row gives a negative chunk row, which still passes the capacity test.
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				// No version is read in this filtered form; only deletions and the mapping decide.
				if (!deletions.get(globalRow)
						&& getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given value, within a transaction, and store them in the given
	 * result {@link IBitmap}.
	 *
	 * @param match {@link Object | value} to match with
	 * @param version {@link IChunkLong} of the row versions
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRowsInTransaction(
			final Object match,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		final Object value = match;
		int chunkRow;
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				// Version 0 is accepted; rows absent from the mapping are skipped, because they
				// hold the implicit value.
				if (version.readLong(chunkRow) >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given value, within a transaction, and outside the given deletions
	 * {@link IBitmap}, and store them in the given result {@link IBitmap}.
	 *
	 * @param match {@link Object | value} to match with
	 * @param version {@link IChunkLong} of the row versions
	 * @param deletions {@link IBitmap} of all rows deleted in the store behind the model
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRowsInTransaction(
			final Object match,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IBitmap deletions,
			final int limit,
			final IBitmap result) {
		final Object value = match;
		int chunkRow;
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				// Both the version and deletions are checked before the mapping lookup.
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the implicitly stored value and store them into the given result
	 * {@link IBitmap}.
	 *
	 * @param epoch identifier used to check rows validity within a transaction
	 * @param version {@link IChunkLong} of the row versions
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findImplicitRows(
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		// Complementing the epoch once lets each row be tested with a single comparison, with no
		// per-row complement of its version.
		final long negEpoch = ~epoch; // reference for negative epoch check (for added rows within the same transaction)
		int resultSize = result.cardinality();
		int chunkRow;
		// A counted scan is needed only when fewer rows are still allowed than the chunk holds; a
		// zero limit also takes the uncounted loop. With limit 100, 40 rows already in result and
		// chunkLimit 50, 60 is not below 50, so every implicit row is set without checking the
		// limit.
		if (limit != 0 && limit - resultSize < chunkLimit) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				// Keeps rows with a positive version, and rows with a negative version v where ~v
				// > epoch. Testing ~epoch > v is the same check with both sides complemented. With
				// epoch 5, ~epoch is -6: version -7 passes (~-7 is 6), while versions -6, -3 and 0
				// are skipped. Version 0 never passes this test.
				if (rowVersion > 0 || negEpoch > rowVersion) {
					if (getExplicitRow(chunkRow) == -1) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					if (getExplicitRow(chunkRow) == -1) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the implicitly stored value, and store them in the given result
	 * {@link IBitmap}.
	 *
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findImplicitRows(
			final int chunkBase,
			final int chunkLimit,
			final IBitmap result) {
		int chunkRow;
		for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
			// Every row below chunkLimit that is absent from the mapping is set, with no version
			// check.
			if (getExplicitRow(chunkRow) == -1) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the implicitly stored value, and store them in the given result
	 * {@link IBitmap}.
	 *
	 * @param chunkBase row position of the chunk in which to search
	 * @param filter {@link IIntIterator} of rows to consider in the chunk
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findImplicitRows(
			final int chunkBase,
			final IIntIterator filter,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		int globalRow;
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			// Same peek-then-next scan, bounded by getPhysicalSize(null) rather than capacity().
			// The first row at or past that bound ends the scan and stays in the filter.
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the implicitly stored value, outside the given deletions
	 * {@link IBitmap}, and store them in the given result {@link IBitmap}.
	 *
	 * @param chunkBase row position of the chunk in which to search
	 * @param filter {@link IIntIterator} of rows to consider in the chunk
	 * @param deletions {@link IBitmap} of all rows deleted in the store behind the model
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findImplicitRows(
			final int chunkBase,
			final IIntIterator filter,
			final IBitmap deletions,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		int globalRow;
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
					// chunkBase + chunkRow is the same global row just taken from the filter.
					result.set(chunkBase + chunkRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
					result.set(chunkBase + chunkRow);
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given value and store them into the given result {@link IBitmap}.
	 *
	 * @param match {@link Object | value} to match with
	 * @param epoch identifier used to check rows validity within a transaction
	 * @param version {@link IChunkLong} of the row versions
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRows(
			final Object match,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		final Object value = match;
		final long negEpoch = ~epoch; // reference for negative epoch check (for added rows within the same transaction)
		int chunkRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				// Same epoch test as in findImplicitRows; the row must also be explicit and equal
				// to the value.
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given value, and store them in the given result {@link IBitmap}.
	 *
	 * @param match {@link Object | value} to match with
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRows(
			final Object match,
			final int chunkBase,
			final int chunkLimit,
			final IBitmap result) {
		final Object value = match;
		int chunkRow;
		// No version or epoch is checked in this form; every row below chunkLimit is considered.
		for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
			final int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given value, and store them in the given result {@link IBitmap}.
	 *
	 * @param match {@link Object | value} to match with
	 * @param chunkBase row position of the chunk in which to search
	 * @param filter {@link IIntIterator} of rows to consider in the chunk
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRows(
			final Object match,
			final int chunkBase,
			final IIntIterator filter,
			final int limit,
			final IBitmap result) {
		final Object value = match;
		int chunkRow;
		int globalRow;
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given value, outside the given deletions {@link IBitmap}, and store
	 * them in the given result {@link IBitmap}.
	 *
	 * @param match {@link Object | value} to match with
	 * @param chunkBase row position of the chunk in which to search
	 * @param filter {@link IIntIterator} of rows to consider in the chunk
	 * @param deletions {@link IBitmap} of all rows deleted in the store behind the model
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRows(
			final Object match,
			final int chunkBase,
			final IIntIterator filter,
			final IBitmap deletions,
			final int limit,
			final IBitmap result) {
		final Object value = match;
		int chunkRow;
		int globalRow;
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				// The line is looked up from the peeked row before next() advances the filter;
				// both refer to the same row.
				final int explicitRow = getExplicitRow(chunkRow);
				globalRow = filter.next();
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int explicitRow = getExplicitRow(chunkRow);
				globalRow = filter.next();
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given values, and store them into the given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param epoch identifier used to check rows validity within a transaction
	 * @param version {@link IChunkLong} of the row versions
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRowsMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		final long negEpoch = ~epoch; // reference for negative epoch check (for added rows within the same transaction)
		int chunkRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				// Same epoch test; only explicit lines are checked against the set.
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given values, and store them into the given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRowsMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final int chunkBase,
			final int chunkLimit,
			final IBitmap result) {
		int chunkRow;
		for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
			final int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given values, and store them in the given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param chunkBase row position of the chunk in which to search
	 * @param filter {@link IIntIterator} of rows to consider in the chunk
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRowsMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final int chunkBase,
			final IIntIterator filter,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		int globalRow;
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given values, outside the given deletions {@link IBitmap}, and store
	 * them into the given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param filter {@link IIntIterator} of rows to consider in the chunk
	 * @param deletions {@link IBitmap} of all rows deleted in the store behind the model
	 * @param chunkBase row position of the chunk in which to search
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRowsInTransactionMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		int globalRow;
		final int capacity = getPhysicalSize(null);
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && !deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given values, within a transaction, and store them in the given
	 * result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param version {@link IChunkLong} of the row versions
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRowsInTransactionMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				// Only versions of zero or more pass here; negative versions are skipped.
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match the given values, within a transaction, and outside the given deletions
	 * {@link IBitmap}, and store them in the given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param version {@link IChunkLong} of the row versions
	 * @param deletions {@link IBitmap} of all rows deleted in the store behind the model
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findExplicitRowsInTransactionMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IBitmap deletions,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				// Versions of zero or more only, and the row must be outside deletions.
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match any of the given values (implicit and explicit) and store them into the
	 * given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param epoch identifier used to check rows validity within a transaction
	 * @param version {@link IChunkLong} of the row versions
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findAllRowsMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		final long negEpoch = ~epoch; // reference for negative epoch check (for added rows within the same transaction)
		int chunkRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				// Same epoch test, applied before the mapping lookup.
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					// Rows absent from the mapping always match here, because callers reach this
					// only when the set holds the implicit value.
					if (explicitRow == -1) {
						result.set(chunkBase + chunkRow);
					} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match any of the given values (implicit and explicit), and store them into the
	 * given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param chunkBase row position of the chunk in which to search
	 * @param filter {@link IIntIterator} of rows to consider in the chunk
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findAllRowsMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final int chunkBase,
			final IIntIterator filter,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		int globalRow;
		final int capacity = capacity();
		if (limit != 0) {
			int resultSize = result.cardinality();
			// Bounded by capacity(); the scan stops at the first filtered row past this chunk,
			// which stays in the filter.
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				// An implicit row counts toward the limit exactly like a matching explicit line.
				if (explicitRow == -1) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow == -1) {
					result.set(globalRow);
				} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
					result.set(globalRow);
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match any of the given values (implicit and explicit), outside the given
	 * deletions {@link IBitmap}, and store them into the given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param filter {@link IIntIterator} of rows to consider in the chunk
	 * @param deletions {@link IBitmap} of all rows deleted in the store behind the model
	 * @param chunkBase row position of the chunk in which to search
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findAllRowsInTransactionMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		int globalRow;
		final int capacity = capacity();
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				// Deleted rows are skipped before any lookup; they still advance the filter.
				if (!deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		} else {
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				globalRow = filter.next();
				if (!deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(globalRow);
					} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match any of the given values (implicit and explicit), within a transaction,
	 * and store them into the given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param version {@link IChunkLong} of the row versions
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findAllRowsInTransactionMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				// Versions of zero or more only. Rows absent from the mapping match at once,
				// because this is reached only when the set holds the implicit value.
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(chunkBase + chunkRow);
					} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds rows in the given chunk that match any of the given values (implicit and explicit), within a transaction,
	 * and outside the given deletions {@link IBitmap}, and store them into the given result {@link IBitmap}.
	 *
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 * @param version {@link IChunkLong} of the row versions
	 * @param deletions {@link IBitmap} of all rows deleted in the store behind the model
	 * @param chunkBase row position of the chunk in which to search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 * @param limit maximum number of rows to search for
	 * @param result {@link IBitmap} in which to store the matching rows
	 */
	private void findAllRowsInTransactionMatchingValues(
			final TDoubleSet valueSet,
			final boolean containsExplicitNull,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IBitmap deletions,
			final int limit,
			final IBitmap result) {
		int chunkRow;
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				// Versions of zero or more outside deletions only.
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(globalRow);
					} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					} else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
						++resultSize;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Adapts the search limit to the searched chunk depending on the number of rows left to explore in it.
	 *
	 * @param limit maximum number of rows to search for
	 * @param currentResultSize number of rows already found for the search
	 * @param chunkLimit number of rows in the chunk, may be lower than the chunk size
	 *
	 * @return adapted search limit
	 */
	private int adaptLimitToChunk(final int limit, final int currentResultSize, final int chunkLimit) {
		// A zero limit already means unbounded and is passed through.
		if (limit == 0) {
			return limit;
		} else if (chunkLimit < this.chunkSize) {
			return limit;
		} else {
			// For a full chunk, returns 0 (no limit) when every row of the chunk could be added
			// without passing the limit, so the scan can skip counting. With limit 1000, 200 rows
			// already found and chunkLimit 512, 800 >= 512 gives 0. With 900 found, 100 < 512
			// keeps 1000.
			final int entriesToFill = limit - currentResultSize;
			if (entriesToFill >= chunkLimit) {
				return 0;
			} else {
				return limit;
			}
		}
	}

	/**
	 * Adapts the search limit to the searched chunk depending on the number of rows left to explore in it.
	 *
	 * @param limit maximum number of rows to search for
	 * @param currentResultSize number of rows already found for the search
	 *
	 * @return adapted search limit
	 */
	private int adaptLimitToChunk(final int limit, final int currentResultSize) {
		if (limit == 0) {
			return limit;
		} else {
			// Same rule as the three-argument form, but measured against the chunk size, because a
			// filtered scan has no row count. With limit 600, 100 rows found and chunkSize 256,
			// 500 >= 256 gives 0.
			final int entriesToFill = limit - currentResultSize;
			if (entriesToFill >= this.chunkSize) {
				return 0; // the whole chunk fits within the remaining limit
			} else {
				return limit;
			}
		}
	}

	/**
	 * Returns whether the value in the explicit chunk at the given line matches the given values or not.
	 *
	 * @param explicitRow line to consider in the explicit chunk
	 * @param valueSet {@link TDoubleSet} of values to match with
	 * @param containsExplicitNull true if the set of values to match contains a null value
	 *
	 * @return true if the explicit value stored at the given row matches the given values
	 */
	private boolean matchExplicitValue(
			final int explicitRow,
			final TDoubleSet valueSet,
			final boolean containsExplicitNull) {
		// A null line matches only when the searched set contained null. Any other line has its
		// double looked up in the set.
		return this.explicitValues.isNull(explicitRow) ? containsExplicitNull : valueSet.contains(getExplicitValue(explicitRow));
	}

	@Override
	public IChunk<Double> compress(final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			IChunkFactory<Double> defaultChunkCreator) {
		// An identity mapping keeps every row in place, so this chunk is returned unchanged.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}

		return sparseChunkCompression(
				mapping,
				arrayMapping,
				newChunkSize,
				defaultChunkCreator);
	}

	@Override
	public IFrequentValueChunk<Double> createFrequentValueChunk(final int chunkSize,
			final Double frequentValue,
			final IChunk<Double> underlyingChunk,
			final IRowMapping mapping,
			final boolean hasNullValues) {
		// A frequent-value chunk is never nested inside another one.
		throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
	}

	@Override
	public IChunk<Double> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping,
			int newChunkSize, IChunkFactory<Double> defaultChunkCreator) {
		// Handled exactly like compress; no separate non-nullable form is built here.
		return compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

}

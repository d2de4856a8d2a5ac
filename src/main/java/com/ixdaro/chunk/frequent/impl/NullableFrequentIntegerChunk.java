/*
 * Serves reads and searches over a read-only column of nullable ints. The column is stored as one
 * implicit frequent value plus a side chunk of exceptions. A row mapping sends each position that
 * differs from the frequent value to a row of the explicit chunk. Positions the mapping lacks read
 * as the frequent value and are never null. Every read, the transfer to a table and every find
 * method first calls getExplicitRow, then uses implicitValue or delegates to explicitValues. The
 * find methods split each query into an implicit part and an explicit part, and set matching
 * global rows (chunkBase plus chunk row) in a result bitmap; each write and add method shown
 * throws UnsupportedOperationException.
 */
package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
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

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Set;

/**
 * Implementation of a chunk dedicated to store primitive integers (with null possibility).
 *
 * The data are stored with a sparse structure (frequent-value compression).
 * The frequent value is know by the chunk and stored in a primitive field.
 * The positions of the different elements which do not hold this value
 * are is stored in a row mapping.
 *
 * The reading methods are then redirected to the right place.
 *
 */
@SuppressWarnings("PMD.FinalFieldCouldBeStatic")
public class NullableFrequentIntegerChunk extends AChunk<Integer> implements IFrequentValueChunk<Integer>, IChunkInteger, IChunkNullable<Integer> {

	/** Size of the chunk */
	protected final int chunkSize;

	/** Chunk of NOT FREQUENT values */
	protected final IChunk<Integer> explicitValues;

	/** Mapping between the positions and the place the values are stored in the underlying chunk. */
	protected final IRowMapping mapping;

	/** The known frequent value. */
	protected final int implicitValue;

	/**
	 * Stores the four parts as given, with no checks. chunkSize is what capacity reports and what
	 * adaptLimitToChunk compares against. explicitValuesChunk is indexed by explicit row rather
	 * than by position, and mapping must send each non-frequent position to a row of that chunk.
	 * The find methods rely on the explicit chunk never holding implicitValue itself, because a
	 * search for that value scans only unmapped positions and would miss such a row.
	 */
	public NullableFrequentIntegerChunk(int chunkSize, IChunk<Integer> explicitValuesChunk, int implicitValue, IRowMapping mapping) {
		this.chunkSize = chunkSize;
		this.explicitValues = explicitValuesChunk;
		this.mapping = mapping;
		this.implicitValue = implicitValue;
	}


	/////////////////////////////////////////////////////////////////////////////
	// IChunk
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isDead() {
		// Returns the constant false; the parts are released instead through the Runnable that
		// destroy returns.
		return false;
	}

	/**
	 * Reports the chunkSize given at construction, whatever number of rows are explicit; the
	 * filter-driven scans that call capacity() use it as their upper bound.
	 */
	@Override
	public int capacity() {
		return chunkSize;
	}

	/**
	 * Frees nothing directly; the Runnable built by destroyer releases the explicit chunk and the
	 * mapping when the caller runs it.
	 */
	@Override
	public Runnable destroy() {
		return destroyer(this);

	}

	/**
	 * Merges the cleaners of both owned parts with ActiveCollector.merge, so one run releases the
	 * explicit chunk and the mapping together.
	 */
	static Runnable destroyer(final NullableFrequentIntegerChunk chunk) {
		return ActiveCollector.merge(chunk.explicitValues.destroy(), chunk.mapping.destroy());
	}

	/**
	 * Three cases. Replacing the chunk by itself needs no cleanup, so EMPTY_CLEANER is returned.
	 */
	@Override
	public Runnable replaceBy(final IChunk<?> replacement) {
		if (this == replacement) {
			return ActiveCollector.EMPTY_CLEANER;
		} else if (replacement instanceof NullableFrequentIntegerChunk) {
			// With another chunk of this class, cleanup of the explicit chunk is left to its own
			// replaceBy against the replacement's explicit chunk, while this mapping is always
			// destroyed.
			return ActiveCollector.merge(this.explicitValues.replaceBy(((NullableFrequentIntegerChunk) replacement).explicitValues), this.mapping.destroy());
		} else {
			// Any other kind of replacement gets the full destroy of both parts.
			return destroy();
		}
	}

	/**
	 * Null flags can only live in the explicit chunk, since unmapped rows are never null. The call
	 * is forwarded when that chunk is nullable; otherwise nothing needs freeing.
	 */
	@Override
	public Runnable destroyNullFlags() {
		if (this.explicitValues instanceof IChunkNullable) {
			return ((IChunkNullable<?>) this.explicitValues).destroyNullFlags();
		} else {
			return ActiveCollector.EMPTY_CLEANER;
		}
	}

	/**
	 * The node's own footprint is only the shallow on-heap estimate. The explicit chunk and the
	 * mapping are attached as children, so their memory is counted there and not twice. The
	 * creator classes name both this class and the explicit chunk's class.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(0L, // 0 as the memory used by the Explicit value chunks and the mapping will be added below
						getShallowOnHeap())
				.withChild(this.explicitValues.getMemoryStatistic())
				.withChild(this.mapping.getMemoryStatistic())
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", 0)
				.withCreatorClasses(getClass(), this.explicitValues.getClass())
				.build();
	}

	/**
	 * Starts at 16 bytes and adds 8 for one object reference, so the result is always 24, whatever
	 * the chunk holds.
	 */
	private long getShallowOnHeap() {
		long result = 16L;

		// One object reference
		result += 8L;

		return result;
	}

	/**
	 * Returns only the explicit chunk's retained off-heap bytes, read from a statistic freshly
	 * built on each call.
	 */
	@Override
	protected long getOffHeapMemoryUsed() {
		// mapping and underlying chunks off-heap are counted by the chunks themselves
		return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
	}

	/**
	 * Same approach as the off-heap figure: the explicit chunk's retained on-heap bytes from a
	 * fresh statistic.
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		// mapping and underlying chunks on-heap are counted by the chunks themselves
		return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
	}

	///////////////////////////////////////////////////////////////////////////
	// Private helpers methods
	///////////////////////////////////////////////////////////////////////////

	private boolean isImplicitValue(Object value) {
		// Returns false for null, so a null match always takes the explicit path. A non-null value
		// is cast to Integer and unboxed, so a value of any other type throws ClassCastException.
		// Example with implicitValue 0: value 0 gives true, value 7 gives false.
		return value != null && this.implicitValue == (Integer) value;
	}

	/**
	 * Reads the primitive at an explicit row, which must come from getExplicitRow and must not be
	 * -1. For a null row the result is whatever explicitValues.readInt yields, so callers test
	 * isNull first wherever null matters.
	 */
	private int getExplicitValue(int explicitRow) {
		return explicitValues.readInt(explicitRow);
	}

	/**
	 * Null-aware equality against one explicit row. A null match equals only an explicit null, and
	 * a non-null match never equals an explicit null. Example: if the row holds null, value 3
	 * gives false and value null gives true.
	 */
	private boolean equalsToExplicitValue(int explicitRow, Object value) {
		boolean isExplicitNull = this.explicitValues.isNull(explicitRow);
		if (value == null) {
			return isExplicitNull;
		} else if (isExplicitNull) {
			return false;
		} else {
			return this.explicitValues.readInt(explicitRow) == (Integer) value;
		}
	}

	/** Returns the explicit row matching the given position or -1 if no explicit row is found for
	 * this row. */
	private int getExplicitRow(int position) {
		// -1 is the not-mapped sentinel, so explicit rows must be non-negative. Every read and
		// find method below branches on this value.
		return this.mapping.getOrDefault(position, -1);
	}


	///////////////////////////////////////////////////////////////////////////
	// IChunkNullable READ methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isNull(int position) {
		// Only explicit rows can be null, because an unmapped position reads as the primitive
		// implicitValue.
		int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			// This is an implicit value
			return false;
		}
		// It's an explicit value so let's delegate to underlying chunk.
		return this.explicitValues.isNull(explicitRow);
	}

	/**
	 * A null explicit row is not special-cased here, so its result comes from the explicit chunk's
	 * readInt; use read or isNull to see nulls.
	 */
	@Override
	public int readInt(int position) {
		int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			return this.implicitValue;
		}
		// Get the real value from the explicit values chunk
		return getExplicitValue(explicitRow);
	}

	/**
	 * Boxes the result. The null test must come before getExplicitValue, because getExplicitValue
	 * reads a primitive.
	 */
	@Override
	public Integer read(int position) {
		int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			return this.implicitValue;
		} else if (this.explicitValues.isNull(explicitRow)) {
			return null;
		} else {
			return getExplicitValue(explicitRow);
		}
	}

	/**
	 * Compares without boxing. Example with implicitValue 0: an unmapped position equals only 0, a
	 * mapped row holding 4 equals 4, and a mapped null row equals nothing.
	 */
	@Override
	public boolean equals(int position, int value) {
		int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			return this.implicitValue == value;
		} else if (this.explicitValues.isNull(explicitRow)) {
			// An explicit null never equals a primitive value
			return false;
		} else {
			return getExplicitValue(explicitRow) == value;
		}
	}

	/**
	 * rowsMapping holds interleaved pairs (from, to, from, to, ...). j therefore advances by two
	 * per row, and the array needs at least 2 * numRows entries; numRows 0 writes nothing.
	 */
	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int j = 0;
		for (int i = 0; i < numRows; ++i) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			int explicitRow = getExplicitRow(from);
			// Each row has three outcomes: the implicit value, an explicit non-null int, or an
			// explicit null. The null case needs destination.write, because writeInt cannot carry
			// a null.
			if (explicitRow == -1) {
				// This is an implicit value
				destination.writeInt(to, destinationColumn, this.implicitValue);
			} else if (!this.explicitValues.isNull(explicitRow)) {
				// It's an explicit value so let's delegate to underlying chunk.
				destination.writeInt(to, destinationColumn, this.explicitValues.readInt(explicitRow));
			} else {
				// Explicit and null
				destination.write(to, destinationColumn, null);
			}
		}
	}


	///////////////////////////////////////////////////////////////////////////
	// IChunkNullable WRITE methods : Not Supported
	///////////////////////////////////////////////////////////////////////////

	private void throwUnsupportedWriteOperation() {
		// Shared by every mutator below, so any attempt to change the chunk, reset included, fails
		// with UnsupportedOperationException naming the concrete class.
		throw new UnsupportedOperationException(this.getClass().getSimpleName()
				+ " should only exist after compression of a full chunk. It does not support writing.");
	}

	/**
	 * Like every write and add method down to writeFromCell, reset only throws; the contents are
	 * fixed at construction.
	 */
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
	// IChunkNullable READ  optimized methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void findRowsEqualTo(Object match, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		// The mapping argument must be null or the identity, so positions are used directly as
		// chunk rows. A match equal to implicitValue scans only unmapped rows. Anything else, null
		// included, scans only explicit rows, relying on the explicit chunk never holding
		// implicitValue.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		Object value = match;
		if (isImplicitValue(value)) {
			findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRows(value, epoch, version, chunkBase, chunkLimit, limit, result);
		}
	}

	/**
	 * This variant reads no version or epoch and requires limit 0, so both scans run unlimited
	 * over rows 0 to chunkLimit - 1.
	 */
	@Override
	public void findRowsEqualTo(Object match, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		assert limit == 0;
		Object value = match;
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, chunkLimit, result);
		} else {
			findExplicitRows(value, chunkBase, chunkLimit, result);
		}
	}

	/**
	 * Filter-driven variant: only rows produced by filter that fall inside this chunk are tested,
	 * and limit is passed through unchanged.
	 */
	@Override
	public void findRowsEqualTo(Object match, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		Object value = match;
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, filter, limit, result);
		} else {
			findExplicitRows(value, chunkBase, filter, limit, result);
		}
	}

	/**
	 * Transaction variant: a row counts as present when its version is zero or positive. It uses
	 * the same implicit/explicit split as the epoch variant.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object match, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		Object value = match;
		if (isImplicitValue(value)) {
			findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, limit, result);
		}
	}

	/**
	 * Same as the previous transaction search, but global rows set in deletions are also skipped.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object match, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		Object value = match;
		if (isImplicitValue(value)) {
			findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, deletions, limit, result);
		}
	}

	/**
	 * Filter and deletions variant: no version chunk is consulted, and only the deletions bitmap
	 * decides which rows are present.
	 */
	@Override
	public void findRowsInTransactionEqualTo(Object match, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		Object value = match;
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, filter, deletions, limit, result);
		} else {
			findExplicitRows(value, chunkBase, filter, deletions, limit, result);
		}
	}

	/**
	 * Splits the requested values into three parts: whether implicitValue is asked for, a
	 * primitive set of the other non-null ints, and whether null is asked for. Example with
	 * implicitValue 0: {0} scans only implicit rows, {5, null} scans only explicit rows, {0, 5,
	 * null} scans all rows, and an empty set adds nothing.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// Presized to the request size, with duplicates collapsing. A non-Integer element throws
		// ClassCastException from the cast in isImplicitValue before it reaches the set.
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Integer) value);
			} else {
				containsExplicitNull = true;
			}
		}
		// When neither explicit ints nor null are wanted, no explicit row can match, so at most
		// the implicit scan runs.
		if (matches.isEmpty() && !containsExplicitNull) {
			// The only match possible is the implicit value
			if (containsImplicitValue) {
				findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
			}
		} else if (!containsImplicitValue) {
			// There are no implicit values in the set, so only explicit ones are to find.
			findExplicitRowsMatchingValues(matches, containsExplicitNull, epoch, version, chunkBase, chunkLimit, limit, result);
		} else {
			// The limit is dropped when this full chunk cannot reach it. Example: limit 100, 10
			// rows already in result, chunkLimit equal to chunkSize 64 gives 90 >= 64, so 0 is
			// returned and the combined scan runs unlimited. With 50 rows already set, 50 < 64 and
			// the limit 100 is kept.
			int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsMatchingValues(matches, containsExplicitNull, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
		}
	}

	@Override
	public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// limit must be 0 here, which allows two independent unlimited passes instead of one
		// combined scan.
		assert limit == 0;
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Integer) value);
			} else {
				containsExplicitNull = true;
			}
		}
		if (matches.isEmpty() && !containsExplicitNull) {
			// The only match possible is the implicit value
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, chunkLimit, result);
			}
		} else if (!containsImplicitValue) {
			// There are no implicit values in the set, so only explicit ones are to find.
			findExplicitRowsMatchingValues(matches, containsExplicitNull, chunkBase, chunkLimit, result);
		} else {
			// Get all implicit rows and then explicit rows matching the values.
			findImplicitRows(chunkBase, chunkLimit, result);
			findExplicitRowsMatchingValues(matches, containsExplicitNull, chunkBase, chunkLimit, result);
		}
	}

	/**
	 * Filter variant of the set search. The limit adaptation compares against chunkSize rather
	 * than a chunkLimit, because a filter gives no end row.
	 */
	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Integer) value);
			} else {
				containsExplicitNull = true;
			}
		}
		if (matches.isEmpty() && !containsExplicitNull) {
			// The only match possible is the implicit value
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, filter, limit, result);
			}
		} else if (!containsImplicitValue) {
			// There are no implicit values in the set, so only explicit ones are to find.
			findExplicitRowsMatchingValues(matches, containsExplicitNull, chunkBase, filter, limit, result);
		} else {
			int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
			findAllRowsMatchingValues(matches, containsExplicitNull, chunkBase, filter, limitForChunk, result);
		}
	}

	/**
	 * Transaction set search: the same three-way split, keeping rows whose version is zero or
	 * positive.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Integer) value);
			} else {
				containsExplicitNull = true;
			}
		}
		if (matches.isEmpty() && !containsExplicitNull) {
			// The only match possible is the implicit value
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
			}
		} else if (!containsImplicitValue) {
			// There are no implicit values in the set, so only explicit ones are to find.
			findExplicitRowsInTransactionMatchingValues(matches, containsExplicitNull, version, chunkBase, chunkLimit, limit, result);
		} else {
			int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsInTransactionMatchingValues(matches, containsExplicitNull, version, chunkBase, chunkLimit, limitForChunk, result);
		}
	}

	/**
	 * As above, but global rows flagged in deletions are also skipped.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Integer) value);
			} else {
				containsExplicitNull = true;
			}
		}
		if (matches.isEmpty() && !containsExplicitNull) {
			// The only match possible is the implicit value
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
			}
		} else if (!containsImplicitValue) {
			// There are no implicit values in the set, so only explicit ones are to find.
			findExplicitRowsInTransactionMatchingValues(matches, containsExplicitNull, version, chunkBase, chunkLimit, deletions, limit, result);
		} else {
			int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsInTransactionMatchingValues(matches, containsExplicitNull, version, chunkBase, chunkLimit, deletions, limitForChunk, result);
		}
	}

	/**
	 * Filter and deletions variant of the transaction set search. No version chunk is read, and
	 * the limit is adapted against chunkSize.
	 */
	@Override
	public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final TIntSet matches = new TIntHashSet(values.size());
		boolean containsImplicitValue = false;
		boolean containsExplicitNull = false;
		for (Object value : values) {
			if (isImplicitValue(value)) {
				containsImplicitValue = true;
			} else if (value != null) {
				matches.add((Integer) value);
			} else {
				containsExplicitNull = true;
			}
		}
		if (matches.isEmpty() && !containsExplicitNull) {
			// The only match possible is the implicit value
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(filter, deletions, chunkBase, limit, result);
			}
		} else if (!containsImplicitValue) {
			// There are no implicit values in the set, so only explicit ones are to find.
			findExplicitRowsInTransactionMatchingValues(matches, containsExplicitNull, filter, deletions, chunkBase, limit, result);
		} else {
			int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
			findAllRowsInTransactionMatchingValues(matches, containsExplicitNull, filter, deletions, chunkBase, limitForChunk, result);
		}
	}

	/**
	 * Scans rows 0 to chunkLimit - 1 in order, keeping those with a non-negative version and no
	 * explicit row. The unlimited loop skips the counter. The limited loop starts counting from
	 * the result's current cardinality, so rows set earlier count toward limit: with limit 10 and
	 * 8 rows already set, it stops after 2 more.
	 */
	private void findImplicitRowsInTransaction(IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		int chunkRow;
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0) {
					// Alive
					if (getExplicitRow(chunkRow) == -1) {
						// Implicit
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				final long rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0) {
					// Alive
					if (getExplicitRow(chunkRow) == -1) {
						// Implicit
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Same scan as the version-only form, but deletions is tested on the global row before the
	 * mapping lookup.
	 */
	private void findImplicitRowsInTransaction(IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		int chunkRow;
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					// Alive
					if (!deletions.get(globalRow)) {
						// Not deleted
						if (getExplicitRow(chunkRow) == -1) {
							// Implicit
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					// Alive
					if (!deletions.get(globalRow)) {
						// Not deleted
						if (getExplicitRow(chunkRow) == -1) {
							// Implicit
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Walks filter, which yields global rows. peek is called before next, so a row past this
	 * chunk's capacity stays in the iterator for the following chunk. No version is read; only
	 * deletions decides whether a row is present.
	 */
	private void findImplicitRowsInTransaction(IIntIterator filter, IBitmap deletions, int chunkBase, int limit, IBitmap result) {
		int chunkRow;
		if (limit == 0) {
			final int capacity = capacity();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				if (!deletions.get(globalRow)) {
					if (getExplicitRow(chunkRow) == -1) {
						result.set(globalRow);
					}
				}
			}

		} else {
			int resultSize = result.cardinality();
			final int capacity = capacity();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				if (!deletions.get(globalRow)) {
					// Not deleted
					if (getExplicitRow(chunkRow) == -1) {
						// Implicit
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Explicit counterpart of the transaction scan. A live row matches only when it is mapped and
	 * equalsToExplicitValue accepts it, so a null match finds explicit null rows.
	 */
	private void findExplicitRowsInTransaction(Object match, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		Object value = match;
		int chunkRow;
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					// Alive
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1) {
						if (equalsToExplicitValue(explicitRow, value)) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					// Alive
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1) {
						if (equalsToExplicitValue(explicitRow, value)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the deletions check to the explicit transaction scan; the limit counter again starts
	 * from the result's existing cardinality.
	 */
	private void findExplicitRowsInTransaction(Object match, IChunkLong version, int chunkBase, int chunkLimit, IBitmap deletions, int limit, IBitmap result) {
		Object value = match;
		int chunkRow;
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					// Alive
					if (!deletions.get(globalRow)) {
						// Not deleted
						int explicitRow = getExplicitRow(chunkRow);
						if (explicitRow != -1) {
							if (equalsToExplicitValue(explicitRow, value)) {
								result.set(globalRow);
							}
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					// Alive
					if (!deletions.get(globalRow)) {
						// Not deleted
						int explicitRow = getExplicitRow(chunkRow);
						if (explicitRow != -1) {
							if (equalsToExplicitValue(explicitRow, value)) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Epoch scan of implicit rows. A row passes when its version is positive or less than ~epoch,
	 * which equals -epoch - 1. Example: epoch 5 gives -6, so versions 3 and -7 pass while 0, -3
	 * and -6 fail.
	 */
	private void findImplicitRows(long epoch, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		long rowVersion; // ∈ ]-∞, +∞[
		int chunkRow; // ∈ [0, chunkSize]
		long negEpoch = ~epoch;
		int resultSize = result.cardinality();
		// The limit is ignored when the rows still needed are at least chunkLimit, the same test
		// adaptLimitToChunk makes. Example: limit 100, cardinality 20 and chunkLimit 64 take the
		// unlimited loop.
		if (limit == 0 || limit - resultSize >= chunkLimit) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					// The row is not deleted at this epoch.
					if (getExplicitRow(chunkRow) == -1) {
						// Implicit row
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					// The row is not deleted at this epoch.
					if (getExplicitRow(chunkRow) == -1) {
						// Implicit row
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Unlimited scan with no version check: every unmapped row below chunkLimit is added.
	 */
	private void findImplicitRows(int chunkBase, int chunkLimit, IBitmap result) {
		int chunkRow; // ∈ [0, chunkSize]
		for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
			if (getExplicitRow(chunkRow) == -1) {
				// Implicit row
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * The bound here comes from getPhysicalSize(null) rather than capacity(). The peek-then-next
	 * order leaves the first row beyond this chunk unconsumed.
	 */
	private void findImplicitRows(int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		int chunkRow;

		final int capacity = getPhysicalSize(null);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();

				if (getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						break;
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();

				if (getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}

			}
		}
	}

	/**
	 * Like the plain filter scan, but a row is added only when it is unmapped and not in
	 * deletions. The bit set is chunkBase + chunkRow, which is arithmetically the peeked global
	 * row.
	 */
	private void findImplicitRows(int chunkBase, IIntIterator filter, IBitmap deletions, int limit, IBitmap result) {
		int chunkRow;

		final int capacity = getPhysicalSize(null);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1) {

					if (!deletions.get(globalRow)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();

				if (getExplicitRow(chunkRow) == -1) {
					if (!deletions.get(globalRow)) {
						result.set(chunkBase + chunkRow);
					}
				}

			}
		}
	}

	/**
	 * Epoch scan of explicit rows, with the same version test as findImplicitRows. Unmapped rows
	 * are skipped because they hold implicitValue, which the dispatcher has already ruled out
	 * before calling here.
	 */
	private void findExplicitRows(Object match, long epoch, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		long rowVersion; // ∈ ]-∞, +∞[
		Object value = match;
		int chunkRow; // ∈ [0, chunkSize]
		long negEpoch = ~epoch;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					// The row is not deleted at this epoch.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1) {
						// Explicit row
						if (equalsToExplicitValue(explicitRow, value)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();

			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					// The row is not deleted at this epoch.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1) {
						// Explicit row
						if (equalsToExplicitValue(explicitRow, value)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Unlimited, version-free explicit scan, used by the dispatcher that requires limit 0.
	 */
	private void findExplicitRows(Object match, int chunkBase, int chunkLimit, IBitmap result) {
		Object value = match;
		int chunkRow; // ∈ [0, chunkSize]
		for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
			int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1) {
				// Explicit row
				if (equalsToExplicitValue(explicitRow, value)) {
					result.set(chunkBase + chunkRow);
				}
			}
		}
	}

	/**
	 * Filter-driven explicit scan bounded by getPhysicalSize(null). Each filter row inside the
	 * chunk is consumed with next even when it does not match.
	 */
	private void findExplicitRows(Object match, int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		Object value = match;
		int chunkRow;

		final int capacity = getPhysicalSize(null);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1) {
					// Explicit row
					if (equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1) {
					// Explicit row
					if (equalsToExplicitValue(explicitRow, value)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	/**
	 * The mapping lookup happens before next, and deletions is tested only after the value
	 * matches. The order of these tests does not change which rows are set.
	 */
	private void findExplicitRows(Object match, int chunkBase, IIntIterator filter, IBitmap deletions, int limit, IBitmap result) {
		Object value = match;
		int chunkRow;

		final int capacity = getPhysicalSize(null);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int explicitRow = getExplicitRow(chunkRow);
				int globalRow = filter.next();

				if (explicitRow != -1) {
					// Explicit row
					if (equalsToExplicitValue(explicitRow, value)) {
						if (!deletions.get(globalRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int explicitRow = getExplicitRow(chunkRow);
				int globalRow = filter.next();
				if (explicitRow != -1) {
					// Explicit row
					if (equalsToExplicitValue(explicitRow, value)) {
						if (!deletions.get(globalRow)) {
							result.set(globalRow);
						}
					}
				}
			}
		}
	}

	/**
	 * Set version of findExplicitRows for the epoch case. Each surviving mapped row is tested with
	 * matchExplicitValue, so null rows match only when null was requested.
	 */
	private void findExplicitRowsMatchingValues(TIntSet valueSet, boolean containsExplicitNull, long epoch, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		long rowVersion; // ∈ ]-∞, +∞[
		int chunkRow; // ∈ [0, chunkSize]
		long negEpoch = ~epoch;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					// The row is not deleted at this epoch.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1) {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					// The row is not deleted at this epoch.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1) {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Unlimited, version-free set scan over explicit rows. It is used alone and also as the second
	 * pass after findImplicitRows.
	 */
	private void findExplicitRowsMatchingValues(TIntSet valueSet, boolean containsExplicitNull, int chunkBase, int chunkLimit, IBitmap result) {
		int chunkRow; // ∈ [0, chunkSize]
		for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
			int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1) {
				// Explicit row
				if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
					result.set(chunkBase + chunkRow);
				}
			}
		}

	}

	/**
	 * Filter-driven set scan over explicit rows, bounded by getPhysicalSize(null), with the usual
	 * unlimited and limited loops.
	 */
	private void findExplicitRowsMatchingValues(TIntSet valueSet, boolean containsExplicitNull, int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		int chunkRow;

		final int capacity = getPhysicalSize(null);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1) {
					// Explicit row
					if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1) {
					// Explicit row
					if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	/**
	 * Filter and deletions set scan. deletions is tested before the value, so matchExplicitValue
	 * is never called for a deleted row.
	 */
	private void findExplicitRowsInTransactionMatchingValues(TIntSet valueSet, boolean containsExplicitNull, IIntIterator filter, IBitmap deletions, int chunkBase, int limit, IBitmap result) {
		int chunkRow;

		final int capacity = getPhysicalSize(null);

		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1) {
					// Explicit row
					if (!deletions.get(globalRow)) {
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1) {
					// Explicit row
					if (!deletions.get(globalRow)) {
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(globalRow);
						}
					}
				}
			}
		}

	}

	/**
	 * Transaction set scan over explicit rows, with no deletions bitmap.
	 */
	private void findExplicitRowsInTransactionMatchingValues(TIntSet valueSet, boolean containsExplicitNull, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		long rowVersion; // ∈ ]-∞, +∞[
		int chunkRow; // ∈ [0, chunkSize]
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				// Unlike the epoch scans, version 0 counts here, as in the transaction variants
				// above; every negative version is skipped.
				if (rowVersion >= 0) {
					// The row is not deleted.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1) {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					// The row is not deleted.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow != -1) {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Transaction set scan with deletions. The global row is computed once per iteration and used
	 * both for the deletions test and for the result.
	 */
	private void findExplicitRowsInTransactionMatchingValues(TIntSet valueSet, boolean containsExplicitNull, IChunkLong version, int chunkBase, int chunkLimit, IBitmap deletions, int limit, IBitmap result) {
		long rowVersion; // ∈ ]-∞, +∞[
		int chunkRow; // ∈ [0, chunkSize]
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0) {
					if (!deletions.get(globalRow)) {
						// Not deleted
						int explicitRow = getExplicitRow(chunkRow);
						if (explicitRow != -1) {
							// Explicit row
							if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
								result.set(globalRow);
							}
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0) {
					if (!deletions.get(globalRow)) {
						// Not deleted
						int explicitRow = getExplicitRow(chunkRow);
						if (explicitRow != -1) {
							// Explicit row
							if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Single pass used when implicitValue was requested along with other values. It takes every
	 * surviving unmapped row plus each explicit row whose value is in the set. Because rows are
	 * added in row order, a limit keeps the lowest matching rows rather than every implicit row
	 * first.
	 */
	private void findAllRowsMatchingValues(TIntSet valueSet, boolean containsExplicitNull, long epoch, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		long rowVersion; // ∈ ]-∞, +∞[
		int chunkRow; // ∈ [0, chunkSize]
		long negEpoch = ~epoch;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					// The row is not deleted at this epoch.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// Implicit row
						result.set(chunkBase + chunkRow);
					} else {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion > 0 || negEpoch > rowVersion) {
					// The row is not deleted at this epoch.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// Implicit row
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					} else {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Filter-driven combined scan bounded by capacity(). Each filtered row in this chunk is added
	 * if it is unmapped, or if its explicit value passes matchExplicitValue.
	 */
	private void findAllRowsMatchingValues(TIntSet valueSet, boolean containsExplicitNull, int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		int chunkRow;

		final int capacity = capacity();


		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow == -1) {
					// Implicit row
					result.set(globalRow);
					if (++resultSize >= limit) {
						break;
					}
				} else {
					// Explicit row
					if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow == -1) {
					// Implicit row
					result.set(globalRow);
				} else {
					// Explicit row
					if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
						result.set(globalRow);
					}
				}
			}
		}
	}

	/**
	 * Combined scan over filter rows that are not in deletions; no version is read.
	 */
	private void findAllRowsInTransactionMatchingValues(TIntSet valueSet, boolean containsExplicitNull, IIntIterator filter, IBitmap deletions, int chunkBase, int limit, IBitmap result) {
		int chunkRow;

		final int capacity = capacity();


		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				if (!deletions.get(globalRow)) {
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// Implicit row
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					} else {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		} else {
			while (filter.hasNext()) {
				chunkRow = filter.peek() - chunkBase;

				if (chunkRow >= capacity) {
					break;
				}

				int globalRow = filter.next();
				if (!deletions.get(globalRow)) {
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// Implicit row
						result.set(globalRow);
					} else {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(globalRow);
						}
					}
				}
			}
		}
	}

	/**
	 * Combined transaction scan, keeping rows with non-negative versions.
	 */
	private void findAllRowsInTransactionMatchingValues(TIntSet valueSet, boolean containsExplicitNull, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		long rowVersion; // ∈ ]-∞, +∞[
		int chunkRow; // ∈ [0, chunkSize]
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					// The row is not deleted.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// Implicit row
						result.set(chunkBase + chunkRow);
					} else {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					// The row is not deleted.
					int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// Implicit row
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					} else {
						// Explicit row
						if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Combined transaction scan that also skips rows flagged in deletions.
	 */
	private void findAllRowsInTransactionMatchingValues(TIntSet valueSet, boolean containsExplicitNull, IChunkLong version, int chunkBase, int chunkLimit, IBitmap deletions, int limit, IBitmap result) {
		long rowVersion; // ∈ ]-∞, +∞[
		int chunkRow; // ∈ [0, chunkSize]
		int globalRow;
		if (limit == 0) {
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0) {
					if (!deletions.get(globalRow)) {
						int explicitRow = getExplicitRow(chunkRow);
						if (explicitRow == -1) {
							// Implicit row
							result.set(globalRow);
						} else {
							// Explicit row
							if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
								result.set(globalRow);
							}
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
				rowVersion = version.readLong(chunkRow);
				globalRow = chunkRow + chunkBase;
				if (rowVersion >= 0) {
					if (!deletions.get(globalRow)) {
						int explicitRow = getExplicitRow(chunkRow);
						if (explicitRow == -1) {
							// Implicit row
							result.set(globalRow);
							if (++resultSize >= limit) {
								break;
							}
						} else {
							// Explicit row
							if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
								result.set(globalRow);
								if (++resultSize >= limit) {
									break;
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Adapts the limit of the search according to the chunk size.<br>
	 * If the whole chunk cannot fill the result up to the limit, the limit is removed.
	 * @return a new limit depending on the current result size, the chunk size or 0 if there is no limit.
	 */
	private int adaptLimitToChunk(int limit, int currentResultSize, int chunkLimit) {
		// 0 means unlimited and is returned unchanged.
		if (limit == 0) {
			return limit;
		}

		if (chunkLimit < this.chunkSize) {
			// We are on the last chunk. The limit is kept in case it is reach during this chunk
			return limit;
		}

		// Example: limit 50, currentResultSize 45, chunkLimit 64 leaves 5 to fill, below 64, so
		// the limit stays. Limit 100 with size 0 leaves 100 >= 64, so 0 is returned.
		int entriesToFill = limit - currentResultSize;
		if (entriesToFill >= chunkLimit) {
			// There is no more limit as the whole chunk wont even be enough to complete the result to the limit
			return 0;
		}
		return limit;
	}

	/**
	 * Adapts the limit of the search according to the chunk size.<br>
	 * If the whole chunk cannot fill the result up to the limit, the limit is removed.
	 * @return a new limit depending on the current result size, the chunk size or 0 if there is no limit.
	 */
	private int adaptLimitToChunk(int limit, int currentResultSize) {
		// Same rule without a chunkLimit: the needed count is compared with chunkSize, so the
		// chunk is treated as full. Example: limit 2000, 0 rows set and chunkSize 1024 gives 0.
		if (limit == 0) {
			return limit;
		}

		int entriesToFill = limit - currentResultSize;
		if (entriesToFill >= this.chunkSize) {
			// There is no more limit as the whole chunk wont even be enough to complete the result to the limit
			return 0;
		}
		return limit;
	}

	/**
	 * @return whether the value in the underlying values chunk at explicitRow is found in the set
	 */
	private boolean matchExplicitValue(int explicitRow, TIntSet valueSet, boolean containsExplicitNull) {
		// The null test runs first, so no primitive is read for a null row. Example: with set {5,
		// 9} and containsExplicitNull false, a row holding 9 matches, while a row holding 4 and a
		// null row do not; with the flag true, the null row matches too.
		return this.explicitValues.isNull(explicitRow) ? containsExplicitNull : valueSet.contains(getExplicitValue(explicitRow));
	}

	/////////////////////////////////////////////////////////////////////////////
	// IFrequentValueChunk
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public IChunk<Integer> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Integer> defaultChunkCreator) {
		// The identity mapping leaves every row where it is, so the same instance is returned; any
		// other mapping goes to sparseChunkCompression with all the arguments.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		} else {
			return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
		}
	}

	@Override
	public IFrequentValueChunk<Integer> createFrequentValueChunk(int chunkSize, Integer frequentValue, IChunk<Integer> underlyingChunk, IRowMapping mapping, boolean hasNullValues) {
		// Always throws IllegalStateException; a frequent-value chunk cannot be built from this
		// one.
		throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
	}

	@Override
	public IChunk<Integer> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Integer> defaultChunkCreator) {
		// Ignores the not-nullable request and compresses exactly as compress does.
		return compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public double readDouble(int position) {
		// The three widening reads go through readInt. An implicit row gives implicitValue
		// converted, and null rows are not told apart from others.
		return readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return readInt(position);
	}

	@Override
	public long readLong(int position) {
		return readInt(position);
	}
}

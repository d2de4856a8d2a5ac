/*
 * Holds a read-only column of values in which one frequent value is stored once, as implicitValue,
 * and every other value lives in a separate chunk reached through a row mapping. Reads pass a
 * position through the mapping: -1 gives the implicit value, and any other index is read from
 * explicitValues. Each search overload first tests whether the searched value or set includes the
 * implicit value. It then scans positions without an explicit row, positions with a matching
 * explicit row, or both. Rows are filtered by version, epoch, deletions or a row iterator, and
 * scans stop early once a limit is reached. Every write method throws, and cleanup and memory
 * reporting are handed to the two owned parts.
 */
package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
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
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;

import java.util.Objects;
import java.util.Set;

/**
 * Chunk used to compress a full {@link ObjectChunk} when the column given in parameter to the
 * compression method is considered frequent enough.
 *
 */
public class FrequentObjectChunk<K> extends AChunk<K> implements IFrequentValueChunk<K>, IChunkNullable<K> {

	/**
	 * Number of positions this chunk answers for. capacity() returns it, and adaptLimitToChunk
	 * compares chunkLimit against it to tell a full chunk from a partly filled one.
	 */
	protected final int chunkSize;

	/** chunk containing the values that are different from the implicit one (may be a primitive chunk or an object chunk) */
	protected final IChunk<K> explicitValues;

	/** represent the positions that have an explicit (stored) value <br/>
	 * if a mapping chunk contains -1 it means the value at that position was "compressed away"; it was the frequent value
	 * and should be replaced by {@link #implicitValue} instead of reading it in the mapping
	 * 0 is a legitimate value
	 */
	protected final IRowMapping mapping;

	/** indicate the frequent value; may be null if was classified as frequent but was null*/
	protected final K implicitValue;

	/**
	 * Keeps the given parts without checking them. Every non -1 value the mapping returns must be
	 * a valid row of explicitValuesChunk, because read and the searches pass it straight to that
	 * chunk.
	 */
	public FrequentObjectChunk(int chunkSize, IChunk<K> explicitValuesChunk, K implicitValue, IRowMapping mapping) {
		this.chunkSize = chunkSize;
		this.explicitValues = explicitValuesChunk;
		this.mapping = mapping;
		this.implicitValue = implicitValue;
	}

	/**
	 * Always reports the chunk as alive; nothing here tracks a destroyed state.
	 */
	@Override
	public boolean isDead() {
		return false;
	}

	/**
	 * Capacity is the fixed chunkSize given at construction, not the number of explicit rows.
	 */
	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public Runnable destroy() {
		// The cleanup action is built by the static destroyer from this chunk's two owned parts.
		return destroyer(this);
	}

	/**
	 * Asks both owned parts, explicitValues and mapping, for their cleanup actions and merges them
	 * into one Runnable, so the caller gets a single action covering both.
	 */
	static <K> Runnable destroyer(FrequentObjectChunk<K> chunk) {
		final Runnable explicitValuesDestroy = chunk.explicitValues.destroy();
		final Runnable mappingDestroy = chunk.mapping.destroy();

		return ActiveCollector.merge(explicitValuesDestroy, mappingDestroy);
	}

	@Override
	public Runnable replaceBy(IChunk<?> replacement) {
		// Replacing a chunk by itself must release nothing, so the empty cleaner is returned.
		if (this == replacement) {
			return ActiveCollector.EMPTY_CLEANER;
		}
		// When the replacement is also a frequent chunk, explicitValues goes through its own
		// replaceBy with the replacement's explicit chunk, while this chunk's mapping is destroyed
		// outright. Any other replacement destroys both parts.
		if (replacement instanceof FrequentObjectChunk) {
			final Runnable explicitValuesReplace = this.explicitValues.replaceBy(((FrequentObjectChunk<?>)replacement).explicitValues);
			final Runnable mappingDestroy = this.mapping.destroy();
			return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
		} else {
			return destroy();
		}
	}

	@Override
	public Runnable destroyNullFlags() {
		// This chunk keeps no null flags of its own. Only a nullable explicit chunk has any to
		// drop; otherwise the empty cleaner is returned.
		if (this.explicitValues instanceof IChunkNullable) {
			return ((IChunkNullable<K>) this.explicitValues).destroyNullFlags();
		}
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Nests the statistics of explicitValues and mapping as children under this chunk's own
		// fixed footprint. Both this class and the explicit chunk's class are recorded as
		// creators.
		return new ChunkStatistic.Builder().withName("Chunk")
			.withMemoryFootPrint(0L, getShallowOnHeap())
			.withChild(this.explicitValues.getMemoryStatistic())
			.withChild(this.mapping.getMemoryStatistic())
			.withAttribute("chunkId", getChunkId())
			.withAttribute("length", 0)
			.withCreatorClasses(getClass(), this.explicitValues.getClass())
			.build();
	}

	private long getShallowOnHeap() {
		// Returns a fixed 24 whatever the content; the explicit values and the mapping are counted
		// in their own child statistics instead.
		long footprint = 16L;
		footprint += 8;
		return footprint;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Counts only explicitValues. The mapping's memory is not part of this figure, though it
		// appears as a child in getMemoryStatistic.
		return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Same source as the off-heap figure: the retained on-heap memory of the explicit chunk
		// only.
		return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
	}

	@Override
	public boolean isPrimitive() {
		// Reported as an object chunk whatever the kind of chunk explicitValues is.
		return false;
	}

	@Override
	public int getBindingType() {
		return 128;
	}

	private boolean isImplicitValue(Object value) {
		// Objects.equals lets a null implicit value match a null search value, so null can serve
		// as the frequent value.
		return Objects.equals(this.implicitValue, value);
	}

	private K getExplicitValue(int explicitRow) {
		return this.explicitValues.read(explicitRow);
	}

	private boolean equalsToExplicitValue(int explicitRow, K value) {
		// Null-safe comparison, so a stored null matches a null search value.
		return Objects.equals(this.explicitValues.read(explicitRow),value);
	}

	/**
	 * Translates a chunk position into a row of explicitValues. Positions the mapping lacks also
	 * come back as -1 through getOrDefault, which is the marker read and every search test for.
	 */
	private int getExplicitRow(int position) {
		// default value is -1
		return this.mapping.getOrDefault(position, -1);
	}

	@Override
	public boolean isNull(int position) {
		// Goes through read, so with a null implicitValue every implicit position reports null, as
		// do explicit positions that hold null.
		return read(position) == null;
	}

	@Override
	public K read(int position) {
		// Example: if the mapping sends position 5 to explicit row 2 and has no entry for position
		// 6, read(5) returns explicitValues.read(2) and read(6) returns implicitValue.
		final int explicitRow = getExplicitRow(position);
		if (explicitRow == -1) {
			return this.implicitValue;
		} else {
			return getExplicitValue(explicitRow);
		}
	}

	@Override
	public void copyInto(int position, IWritableCell cell) {
		// Writes the decoded value, implicit or explicit, through the cell's generic object write.
		cell.write(read(position));
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping is read as interleaved (source, destination) pairs, so it needs 2 * numRows
		// entries. With [3, 10, 7, 11] and numRows 2, row 3 goes to destination row 10 and row 7
		// goes to row 11.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			// Each value is decoded through read, so implicit positions are written out as the
			// implicit value itself.
			destination.write(to, destinationColumn, read(from));
		}
	}

	@Override
	public void freeRow(int row) {
		// The position is translated through the mapping first, because explicitValues is indexed
		// by explicit row, not by chunk position.
		final int explicitRow = getExplicitRow(row);
		if (explicitRow != -1) {
			this.explicitValues.freeRow(explicitRow);
		}
		// else there is no corresponding explicit row -> nothing to free
	}

	// Write operations

	private void throwUnsupportedWriteOperation() {
		throw new UnsupportedOperationException(this.getClass().getSimpleName() + " should only exist after compression of a full chunk. It does not support writing.");
	}

	/**
	 * Even reset is refused, so a built chunk keeps its content for its whole lifetime.
	 */
	@Override
	public void reset() {
		throwUnsupportedWriteOperation();
	}

	/**
	 * Like reset, every write and add method below refuses with the same
	 * UnsupportedOperationException, whatever the value type.
	 */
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

	// search operations

	@Override
	public void findRowsEqualTo(
			Object value,
			long epoch,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		// Positions are used directly as chunk rows, so only the identity mapping or none is
		// accepted.
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// The search splits on whether the value equals the implicit one. If it does, only
		// positions without an explicit row are scanned; otherwise only positions with an explicit
		// row are compared.
		if (isImplicitValue(value)) {
			findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRows(value, epoch, version, chunkBase, chunkLimit, limit, result);
		}
	}

	@Override
	public void findRowsEqualTo(
			Object value,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// This overload carries no version or epoch and takes no limit; its helpers scan the whole
		// range up to chunkLimit.
		assert limit == 0;
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, chunkLimit, result);
		} else {
			findExplicitRows(value, chunkBase, chunkLimit, result);
		}
	}

	@Override
	public void findRowsEqualTo(
			Object value,
			IIntIterator filter,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// Filter variant: rows come from the iterator rather than from 0 to chunkLimit, with the
		// same implicit or explicit split.
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, filter, limit, result);
		} else {
			findExplicitRows(value, chunkBase, filter, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			Object value,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// Transaction variant: a row counts when its version is 0 or more, with no epoch
		// comparison.
		if (isImplicitValue(value)) {
			findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			Object value,
			IChunkLong version,
			IBitmap deletions,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// Same as the previous overload, but also skips rows marked in deletions, which is indexed
		// by global row.
		if (isImplicitValue(value)) {
			findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
		} else {
			findExplicitRowsInTransaction(value, version, chunkBase, chunkLimit, deletions, limit, result);
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			Object value,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// This filter variant reads no versions; only the filter and deletions decide which rows
		// are visited.
		if (isImplicitValue(value)) {
			findImplicitRows(chunkBase, filter, deletions, limit, result);
		} else {
			findExplicitRows(value, chunkBase, filter, deletions, limit, result);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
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
		final Set<Object> matches = values;

		// The set is tested against the implicit value once, so the scans below never have to
		// compare with it.
		final boolean containsImplicitValue = values.contains(this.implicitValue);

		// An empty set adds rows only if it reports containing the implicit value; otherwise
		// nothing is searched.
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
			} // else : the values set must contain either the implicitValue or the explicit value
		} else if (!containsImplicitValue) {
			// The implicit value is not wanted, so only explicit rows are checked against the set.
			findExplicitRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limit, result);
		} else {
			// Both kinds of rows can match. The limit is replaced by 0, meaning no limit, when
			// this full chunk cannot reach it anyway, which spares the per-match count.
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void findRowsInSet(
			Set<Object> values,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		// This overload takes no limit, like its equality counterpart.
		assert limit == 0;
		final Set<Object> matches = values;

		final boolean containsImplicitValue = values.contains(this.implicitValue);

		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, chunkLimit, result);
			} // else : the values set must contain either the implicitValue or the explicit value
		} else if (!containsImplicitValue) {
			findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
		} else {
			// With the implicit value wanted, two passes run: one sets implicit rows and one sets
			// matching explicit rows. They cover disjoint positions (-1 versus not -1), so no row
			// is handled twice.
			findImplicitRows(chunkBase, chunkLimit, result);
			findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void findRowsInSet(
			Set<Object> values,
			IIntIterator filter,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final Set<Object> matches = values;

		final boolean containsImplicitValue = values.contains(this.implicitValue);

		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRows(chunkBase, filter, limit, result);
			} // else : the values set must contain either the implicitValue or the explicit value
		} else if (!containsImplicitValue) {
			findExplicitRowsMatchingValues(matches, chunkBase, filter, limit, result);
		} else {
			// Filter form of the limit shortcut, checked against chunkSize because no chunkLimit
			// is given.
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
			findAllRowsMatchingValues(matches, chunkBase, filter, limitForChunk, result);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IChunkLong version,
			int chunkBase,
			int chunkLimit,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final Set<Object> matches = values;

		final boolean containsImplicitValue = values.contains(this.implicitValue);

		// Transaction set searches follow the same three-way split as the epoch variant, with a
		// version of 0 or more counting as present.
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
			} // else : the values set must contain either the implicitValue or the explicit value
		} else if (!containsImplicitValue) {
			findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limit, result);
		} else {
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, limitForChunk, result);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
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
		final Set<Object> matches = values;
		final boolean containsImplicitValue = values.contains(this.implicitValue);

		// Deletions is passed down so that rows marked in it are skipped in every branch.
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
			} // else : the values set must contain either the implicitValue or the explicit value
		} else if (!containsImplicitValue) {
			findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limit, result);
		} else {
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
			findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limitForChunk, result);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void findRowsInTransactionInSet(
			Set<Object> values,
			IIntIterator filter,
			IBitmap deletions,
			int chunkBase,
			IRowMapping mapping,
			int limit,
			IBitmap result) {
		assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
		final Set<Object> matches = values;

		final boolean containsImplicitValue = values.contains(this.implicitValue);

		// Filter-driven transaction variant: no versions are read here, only deletions.
		if (matches.isEmpty()) {
			if (containsImplicitValue) {
				findImplicitRowsInTransaction(filter, deletions, chunkBase, limit, result);
			} // else : the values set must contain either the implicitValue or the explicit value
		} else if (!containsImplicitValue) {
			findExplicitRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limit, result);
		} else {
			final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
			findAllRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limitForChunk, result);
		}
	}

	/**
	 * Transaction variant: rows with a version of 0 or more count as present.
	 */
	private void findImplicitRowsInTransaction(IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		// With no limit every implicit row is set. The limited branch below counts results and
		// returns as soon as the total reaches the limit.
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				final int globalRow = chunkRow + chunkBase;
				// the value is in the row only if the version is positive or 0 (0 meaning the row
				// is present only at the beginning of the transaction)
				if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			// The count starts from the result's cardinality, so the limit also covers rows set by
			// earlier chunks. With limit 10 and 8 rows already set, at most 2 more are added here.
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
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
	 * Same as the previous variant, but also skips rows whose global index is set in deletions.
	 */
	private void findImplicitRowsInTransaction(IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0
						&& !deletions.get(globalRow)
						&& getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0
						&& !deletions.get(globalRow)
						&& getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Filter-driven variant: rows come from the iterator and are checked against deletions only,
	 * with no version test.
	 */
	private void findImplicitRowsInTransaction(IIntIterator filter, IBitmap deletions, int chunkBase, int limit, IBitmap result) {
		if (limit == 0) {
			final int capacity = this.capacity();
			int chunkRow;
			// peek is used before next, so the loop stops without consuming the first row beyond
			// this chunk and leaves it in the iterator. With chunkBase 64 and capacity 64, row 130
			// gives chunkRow 66 and stays in the filter.
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				if (!deletions.get(globalRow)
						&& getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			final int capacity = this.capacity();
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				if (!deletions.get(globalRow)
						&& getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Scans 0 to chunkLimit and sets rows whose version is 0 or more and whose explicit value
	 * equals the searched one; implicit positions never match here.
	 */
	@SuppressWarnings("unchecked")
	private void findExplicitRowsInTransaction(Object match, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		// The cast only serves typing. After erasure the comparison goes through Objects.equals,
		// so a value of another type simply fails to match.
		final K value = (K) match;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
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
	 * Same as the previous method, but also skips rows marked in deletions. The version and
	 * deletion checks run before the mapping lookup.
	 */
	@SuppressWarnings("unchecked")
	private void findExplicitRowsInTransaction(Object match, IChunkLong version, int chunkBase, int chunkLimit, IBitmap deletions, int limit, IBitmap result) {
		final K value = (K) match;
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
	 * Epoch variant: a row is visible when its version is positive, or when it is negative and
	 * below ~epoch.
	 */
	private void findImplicitRows(long epoch, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		// Example with epoch 5: negEpoch is -6, so a version of -10 passes (-6 > -10) while -3
		// fails. A version of 0 never passes here.
		final long negEpoch = ~epoch;
		int resultSize = result.cardinality();
		// The counting loop runs only when the limit can still be reached within chunkLimit rows.
		// With limit 100, 95 results and chunkLimit 64, 5 < 64 so counting is needed; with 10
		// results, 90 ≥ 64 and the plain loop runs.
		if (limit != 0 && limit - resultSize < chunkLimit) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// the row must be present in the chunk at that epoch
				// or have been removed earlier in this transaction
				// (meaning version is negative and unsigned version > signed epoch)
				if ((rowVersion > 0 || negEpoch > rowVersion)
						&& getExplicitRow(chunkRow) == -1) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			// if the limit cannot be reached in this chunk, don't bother checking for it
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// the row must be present in the chunk at that epoch
				// or have been removed earlier in this transaction
				// (meaning version is negative and unsigned version > signed epoch)
				if ((rowVersion > 0 || negEpoch > rowVersion)
						&& getExplicitRow(chunkRow) == -1) {
					result.set(chunkBase + chunkRow);
				}
			}
		}
	}

	/**
	 * No version and no limit: every position from 0 to chunkLimit without an explicit row is set.
	 */
	private void findImplicitRows(int chunkBase, int chunkLimit, IBitmap result) {
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			if (getExplicitRow(chunkRow) == -1) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	private void findImplicitRows(int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		// The upper bound of the filter walk comes from getPhysicalSize(null) here rather than
		// from capacity().
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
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

	/**
	 * Filter variant that also skips rows marked in deletions. chunkBase + chunkRow equals
	 * globalRow here, the row just taken from the filter.
	 */
	private void findImplicitRows(int chunkBase, IIntIterator filter, IBitmap deletions, int limit, IBitmap result) {
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1
						&& !deletions.get(globalRow)) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				if (getExplicitRow(chunkRow) == -1
						&& !deletions.get(globalRow)) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Epoch variant of the explicit equality scan, using the same visibility rule as
	 * findImplicitRows: a positive version, or a negative one below ~epoch.
	 */
	@SuppressWarnings("unchecked")
	private void findExplicitRows(Object match, long epoch, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		final K value = (K) match;
		final long negEpoch = ~epoch;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// the value is in the row only if the version is positive (i.e. it has not been deleted)
				// or if the row has been deleted earlier in the enclosing transaction
				// (i.e. row version is negative and unsigned (i.e. negative) version > signed epoch)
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
				// the value is in the row only if the version is positive (i.e. it has not been deleted)
				// or if the row has been deleted earlier in the enclosing transaction
				// (i.e. row version is negative and unsigned (i.e. negative) version > signed epoch)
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
	 * Unversioned scan over 0 to chunkLimit that compares each explicit row with the searched
	 * value.
	 */
	@SuppressWarnings("unchecked")
	private void findExplicitRows(Object match, int chunkBase, int chunkLimit, IBitmap result) {
		final K value = (K) match;
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			final int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Filter variant of the explicit scan; positions without an explicit row are skipped before
	 * any comparison.
	 */
	@SuppressWarnings("unchecked")
	private void findExplicitRows(Object match, int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		final K value = (K) match;
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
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

	@SuppressWarnings("unchecked")
	private void findExplicitRows(Object match, int chunkBase, IIntIterator filter, IBitmap deletions, int limit, IBitmap result) {
		final K value = (K) match;
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				// The mapping lookup uses the peeked chunkRow, so running it before next does not
				// change the result. The deletion check comes last, after the value comparison.
				final int explicitRow = getExplicitRow(chunkRow);
				final int globalRow = filter.next();
				if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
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

	/**
	 * Epoch variant for sets: an explicit row matches when the set contains its value, under the
	 * same visibility rule as the equality scans.
	 */
	private void findExplicitRowsMatchingValues(Set<Object> valueSet, long epoch, IChunkLong version, int chunkBase, int chunkLimit, int limit,
			IBitmap result) {
		final long negEpoch = ~epoch;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// the value is in the row only if the version is positive (i.e. it has not been deleted)
				// or if the row has been deleted earlier in the transaction
				// (i.e. row version is negative and unsigned (i.e. negative) version > signed epoch)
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
				// the value is in the row only if the version is positive (i.e. it has not been deleted)
				// or if the row has been deleted earlier in the transaction
				// (i.e. row version is negative and unsigned (i.e. negative) version > signed epoch)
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
	 * Unversioned, unlimited set scan over 0 to chunkLimit, covering explicit rows only.
	 */
	private void findExplicitRowsMatchingValues(Set<Object> valueSet, int chunkBase, int chunkLimit, IBitmap result) {
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			final int explicitRow = getExplicitRow(chunkRow);
			if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
				result.set(chunkBase + chunkRow);
			}
		}
	}

	/**
	 * Filter variant of the set scan over explicit rows only.
	 */
	private void findExplicitRowsMatchingValues(Set<Object> valueSet, int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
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

	/**
	 * Filter and deletions variant. Deletions is checked before the set lookup, so deleted rows
	 * cost no contains call.
	 */
	private void findExplicitRowsInTransactionMatchingValues(Set<Object> valueSet, IIntIterator filter, IBitmap deletions, int chunkBase, int limit, IBitmap result) {
		final int capacity = getPhysicalSize(null);
		if (limit == 0) {
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1
						&& !deletions.get(globalRow)
						&& matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow != -1
						&& !deletions.get(globalRow)
						&& matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
 				}
			}
		}
	}

	/**
	 * Versions of 0 or more count here, as in the equality transaction searches.
	 */
	private void findExplicitRowsInTransactionMatchingValues(Set<Object> valueSet, IChunkLong version, int chunkBase, int chunkLimit, int limit,
			IBitmap result) {
		// Unlike the epoch variants, a version of 0 passes here.
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// the value is in the row only if the version is positive or 0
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
				// the value is in the row only if the version is positive or 0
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
	 * Same as the previous method, but also skips rows whose global index is set in deletions.
	 */
	private void findExplicitRowsInTransactionMatchingValues(Set<Object> valueSet, IChunkLong version, int chunkBase, int chunkLimit, IBitmap deletions,
			int limit, IBitmap result) {
		if (limit == 0) {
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
	 * Used when the set contains the implicit value. Every visible implicit position matches
	 * outright, and an explicit position matches when the set contains its value.
	 */
	private void findAllRowsMatchingValues(Set<Object> valueSet, long epoch, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
		final long negEpoch = ~epoch;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// the value is in the row only if the version is positive (i.e. it has not been deleted)
				// or if the row has been deleted earlier in the transaction
				// (i.e. row version is negative and unsigned (i.e. negative) version > signed epoch)
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					if (explicitRow == -1) {
						// no explicit row -> the implicit value matches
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
				// the value is in the row only if the version is positive (i.e. it has not been deleted)
				// or if the row has been deleted earlier in the transaction
				// (i.e. row version is negative and unsigned (i.e. negative) version > signed epoch)
				if (rowVersion > 0 || negEpoch > rowVersion) {
					final int explicitRow = getExplicitRow(chunkRow);
					// Implicit and explicit matches count toward the same limit, so together they
					// never exceed it.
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

	/**
	 * Filter-driven form bounded by capacity(). It is reached from findRowsInSet with a limit that
	 * has already passed through adaptLimitToChunk.
	 */
	private void findAllRowsMatchingValues(Set<Object> valueSet, int chunkBase, IIntIterator filter, int limit, IBitmap result) {
		// the implicit value is in the set, so the implicit rows are included
		final int capacity = this.capacity();
		if (limit == 0) {
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();

				// the value matches implicitly
				final int explicitRow = getExplicitRow(chunkRow);
				if (explicitRow == -1) {
					result.set(globalRow);
				} else if (matchExplicitValue(explicitRow, valueSet)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();

				// the value matches implicitly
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

	/**
	 * Filter form with deletions and no version check; deleted rows are skipped before the mapping
	 * is read.
	 */
	private void findAllRowsInTransactionMatchingValues(Set<Object> valueSet, IIntIterator filter, IBitmap deletions, int chunkBase, int limit, IBitmap result) {
		final int capacity = this.capacity();
		if (limit == 0) {
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				if (!deletions.get(globalRow)) {
					// the value matches implicitly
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
			int chunkRow;
			while (filter.hasNext()
					&& (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int globalRow = filter.next();
				if (!deletions.get(globalRow)) {
					// the value matches implicitly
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
	 * Transaction form in which any row with version 0 or more is visible. Implicit rows match
	 * without reading explicitValues.
	 */
	private void findAllRowsInTransactionMatchingValues(Set<Object> valueSet, IChunkLong version, int chunkBase, int chunkLimit, int limit,
			IBitmap result) {
		// the implicit value is in the set, so the implicit rows are included
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				// the value is in the row only if the version is positive or 0
				if (rowVersion >= 0) {
					// the value matches implicitly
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
				// the value is in the row only if the version is positive or 0
				if (rowVersion >= 0) {
					// the value matches implicitly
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

	/**
	 * Same as the previous method, but also skips rows whose global index is set in deletions.
	 */
	private void findAllRowsInTransactionMatchingValues(Set<Object> valueSet, IChunkLong version, int chunkBase, int chunkLimit, IBitmap deletions, int limit,
			IBitmap result) {
		// the implicit value is in the set, so the implicit rows are included
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);

				final int globalRow = chunkRow + chunkBase;

				// the value matches implicitly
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

				// the value matches implicitly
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
	 * Returns 0, meaning no limit, when the chunk is full and even setting every row could not
	 * reach the limit. Example: chunkSize 64, chunkLimit 64, limit 100 and 30 results give 70 ≥
	 * 64, so 0 is returned; with 50 results, 50 < 64, so 100 is kept.
	 */
	private int adaptLimitToChunk(int limit, int currentResultSize, int chunkLimit) {
		if (limit == 0) {
			return limit;
		}
		// A partly filled chunk keeps the limit unchanged, before any arithmetic.
		if (chunkLimit < this.chunkSize) {
			// not full chunk
			return limit;
		}
		final int entriesToFill = limit - currentResultSize;
		if (entriesToFill >= chunkLimit) {
			return 0;
		}
		return limit;
	}

	/**
	 * Specialized version for chunks that are not partially filled.
	 *
	 * @param limit the requested maximum number of results, 0 for no limit
	 * @param currentResultSize the number of results already found
	 * @return replacement limit
	 */
	private int adaptLimitToChunk(int limit, int currentResultSize) {
		// Same rule without chunkLimit: the remaining count is compared against chunkSize.
		if (limit == 0) {
			return limit;
		}
		final int entriesToFill = limit - currentResultSize;
		if (entriesToFill >= this.chunkSize) {
			return 0;
		}
		return limit;
	}

	/**
	 * Tests the set for the stored value, so the set's own contains rules decide a match,
	 * including for a stored null.
	 */
	private boolean matchExplicitValue(int explicitRow, Set<Object> valueSet) {
		return valueSet.contains(getExplicitValue(explicitRow));
	}

	// compression methods

	@Override
	public IChunk<K> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<K> defaultChunkCreator) {
		// The identity mapping keeps every row in place, so this chunk is returned as is. Any
		// other mapping goes through sparseChunkCompression.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IFrequentValueChunk<K> createFrequentValueChunk(int chunkSize, K frequentValue, IChunk<K> underlyingChunk, IRowMapping mapping,
			boolean hasNullValues) {
		// Frequent-value chunks are not nested: asking this chunk to build another one always
		// throws.
		throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
	}

	@Override
	public IChunk<K> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping, int newChunkSize,
		IChunkFactory<K> defaultChunkCreator) {
		// Takes the same path as compress; this chunk has no separate not-nullable form.
		return compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

}

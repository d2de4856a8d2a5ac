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
 * Read-only integer chunk whose most frequent value is null: only non-null values are stored in
 * explicitValues, and mapping sends each row to its slot there. A row missing from the mapping
 * reads as null.
 */
public class FrequentNullIntegerChunk extends AChunk<Integer>
    implements IFrequentValueChunk<Integer>,
    IChunkInteger, IChunkNullable<Integer> {

  /** Size of the original non-compressed chunk. */
  protected final int chunkSize;

  /** Container of the explicit values in the chunk. */
  protected final IChunk<Integer> explicitValues;
  /** Container of the mapping from row to {@link #explicitValues}; unmapped rows hold null. */
  protected final IRowMapping mapping;

  /**
   * Constructor.
   *
   * @param chunkSize size of the chunk
   * @param explicitValuesChunk values chunk
   * @param mapping mapping
   */
  public FrequentNullIntegerChunk(
      final int chunkSize,
      final IChunk<Integer> explicitValuesChunk,
      final IRowMapping mapping) {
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
   * Destroys both owned parts, explicitValues and mapping, and merges their two cleaners into one
   * Runnable. It is static so that callers holding only a chunk reference can build the cleaner.
   */
  static Runnable destroyer(FrequentNullIntegerChunk chunk) {
    final Runnable explicitValuesDestroy = chunk.explicitValues.destroy();
    final Runnable mappingDestroy = chunk.mapping.destroy();

    return ActiveCollector.merge(explicitValuesDestroy, mappingDestroy);
  }

  /**
   * Returns a cleaner rather than freeing memory at once, so the caller decides when the old
   * storage goes away.
   */
  @Override
  public Runnable replaceBy(IChunk<?> replacement) {
    // Replacing a chunk by itself must free nothing, since the replacement still uses the same
    // storage.
    if (this == replacement) {
      return ActiveCollector.EMPTY_CLEANER;
    } else if (replacement instanceof FrequentNullIntegerChunk) {
      final Runnable explicitValuesReplace = this.explicitValues.replaceBy(((FrequentNullIntegerChunk) replacement).explicitValues);
      final Runnable mappingDestroy = this.mapping.destroy();
      return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
    } else {
      return this.destroy();
    }
  }

  /**
   * Only explicitValues can carry null flags; nulls here are encoded by absence from the mapping,
   * so there is nothing else to destroy.
   */
  @Override
  public Runnable destroyNullFlags() {
    if (this.explicitValues instanceof IChunkNullable) {
      return ((IChunkNullable<?>) this.explicitValues).destroyNullFlags();
    } else {
      return ActiveCollector.EMPTY_CLEANER;
    }
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // The memory footprint reported here is only this object's shell. The stored data is accounted
    // for by the two child statistics, and the length attribute is always reported as 0.
    return new ChunkStatistic.Builder().
        withName("Chunk").
        withMemoryFootPrint(0L, getShallowOnHeap()).
        withChild(this.explicitValues.getMemoryStatistic()).
        withChild(this.mapping.getMemoryStatistic()).
        withAttribute("chunkId", getChunkId()).
        withAttribute("length", 0).
        withCreatorClasses(getClass(), this.explicitValues.getClass()).
        build();
  }

  /**
   * 16 bytes of object header plus one 8-byte reference gives 24 bytes.
   */
  private long getShallowOnHeap() {
    // Shallow
    long footprint = 16L;
    // Line reference
    footprint += Long.BYTES;
    return footprint;
  }

  /**
   * Counts only explicitValues. The mapping's memory is not included in this figure.
   */
  @Override
  protected long getOffHeapMemoryUsed() {
    return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
  }

  /**
   * Whether the given value is the implicit value of this chunk, i.e. null.
   *
   * @param value to check
   * @return whether the given value is the implicit value
   */
  private boolean isImplicitValue(final Object value) {
    return value == null;
  }

  /**
   * Returns the actual value at the given row.
   *
   * @return value at the given row
   */
  private int getExplicitValue(int row) {
    return this.explicitValues.readInt(row);
  }

  /**
   * Returns whether the actual value at the given row is equal to the given one.
   */
  private boolean equalsToExplicitValue(int row, int value) {
    return this.explicitValues.readInt(row) == value;
  }

  /**
   * Returns the raw position in {@link #explicitValues} of the value at the given position.
   *
   * <p>A returned value of <code>-1</code> indicates that the value is null.
   *
   * @param position to resolve. Unsafe.
   * @return index in {@link #explicitValues} of the value OR <code>-1</code>
   */
  private int getExplicitRow(int position) {
    return this.mapping.getOrDefault(position, -1);
  }

  @Override
  public boolean isNull(final int position) {
    return getExplicitRow(position) == -1;
  }

  /**
   * A null row has no primitive form, so this throws NullPointerException rather than returning a
   * default such as 0.
   */
  @Override
  public int readInt(final int position) {
    final int explicitRow = getExplicitRow(position);
    if (explicitRow == -1) {
      throw new NullPointerException("Null value at position " + position);
    }
    else {
      return getExplicitValue(explicitRow);
    }
  }

  /**
   * Boxed read: a null row returns null instead of throwing.
   */
  @Override
  public Integer read(final int position) {
    final int explicitRow = getExplicitRow(position);
    if (explicitRow == -1) {
      return null;
    }
    else {
      return getExplicitValue(explicitRow);
    }
  }

  /**
   * A null row never equals any primitive int, including 0.
   */
  @Override
  public boolean equals(final int position, final int value) {
    final int explicitRow = getExplicitRow(position);
    if (explicitRow == -1) {
      return false;
    }
    else {
      return equalsToExplicitValue(explicitRow, value);
    }
  }

  /**
   * rowsMapping holds numRows pairs laid out flat as (from, to, from, to, ...), so it must contain
   * at least 2 * numRows entries. For example, {3, 0, 7, 1} copies source row 3 to destination row
   * 0 and source row 7 to destination row 1.
   */
  @Override
  public void transfer(
      IWritableTable destination,
      int destinationColumn,
      int[] rowsMapping,
      int numRows) {
    int j = 0;
    // Iterate on the rows mapping
    for (int i = 0; i < numRows; i++) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];

      // Fetch the source
      final int explicitRow = getExplicitRow(from);
      // Null rows go through the generic write because writeInt cannot express null.
      if (explicitRow == -1) {
        // No explicit value stored, so the mapped value is null.
        destination.write(to, destinationColumn, null);
      } else {
        final int explicitValue = this.explicitValues.readInt(explicitRow);
        destination.writeInt(to, destinationColumn, explicitValue);
      }
    }
  }

  // Calls (writes, etc.) not supported
  // These chunks should only be used as read-only chunks

  private void throwUnsupportedWriteOperation() {
    throw new UnsupportedOperationException(getClass().getSimpleName()
        + " should only exist after compression of a full chunk. It does not support writing.");
  }

  @Override
  public void reset() {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void write(final int pos, final Object value) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void writeBoolean(final int pos, final boolean bool) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void writeInt(final int pos, final int value) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void writeLong(final int pos, final long value) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void writeDouble(final int pos, final double value) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void writeFloat(final int pos, final float value) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void addLong(final int pos, final long addedValue) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void addInt(final int pos, final int addedValue) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void addDouble(final int pos, final double addedValue) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void addFloat(final int pos, final float addedValue) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public void writeFromCell(final int pos, final IReadableCell cell) {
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

    // Rows are addressed directly, so only the identity mapping (or none) is accepted.
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

    // A null search value scans for unmapped rows. Any other value is unboxed to int, so a
    // non-Integer value fails with ClassCastException.
    if (isImplicitValue(value)) {
      findImplicitRows(
          epoch,
          version,
          chunkBase,
          chunkLimit,
          limit,
          result);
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
    // This overload takes no limit, and every matching row is added to the result.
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
      final IRowMapping mapping,
      final int limit,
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
      findImplicitRowsInTransaction(
          version,
          chunkBase,
          chunkLimit,
          limit,
          result);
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
      findImplicitRowsInTransaction(
          version,
          deletions,
          chunkBase,
          chunkLimit,
          limit,
          result);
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
    // The filtered transactional search for null checks only the filter and deletions; no version
    // chunk is involved.
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

    if (isImplicitValue(value)) {
      findImplicitRows(
          chunkBase,
          filter,
          deletions,
          limit,
          result);
    } else {
      findExplicitRows(value, chunkBase, filter, deletions, limit, result);
    }
  }

  /**
   * Splits the requested set into a null flag and a primitive int set. The explicit-only case can
   * then test row values without boxing each one, and the mixed case scans the chunk once instead
   * of twice.
   */
  @Override
  public void findRowsInSet(
      final Set<Object> values,
      long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

    // Integer set of values equivalent to the given (non-implicit) values
    final TIntSet matches = new TIntHashSet(values.size());
    // Whether the given values contain the implicit value
    boolean containsImplicitValue = false;
    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((int) value);
      }
    }

    // An empty set, or a set holding only non-null values that none of the rows could match,
    // leaves result untouched unless null was requested.
    if (matches.isEmpty()) {
      // No explicit value to check for
      if (containsImplicitValue) {
        findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limit, result);
    } else {
      // In the mixed case the limit may be dropped to 0 (unlimited) when this chunk cannot fill it
      // anyway. See adaptLimitToChunk.
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
      findAllRowsMatchingValues(matches, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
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
    // With no limit, running the two searches back to back gives the same union as a single
    // combined scan; each search only sets bits.
    assert limit == 0;

    // Integer set of values equivalent to the given (non-implicit) values
    final TIntSet matches = new TIntHashSet(values.size());
    // Whether the given values contain the implicit value
    boolean containsImplicitValue = false;
    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((int) value);
      }
    }

    if (matches.isEmpty()) {
      // No explicit value to check for
      if (containsImplicitValue) {
        findImplicitRows(chunkBase, chunkLimit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
    } else {
      // Null rows and matching explicit rows are disjoint, so no row is counted twice.
      findImplicitRows(chunkBase, chunkLimit, result);
      findExplicitRowsMatchingValues(matches, chunkBase, chunkLimit, result);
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

    // Integer set of values equivalent to the given (non-implicit) values
    final TIntSet matches = new TIntHashSet(values.size());
    // Whether the given values contain the implicit value
    boolean containsImplicitValue = false;
    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((int) value);
      }
    }

    if (matches.isEmpty()) {
      // No explicit value to check for
      if (containsImplicitValue) {
        findImplicitRows(chunkBase, filter, limit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsMatchingValues(matches, chunkBase, filter, limit, result);
    } else {
      // The filtered variant compares against the whole chunk size, because the filter alone does
      // not tell how many rows belong to this chunk.
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
      findAllRowsMatchingValues(matches, chunkBase, filter, limitForChunk, result);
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

    // Integer set of values equivalent to the given (non-implicit) values
    final TIntSet matches = new TIntHashSet(values.size());
    // Whether the given values contain the implicit value
    boolean containsImplicitValue = false;
    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((int) value);
      }
    }

    if (matches.isEmpty()) {
      // No explicit value to check for
      if (containsImplicitValue) {
        findImplicitRowsInTransaction(
            version,
            chunkBase,
            chunkLimit,
            limit,
            result);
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
      final Set<Object> values,
      final IChunkLong version,
      final IBitmap deletions,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

    // Integer set of values equivalent to the given (non-implicit) values
    final TIntSet matches = new TIntHashSet(values.size());
    // Whether the given values contain the implicit value
    boolean containsImplicitValue = false;
    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((int) value);
      }
    }

    if (matches.isEmpty()) {
      // No explicit value to check for
      if (containsImplicitValue) {
        findImplicitRowsInTransaction(
            version,
            deletions,
            chunkBase,
            chunkLimit,
            limit,
            result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limit, result);
    } else {
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
      findAllRowsInTransactionMatchingValues(matches, version, chunkBase, chunkLimit, deletions, limitForChunk, result);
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

    // Integer set of values equivalent to the given (non-implicit) values
    final TIntSet matches = new TIntHashSet(values.size());
    // Whether the given values contain the implicit value
    boolean containsImplicitValue = false;
    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((int) value);
      }
    }

    if (matches.isEmpty()) {
      // No explicit value to check for
      if (containsImplicitValue) {
        findImplicitRowsInTransaction(
            filter,
            deletions,
            chunkBase,
            limit,
            result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limit, result);
    } else {
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
      findAllRowsInTransactionMatchingValues(matches, filter, deletions, chunkBase, limitForChunk, result);
    }
  }

  /**
   * Finds the rows containing the implicit value that were created or updated during the current transaction.
   *
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findImplicitRowsInTransaction(
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    // With limit 0 every match is added. Otherwise the count starts from the bits already in
    // result, so the limit covers the whole result and not just the matches from this chunk.
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;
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
          resultSize++;
          // Uses >= so that a result already at or past the limit stops after one more hit.
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows containing the implicit value that were created or updated during the current transaction.
   *
   * @param version version chunk
   * @param deletions bitmap indicating deleted rows
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findImplicitRowsInTransaction(
      final IChunkLong version,
      final IBitmap deletions,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    // Same as the overload above, but a row set in deletions is skipped even when its version
    // qualifies.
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
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows containing the implicit value that were created or updated during the current transaction.
   *
   * @param filter rows to match
   * @param deletions bitmap indicating deleted rows
   * @param chunkBase base position of the chunk in the store
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findImplicitRowsInTransaction(
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final int limit,
      final IBitmap result) {
    // The filter yields global row numbers in increasing order. peek is used before next so that
    // the first row belonging to a later chunk is left in the iterator for the next chunk's
    // search.
    if (limit == 0) {
      final int capacity = capacity();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        // Rows at or beyond capacity belong to a following chunk, so the loop stops there.
        if (chunkRow >= capacity) {
          break;
        }

        final int globalRow = filter.next();

        if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      final int capacity = capacity();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow >= capacity) {
          break;
        }

        final int globalRow = filter.next();

        if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows that are equal to the given value and that were created or updated during the
   * current transaction.
   *
   * @param match value to match
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRowsInTransaction(
      final Object match,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    final int value = (int) match;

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
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Finds the rows that are equal to the given value and that were created or updated during the
   * current transaction.
   *
   * @param match value to match
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param deletions bitmap indicating deleted rows
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRowsInTransaction(
      final Object match,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
    final int value = (int) match;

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
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Finds the rows that do not have explicit value for the current column nor for the current
   * version.
   *
   * @param epoch epoch to search on
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findImplicitRows(
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    // The epoch filter keeps a row when its version is positive, or when it is negative and
    // strictly below ~epoch, which equals -epoch - 1. For epoch 5, ~epoch is -6, so versions -7
    // and below pass while -6 through 0 do not.
    final long negEpoch = ~epoch;
    int resultSize = result.cardinality();
    // The counted loop is used only when this chunk could fill the limit. For limit 10, result 4
    // and chunkLimit 50: 10 - 4 = 6 < 50, so the loop counts and stops at the limit. With limit
    // 100 it would take the unlimited loop instead.
    if (limit != 0 && limit - resultSize < chunkLimit) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if ((rowVersion > 0 || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
          result.set(chunkBase + chunkRow);
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    } else {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if ((rowVersion > 0 || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
          result.set(chunkBase + chunkRow);
        }
      }
    }
  }

  /**
   * Finds the rows that do not have explicit value for the current column.
   *
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param result bitmap where the found entries are added
   */
  private void findImplicitRows(final int chunkBase, final int chunkLimit, final IBitmap result) {
    // Scans only the first chunkLimit rows. Result bits are global: chunkBase plus the chunk row.
    for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
      if (getExplicitRow(chunkRow) == -1) {
        result.set(chunkBase + chunkRow);
      }
    }
  }

  /**
   * Finds the rows that do not have explicit value for the current column.
   *
   * @param chunkBase base position of the chunk in the store
   * @param filter rows to match
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findImplicitRows(
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    // getPhysicalSize(null) bounds the filter here, while other filtered searches use capacity().
    final int capacity = this.getPhysicalSize(null);
    if (limit == 0) {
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
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow >= capacity) {
          break;
        }

        final int globalRow = filter.next();

        if (getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows that do not have explicit value for the current column and that are not deleted.
   *
   * @param chunkBase base position of the chunk in the store
   * @param filter rows to match
   * @param deletions bitmap indicating the deleted rows
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findImplicitRows(
      final int chunkBase,
      final IIntIterator filter,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
    final int capacity = this.getPhysicalSize(null);
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow >= capacity) {
          break;
        }

        final int globalRow = filter.next();

        // In this method chunkBase + chunkRow is the same value as globalRow, since chunkRow was
        // derived from that filter entry.
        if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
          result.set(chunkBase + chunkRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow >= capacity) {
          break;
        }

        final int globalRow = filter.next();

        if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
          result.set(chunkBase + chunkRow);
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows that have explicit value for the current column equal to the given one.
   *
   * @param match value to match
   * @param epoch epoch to search on
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRows(
      final Object match,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    // The match is unboxed once before the loop so that each row comparison is a primitive int
    // comparison.
    final int value = (int) match;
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
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Finds the rows that have explicit value for the current column equal to the given one.
   *
   * @param match value to match
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRows(
      final Object match,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap result) {
    final int value = (int) match;
    for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
      int explicitRow = getExplicitRow(chunkRow);
      if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
        result.set(chunkBase + chunkRow);
      }
    }
  }

  /**
   * Finds the rows that have explicit value for the current column equal to the given one.
   *
   * @param match value to match
   * @param chunkBase base position of the chunk in the store
   * @param filter rows to match
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRows(
      final Object match,
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    final int value = (int) match;
    final int capacity = this.getPhysicalSize(null);
    if (limit == 0) {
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
    } else {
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
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows that have explicit value for the current column equal to the given one.
   *
   * @param match value to match
   * @param chunkBase base position of the chunk in the store
   * @param filter rows to match
   * @param deletions bitmap indicating deleted rows
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRows(
      final Object match,
      final int chunkBase,
      final IIntIterator filter,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
    final int value = (int) match;
    final int capacity = this.getPhysicalSize(null);
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow >= capacity) {
          break;
        }

        // Here the mapping is read before the iterator is advanced. This does not change the
        // result, because chunkRow is already fixed from peek.
        final int explicitRow = getExplicitRow(chunkRow);

        final int globalRow = filter.next();

        if (explicitRow != -1
            && equalsToExplicitValue(explicitRow, value)
            && !deletions.get(globalRow)) {
          result.set(globalRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow >= capacity) {
          break;
        }

        final int explicitRow = getExplicitRow(chunkRow);
        final int globalRow = filter.next();
        if (explicitRow != -1
            && equalsToExplicitValue(explicitRow, value)
            && !deletions.get(globalRow)) {
          result.set(globalRow);
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows with an explicit value in the provided set.
   *
   * @param epoch epoch to search on
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param valueSet set of object to match
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRowsMatchingValues(
      final TIntSet valueSet,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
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
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Finds the rows with an explicit value in the provided set.
   *
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param valueSet set of object to match
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRowsMatchingValues(
      final TIntSet valueSet,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap result) {
    for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
      final int explicitRow = getExplicitRow(chunkRow);
      if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet)) {
        result.set(chunkBase + chunkRow);
      }
    }
  }

  /**
   * Finds the rows with an explicit value in the provided set.
   *
   * @param chunkBase base position of the chunk in the store
   * @param filter rows to match
   * @param valueSet set of object to match
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRowsMatchingValues(
      final TIntSet valueSet,
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    final int capacity = this.getPhysicalSize(null);
    if (limit == 0) {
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
    } else {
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
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows with an explicit value in the provided set.
   *
   * @param chunkBase base position of the chunk in the store
   * @param filter rows to match
   * @param deletions bitmap indicating deleted rows
   * @param valueSet set of object to match
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRowsInTransactionMatchingValues(
      final TIntSet valueSet,
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final int limit,
      final IBitmap result) {
    final int capacity = this.getPhysicalSize(null);
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow >= capacity) {
          break;
        }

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
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow >= capacity) {
          break;
        }

        final int globalRow = filter.next();

        final int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1
            && !deletions.get(globalRow)
            && matchExplicitValue(explicitRow, valueSet)) {
          result.set(globalRow);
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows with an explicit value in the provided set and that were updated during the
   * current transaction.
   *
   * @param valueSet set of object to match
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRowsInTransactionMatchingValues(
      final TIntSet valueSet,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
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
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Finds the rows with an explicit value in the provided set and that were updated during the
   * current transaction.
   *
   * @param valueSet set of object to match
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param deletions bitmap indicating deleted rows
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findExplicitRowsInTransactionMatchingValues(
      final TIntSet valueSet,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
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
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Finds the rows with the implicit value or an explicit value in the provided set.
   *
   * @param epoch epoch to search on
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param valueSet set of object to match
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findAllRowsMatchingValues(
      final TIntSet valueSet,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    final long negEpoch = ~epoch;

    if (limit == 0) {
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
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion > 0 || negEpoch > rowVersion) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow == -1) {
            result.set(chunkBase + chunkRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          } else if (matchExplicitValue(explicitRow, valueSet)) {
            result.set(chunkBase + chunkRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Finds the rows with the implicit value or an explicit value in the provided set.
   *
   * @param chunkBase base position of the chunk in the store
   * @param filter rows to match
   * @param valueSet set of object to match
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findAllRowsMatchingValues(
      final TIntSet valueSet,
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    final int capacity = capacity();
    if (limit == 0) {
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
    } else {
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
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        } else if (matchExplicitValue(explicitRow, valueSet)) {
          result.set(globalRow);
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Finds the rows with the implicit value or an explicit value in the provided set.
   *
   * @param filter rows to match
   * @param deletions bitmap indicating deleted rows
   * @param chunkBase base position of the chunk in the store
   * @param valueSet set of object to match
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findAllRowsInTransactionMatchingValues(
      final TIntSet valueSet,
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final int limit,
      final IBitmap result) {
    final int capacity = capacity();
    if (limit == 0) {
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
    } else {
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
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          } else if (matchExplicitValue(explicitRow, valueSet)) {
            result.set(globalRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Finds the rows with the implicit value or an explicit value in the provided set and that were
   * updated during the current transaction.
   *
   * @param valueSet set of object to match
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findAllRowsInTransactionMatchingValues(
      final TIntSet valueSet,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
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
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          } else if (matchExplicitValue(explicitRow, valueSet)) {
            result.set(chunkBase + chunkRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Finds the rows with the implicit value or an explicit value in the provided set and that were
   * updated during the current transaction.
   *
   * @param valueSet set of object to match
   * @param version version chunk
   * @param chunkBase base position of the chunk in the store
   * @param chunkLimit limit of the data in the chunk
   * @param deletions bitmap indicating deleted rows
   * @param limit the maximal number of rows to find. If 0, find all.
   * @param result bitmap where the found entries are added
   */
  private void findAllRowsInTransactionMatchingValues(
      final TIntSet valueSet,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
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
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          } else if (matchExplicitValue(explicitRow, valueSet)) {
            result.set(globalRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Returns an updated version of the given limit that is adapted to limit the search to the
   * current chunk.
   *
   * @param limit the original pass-through limit
   * @param currentResultSize the cardinality of the current pass-through result
   * @param chunkLimit the limit of the chunk being searched
   * @return the expected limit to be passed to the search methods
   */
  private int adaptLimitToChunk(final int limit, final int currentResultSize, final int chunkLimit) {
    if (limit == 0) {
      return limit;
    }
    if (chunkLimit < this.chunkSize) {
      return limit;
    }
    final int entriesToFill = limit - currentResultSize;
    if (entriesToFill >= chunkLimit) {
      return 0;
    } else {
      return limit;
    }
  }

  /**
   * Returns an updated version of the given limit that is adapted to limit the search to the
   * current chunk.
   *
   * @param limit the original pass-through limit
   * @param currentResultSize the cardinality of the current pass-through result
   * @return the expected limit to be passed to the search methods
   */
  private int adaptLimitToChunk(final int limit, final int currentResultSize) {
    if (limit == 0) {
      return limit;
    }
    final int entriesToFill = limit - currentResultSize;
    if (entriesToFill >= this.chunkSize) {
      return 0;
    } else {
      return limit;
    }
  }

  /**
   * Whether the given explicit value stored at the given explicit row is present in the given value set.
   *
   * @param explicitRow row of the explicit value to check
   * @param valueSet set of values to check the explicit value against
   * @return whether the explicit value is present in the set
   */
  private boolean matchExplicitValue(final int explicitRow, final TIntSet valueSet) {
    return valueSet.contains(getExplicitValue(explicitRow));
  }

  // Create other chunks based on this one

  @Override
  public IChunk<Integer> compress(
      final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<Integer> defaultChunkCreator) {
    // With the identity mapping the row layout is unchanged, so this same read-only instance is
    // returned and its storage is shared. Any other mapping produces a sparse copy through the
    // default chunk factory.
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this;
    } else {
      return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }
  }

  @Override
  public IFrequentValueChunk<Integer> createFrequentValueChunk(
      final int chunkSize,
      final Integer frequentValue,
      final IChunk<Integer> underlyingChunk,
      final IRowMapping mapping,
      final boolean hasNullValues) {
    // Nesting is refused: this chunk is already the frequent-value form.
    throw new IllegalStateException(
        "Cannot build a frequent value chunk from a frequent-value chunk");
  }

  @Override
  public IChunk<Integer> compressAsNotNullable(final IRowMapping mapping, final int[] arrayMapping, final int newChunkSize,
      final IChunkFactory<Integer> defaultChunkCreator) {
    // Delegates to compress, so the result may still report null rows.
    return compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }


  // Perform numerical conversions

  @Override
  public double readDouble(int position) {
    // These widening reads go through readInt, so a null row throws NullPointerException here too.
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

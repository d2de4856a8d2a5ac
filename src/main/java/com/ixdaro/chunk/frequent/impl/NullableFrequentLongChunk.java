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
 * Implementation of {@link IFrequentValueChunk} for long values where most rows share an implicit
 * value, the other rows being stored in an explicit chunk linked through a mapping.
 */
public class NullableFrequentLongChunk extends AChunk<Long>
    implements
        IFrequentValueChunk<Long>,
        IChunkLong,
        IChunkNullable<Long> {

  // capacity of the chunk
  protected final int chunkSize;
  // Chunk containing the explicit values. It can itself contain null values.
  protected final IChunk<Long> explicitValues;
  // Contains the row mapping to convert a skip pointer row index to a row id of the explicit values
  protected final IRowMapping mapping;
  // Value of all rows which are not mapped to explicit values
  protected final long implicitValue;

  public NullableFrequentLongChunk(
      final int chunkSize,
      final IChunk<Long> explicitValuesChunk,
      final long implicitValue,
      final IRowMapping mapping) {
    this.chunkSize = chunkSize;
    this.explicitValues = explicitValuesChunk;
    this.mapping = mapping;
    this.implicitValue = implicitValue;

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
    return NullableFrequentLongChunk.destroyer(this);
  }

  /**
   * Both the explicit chunk and the mapping are owned by this chunk, so both are destroyed
   * together and their cleaners merged into one.
   */
  static Runnable destroyer(final NullableFrequentLongChunk chunk) {
    final Runnable explicitValuesDestroyer = chunk.explicitValues.destroy();
    final Runnable mappingDestroyer = chunk.mapping.destroy();
    return ActiveCollector.merge(explicitValuesDestroyer, mappingDestroyer);
  }

  @Override
  public Runnable replaceBy(IChunk<?> replacement) {
    // Replacing a chunk by itself must free nothing, since the parts are still in use.
    if (this == replacement) {
      return ActiveCollector.EMPTY_CLEANER;
    } else if (replacement instanceof NullableFrequentLongChunk) {
      // The explicit chunk is handed over to the replacement's explicit chunk, while this mapping
      // is only destroyed because the replacement brings its own.
      final Runnable explicitValuesReplace =
          this.explicitValues.replaceBy(((NullableFrequentLongChunk) replacement).explicitValues);
      final Runnable mappingDestroy = this.mapping.destroy();
      return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
    } else {
      return this.destroy();
    }
  }

  @Override
  public Runnable destroyNullFlags() {
    // Only a nullable explicit chunk has null flags to free; otherwise there is nothing to clean.
    if (this.explicitValues instanceof IChunkNullable) {
      return ((IChunkNullable<Long>) this.explicitValues).destroyNullFlags();
    } else {
      return ActiveCollector.EMPTY_CLEANER;
    }
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    return new ChunkStatistic.Builder()
        .withName("Chunk")
        .withMemoryFootPrint(0L, getShallowOnHeap())
        .withChild(this.explicitValues.getMemoryStatistic())
        .withChild(this.mapping.getMemoryStatistic())
        .withAttribute("chunkId", this.getChunkId())
        .withAttribute("length", 0)
        .withCreatorClasses(getClass(), this.explicitValues.getClass())
        .build();
  }

  private long getShallowOnHeap() {
    // Shallow size counts a fixed 16 bytes for the mapping reference plus the 8-byte implicit
    // value.
    long footprint = 16L; // mapping
    footprint += Long.BYTES; // implicitValue
    return footprint;
  }

  /**
   * Memory usage reports only the explicit chunk; the mapping appears only as a child in the
   * statistic.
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
   * Check if a value is equal to the implicit value of the chunk.
   *
   * @param value the value to check
   * @return true if the value is the same as the implicit value, false otherwise
   */
  private boolean isImplicitValue(Object value) {
    // Null is never the implicit value, so a null search goes to the explicit rows.
    return value != null && this.implicitValue == (Long) value;
  }

  /**
   * Get the value for an explicit row.
   *
   * @param explicitRow the row to query
   * @return the value of the explicit row
   */
  private long getExplicitValue(final int explicitRow) {
    return this.explicitValues.readLong(explicitRow);
  }

  /**
   * Check if an explicit row equals a value. Takes into account the possibility for the row to
   * contain or the value to be null.
   *
   * @param explicitRow the row to check
   * @param value the value to check
   * @return true if the row is equal to the value
   */
  private boolean equalsToExplicitValue(final int explicitRow, final Object value) {
    // Null is handled on both sides so that a null search value matches only null explicit rows
    // and never a stored number.
    boolean isExplicitNull = this.explicitValues.isNull(explicitRow);
    if (value == null) {
      return isExplicitNull;
    } else if (isExplicitNull) {
      return false;
    } else {
      return this.explicitValues.readLong(explicitRow) == (Long) value;
    }
  }

  /**
   * Get the row in the explicit values chunk for a skip pointer row. Will return -1 for
   * implicitly valued rows.
   *
   * @param position the skip pointer row to query
   * @return the chunk row in the explicit values
   */
  private int getExplicitRow(final int position) {
    // The mapping only holds rows with an explicit value; every other position reports -1 and
    // takes the implicit value.
    return this.mapping.getOrDefault(position, -1);
  }

  @Override
  public boolean isNull(final int position) {
    final int explicitRow = getExplicitRow(position);

    // Implicit rows are never null; only explicit rows can carry a null flag.
    if (explicitRow == -1) {
      return false;
    } else {
      return this.explicitValues.isNull(explicitRow);
    }
  }

  @Override
  public long readLong(final int position) {
    final int explicitRow = getExplicitRow(position);

    if (explicitRow == -1) {
      return this.implicitValue;
    } else {
      return getExplicitValue(explicitRow);
    }
  }

  @Override
  public Long read(final int position) {
    final int explicitRow = getExplicitRow(position);

    if (explicitRow == -1) {
      return this.implicitValue;
    } else if (this.explicitValues.isNull(explicitRow)) {
      return null;
    } else {
      return getExplicitValue(explicitRow);
    }
  }

  @Override
  public boolean equals(int position, long value) {
    final int explicitRow = getExplicitRow(position);
    if (explicitRow == -1) {
      return this.implicitValue == value;
    } else if (this.explicitValues.isNull(explicitRow)) {
      // A null explicit row never equals a primitive long, whatever the stored placeholder value.
      return false;
    } else {
      return getExplicitValue(explicitRow) == value;
    }
  }

  @Override
  public void transfer(
      final IWritableTable destination,
      final int destinationColumn,
      final int[] rowsMapping,
      final int numRows) {
    // rowsMapping holds pairs: source row then destination row, so 2 * numRows entries are read.
    // For example, {3, 0, 7, 1} with numRows 2 copies row 3 to 0 and row 7 to 1.
    int j = 0;
    for (int i = 0; i < numRows; ++i) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];
      final int explicitRow = getExplicitRow(from);

      if (explicitRow == -1) {
        destination.writeLong(to, destinationColumn, this.implicitValue);
      } else if (!this.explicitValues.isNull(explicitRow)) {
        destination.writeLong(to, destinationColumn, this.explicitValues.readLong(explicitRow));
      } else {
        // Null rows go through the generic write so the destination records a null rather than a
        // number.
        destination.write(to, destinationColumn, null);
      }
    }
  }

  /**
   * The chunk is read-only: every write, add or reset ends in UnsupportedOperationException.
   */
  private void throwUnsupportedWriteOperation() {
    throw new UnsupportedOperationException(
        getClass().getSimpleName()
            + " should only exist after compression of a full chunk. It does not support writing.");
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

  // Visiting scan methods

  /** {@inheritDoc} */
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
    // Only the identity mapping or none is accepted, so chunk rows map directly to chunkBase +
    // chunkRow.
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
    // Find if the value matches the implicit value or check for explicit ones
    if (isImplicitValue(value)) {
      findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
    } else {
      findExplicitRows(value, epoch, version, chunkBase, chunkLimit, limit, result);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void findRowsEqualTo(
      Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
    // This variant has no limit handling, so callers must pass 0.
    assert limit == 0;
    // Find if the value matches the implicit value or check for explicit ones
    if (isImplicitValue(value)) {
      findImplicitRows(chunkBase, chunkLimit, result);
    } else {
      findExplicitRows(value, chunkBase, chunkLimit, result);
    }
  }

  @Override
  public void findRowsEqualTo(
      Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
    // Find if the value matches the implicit value or check for explicit ones
    if (isImplicitValue(value)) {
      findImplicitRows(chunkBase, filter, limit, result);
    } else {
      findExplicitRows(value, chunkBase, filter, limit, result);
    }
  }

  /** {@inheritDoc} */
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
    if (isImplicitValue(value)) {
      findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
    } else {
      findExplicitRowsInTransaction(
          value, version, chunkBase, chunkLimit, deletions, limit, result);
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
    if (isImplicitValue(value)) {
      findImplicitRows(chunkBase, filter, deletions, limit, result);
    } else {
      findExplicitRows(value, chunkBase, filter, deletions, limit, result);
    }
  }

  /** {@inheritDoc} */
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
    // Adapt to the long values type.
    final TLongSet matches = new TLongHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;

    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((long) value);
      } else {
        containsExplicitNull = true;
      }
    }

    // Check if the search set contains only implicit or only explicit or both values.
    if (matches.isEmpty() && !containsExplicitNull) {
      if (containsImplicitValue) {
        findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsMatchingValues(
          matches, containsExplicitNull, epoch, version, chunkBase, chunkLimit, limit, result);
    } else {
      // The limit is adapted only in the mixed case, because findAllRowsMatchingValues counts each
      // hit and would otherwise keep checking the size on every row even when it cannot overflow.
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
      findAllRowsMatchingValues(
          matches,
          containsExplicitNull,
          epoch,
          version,
          chunkBase,
          chunkLimit,
          limitForChunk,
          result);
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
    assert limit == 0;
    // Adapt to the long values type.
    final TLongSet matches = new TLongHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;

    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((long) value);
      } else {
        containsExplicitNull = true;
      }
    }

    // Check if the search set contains only implicit or only explicit or both values.
    if (matches.isEmpty() && !containsExplicitNull) {
      if (containsImplicitValue) {
        findImplicitRows(chunkBase, chunkLimit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsMatchingValues(
          matches, containsExplicitNull, chunkBase, chunkLimit, result);
    } else {
      // With no limit, implicit and explicit matches touch disjoint rows, so two separate passes
      // set the same bits as one combined pass.
      findImplicitRows(chunkBase, chunkLimit, result);
      findExplicitRowsMatchingValues(
          matches, containsExplicitNull, chunkBase, chunkLimit, result);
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
    // Adapt to the long values type.
    final TLongSet matches = new TLongHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;

    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((long) value);
      } else {
        containsExplicitNull = true;
      }
    }

    // Check if the search set contains only implicit or only explicit or both values.
    if (matches.isEmpty() && !containsExplicitNull) {
      if (containsImplicitValue) {
        findImplicitRows(chunkBase, filter, limit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsMatchingValues(
          matches, containsExplicitNull, chunkBase, filter, limit, result);
    } else {
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
      findAllRowsMatchingValues(
          matches, containsExplicitNull, chunkBase, filter, limitForChunk, result);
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
    final TLongSet matches = new TLongHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;

    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((long) value);
      } else {
        containsExplicitNull = true;
      }
    }

    if (matches.isEmpty() && !containsExplicitNull) {
      if (containsImplicitValue) {
        findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsInTransactionMatchingValues(
          matches, containsExplicitNull, version, chunkBase, chunkLimit, limit, result);
    } else {
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
      findAllRowsInTransactionMatchingValues(
          matches,
          containsExplicitNull,
          version,
          chunkBase,
          chunkLimit,
          limitForChunk,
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
      final int limit,
      final IBitmap result) {
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
    final TLongSet matches = new TLongHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;

    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((long) value);
      } else {
        containsExplicitNull = true;
      }
    }

    if (matches.isEmpty() && !containsExplicitNull) {
      if (containsImplicitValue) {
        findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsInTransactionMatchingValues(
          matches,
          containsExplicitNull,
          version,
          chunkBase,
          chunkLimit,
          deletions,
          limit,
          result);
    } else {
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
      findAllRowsInTransactionMatchingValues(
          matches,
          containsExplicitNull,
          version,
          chunkBase,
          chunkLimit,
          deletions,
          limitForChunk,
          result);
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
    final TLongSet matches = new TLongHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;

    for (Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((long) value);
      } else {
        containsExplicitNull = true;
      }
    }

    if (matches.isEmpty() && !containsExplicitNull) {
      if (containsImplicitValue) {
        findImplicitRowsInTransaction(filter, deletions, chunkBase, limit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsInTransactionMatchingValues(
          matches, containsExplicitNull, filter, deletions, chunkBase, limit, result);
    } else {
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
      findAllRowsInTransactionMatchingValues(
          matches, containsExplicitNull, filter, deletions, chunkBase, limitForChunk, result);
    }
  }

  /**
   * Find rows that are implicitly valued in this chunk and are visible in a transaction.
   *
   * @param chunkBase offset of the chunk in the store
   * @param limit maximum number of rows to return (to control the result size to a desired set
   *     limit size)
   * @param result bitmap to feed with the results
   */
  private void findImplicitRowsInTransaction(
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = (chunkRow + chunkBase);

        // In transaction scans a version of 0 or above counts as visible; negative versions are
        // rows not yet or no longer in the transaction.
        if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = (chunkRow + chunkBase);

        if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    }
  }

  private void findImplicitRowsInTransaction(
      final IChunkLong version,
      final IBitmap deletions,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final int globalRow = chunkBase + chunkRow;

        if (version.readLong(chunkRow) >= 0
            && !deletions.get(globalRow)
            && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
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

  private void findImplicitRowsInTransaction(
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final int limit,
      final IBitmap result) {
    if (limit == 0) {
      final int capacity = capacity();
      while (filter.hasNext()) {
        // The filter yields global rows in ascending order; the first one past this chunk's
        // capacity ends the scan and is left unread with peek, so the caller can hand it to the
        // next chunk.
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
            result.set(globalRow);
          }
        } else {
          break;
        }
      }
    } else {
      int resultSize = result.cardinality();
      final int capacity = capacity();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        } else {
          break;
        }
      }
    }
  }

  /**
   * Find rows that are explicitly valued in this chunk and are visible in a transaction.
   *
   * @param match value to match
   * @param chunkBase offset of the chunk in the store
   * @param limit maximum number of rows to return (to control the result size to a desired set
   *     limit size)
   * @param result bitmap to feed with the results
   */
  private void findExplicitRowsInTransaction(
      final Object match,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    final Object value = match;

    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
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
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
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
   * Find rows that are explicitly valued in this chunk and are visible in a transaction.
   *
   * @param match value to match
   * @param chunkBase offset of the chunk in the store
   * @param limit maximum number of rows to return (to control the result size to a desired set
   *     limit size)
   * @param result bitmap to feed with the results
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

    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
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
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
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
   * Find rows that are implicitly valued in this chunk.
   *
   * @param epoch Current epoch
   * @param chunkBase offset of the chunk in the store
   * @param limit maximum number of rows to return (to control the result size to a desired set
   *     limit size)
   * @param result bitmap to feed with the results
   */
  private void findImplicitRows(
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    // Row versions are read with two readings: a positive version is a live row, and a negative
    // version encodes an epoch as its bitwise complement. With epoch 5, negEpoch is -6, so a
    // version of -7 (complement of 6) is excluded and a version of -5 (complement of 4) is kept,
    // since that row changed at an epoch before 5.
    final long negEpoch = ~epoch;
    int resultSize = result.cardinality();

    // When the remaining room in the result is at least the number of scanned rows, the limit can
    // never be reached inside this chunk, so the cheaper loop without counting is used. For
    // example, limit 100, 20 rows already set and chunkLimit 64 gives 80 >= 64.
    if (limit == 0 || limit - resultSize >= chunkLimit) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);

        // A version of exactly 0 is neither positive nor below negEpoch for epochs of 0 or more,
        // so it never matches here.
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

  /**
   * Find rows that are implicitly valued in this chunk.
   *
   * @param chunkBase offset of the chunk in the store
   * @param result bitmap to feed with the results
   */
  private void findImplicitRows(final int chunkBase, final int chunkLimit, final IBitmap result) {
    for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
      final int explicitRow = getExplicitRow(chunkRow);

      if (explicitRow == -1) {
        result.set(chunkBase + chunkRow);
      }
    }
  }

  private void findImplicitRows(
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    final int capacity = getPhysicalSize(null);
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1) {
            result.set(globalRow);
          }
        } else {
          break;
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        } else {
          break;
        }
      }
    }
  }

  private void findImplicitRows(
      final int chunkBase,
      final IIntIterator filter,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
    final int capacity = getPhysicalSize(null);
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1 && !deletions.get(globalRow)) {
            // chunkBase + chunkRow equals globalRow here, since chunkRow was computed from the
            // same filter value.
            result.set(chunkBase + chunkRow);
          }
        } else {
          break;
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1 && !deletions.get(globalRow)) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        } else {
          break;
        }
      }
    }
  }

  /**
   * Find rows that are explicitly valued in this chunk.
   *
   * @param match value to match
   * @param epoch Current epoch
   * @param chunkBase offset of the chunk in the store
   * @param limit maximum number of rows to return (to control the result size to a desired set
   *     limit size)
   * @param result bitmap to feed with the results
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
    final long negEpoch = ~epoch;
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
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
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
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
   * Find rows that are explicitly valued in this chunk.
   *
   * @param match value to match
   * @param chunkBase offset of the chunk in the store
   * @param result bitmap to feed with the results
   */
  private void findExplicitRows(
      final Object match, final int chunkBase, final int chunkLimit, final IBitmap result) {
    final Object value = match;
    for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
      final int explicitRow = getExplicitRow(chunkRow);

      if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
        result.set(chunkBase + chunkRow);
      }
    }
  }

  private void findExplicitRows(
      final Object match,
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    final Object value = match;
    final int capacity = getPhysicalSize(null);
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
            result.set(globalRow);
          }
        } else {
          break;
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        } else {
          break;
        }
      }
    }
  }

  private void findExplicitRows(
      final Object match,
      final int chunkBase,
      final IIntIterator filter,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
    final Object value = match;
    final int capacity = getPhysicalSize(null);
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int explicitRow = getExplicitRow(chunkRow);
          // The explicit row is looked up before next() is called, but both use the same peeked
          // filter value.
          final int globalRow = filter.next();
          if (explicitRow != -1
              && equalsToExplicitValue(explicitRow, value)
              && !deletions.get(globalRow)) {
            result.set(globalRow);
          }
        } else {
          break;
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int explicitRow = getExplicitRow(chunkRow);
          final int globalRow = filter.next();
          if (explicitRow != -1
              && equalsToExplicitValue(explicitRow, value)
              && !deletions.get(globalRow)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        } else {
          break;
        }
      }
    }
  }

  /**
   * Find rows that are explicitly valued in this chunk and match the search set.
   *
   * @param valueSet search set
   * @param containsExplicitNull search set can contain null
   * @param epoch Current epoch
   * @param chunkBase offset of the chunk in the store
   * @param limit maximum number of rows to return (to control the result size to a desired set
   *     limit size)
   * @param result bitmap to feed with the results
   */
  private void findExplicitRowsMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    final long negEpoch = ~epoch;
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion > 0 || negEpoch > rowVersion) {
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion > 0 || negEpoch > rowVersion) {
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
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
   * Find rows that are explicitly valued in this chunk and match the search set.
   *
   * @param valueSet search set
   * @param containsExplicitNull search set can contain null
   * @param chunkBase offset of the chunk in the store
   * @param result bitmap to feed with the results
   */
  private void findExplicitRowsMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap result) {
    for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
      final int explicitRow = getExplicitRow(chunkRow);

      if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
        result.set(chunkBase + chunkRow);
      }
    }
  }

  /**
   * Find rows that are explicitly valued in this chunk and match the search set.
   *
   * @param valueSet search set
   * @param containsExplicitNull search set can contain null
   * @param chunkBase offset of the chunk in the store
   * @param limit maximum number of rows to return (to control the result size to a desired set
   *     limit size)
   * @param result bitmap to feed with the results
   */
  private void findExplicitRowsMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    final int capacity = getPhysicalSize(null);
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(globalRow);
          }
        } else {
          break;
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        } else {
          break;
        }
      }
    }
  }

  private void findExplicitRowsInTransactionMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final int limit,
      final IBitmap result) {
    final int capacity = getPhysicalSize(null);
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1
              && !deletions.get(globalRow)
              && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(globalRow);
          }
        } else {
          break;
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1
              && !deletions.get(globalRow)
              && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        } else {
          break;
        }
      }
    }
  }

  private void findExplicitRowsInTransactionMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);

        // Versions of 0 or more count as visible in these transaction scans, as in
        // findExplicitRowsInTransaction.
        if (rowVersion >= 0) {
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion >= 0) {
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  private void findExplicitRowsInTransactionMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;

        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(globalRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;

        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          final int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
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
   * Find rows that are implicitly or explicitly valued in this chunk and match the search set.
   *
   * @param containsExplicitNull search set can contain null
   * @param epoch Current epoch
   * @param chunkBase offset of the chunk in the store
   * @param limit maximum number of rows to return (to control the result size to a desired set
   *     limit size)
   * @param result bitmap to feed with the results
   */
  private void findAllRowsMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    final long negEpoch = ~epoch;
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion > 0 || negEpoch > rowVersion) {
          int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1) {
            result.set(chunkBase + chunkRow);
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion > 0 || negEpoch > rowVersion) {
          int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              return;
            }
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  private void findAllRowsMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    final int capacity = capacity();
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow == -1) {
            result.set(globalRow);
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(globalRow);
          }
        } else {
          break;
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow == -1) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        } else {
          break;
        }
      }
    }
  }

  private void findAllRowsInTransactionMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final int limit,
      final IBitmap result) {
    final int capacity = capacity();
    if (limit == 0) {
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          if (!deletions.get(globalRow)) {
            final int explicitRow = getExplicitRow(chunkRow);
            if (explicitRow == -1) {
              result.set(globalRow);
            } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
              result.set(globalRow);
            }
          }
        } else {
          break;
        }
      }
    } else {
      int resultSize = result.cardinality();
      while (filter.hasNext()) {
        final int chunkRow = filter.peek() - chunkBase;
        if (chunkRow < capacity) {
          final int globalRow = filter.next();
          if (!deletions.get(globalRow)) {
            final int explicitRow = getExplicitRow(chunkRow);
            if (explicitRow == -1) {
              result.set(globalRow);
              if (++resultSize >= limit) {
                break;
              }
            } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
              result.set(globalRow);
              if (++resultSize >= limit) {
                break;
              }
            }
          }
        } else {
          break;
        }
      }
    }
  }

  private void findAllRowsInTransactionMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion >= 0) {
          int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1) {
            result.set(chunkBase + chunkRow);
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion >= 0) {
          int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              return;
            }
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  private void findAllRowsInTransactionMatchingValues(
      final TLongSet valueSet,
      final boolean containsExplicitNull,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;

        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1) {
            result.set(globalRow);
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(globalRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; ++chunkRow) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;

        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          int explicitRow = getExplicitRow(chunkRow);

          if (explicitRow == -1) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              return;
            }
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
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
   * Adapt the limit with respect to the situation in the chunk. The well working of the limit,
   * set- or result-wise, is assumed. Here we check that the temporary (or final) limit can be
   * applied for the chunk to fill without overshooting the max value.
   *
   * @param limit set limit of the search
   * @param currentResultSize size of the current result bitmap
   * @param chunkLimit The number of rows to look for
   * @return the adapted limit for the chunk. Either the set limit or 0 if the whole chunk is
   *     scanned and the number of entries left to fill is at least the number of rows to look for.
   */
  private int adaptLimitToChunk(int limit, int currentResultSize, int chunkLimit) {
    if (limit == 0) {
      // Returns immediately if we don't limit the set
      return limit;

    } else if (chunkLimit < this.chunkSize) {
      // if only part of the chunk is scanned we need to fall back on general case
      return limit;
    }

    // Example: limit 100 with 40 rows already in the result leaves 60 entries; with a full chunk
    // of 64 rows the limit is kept, and with 30 rows already set it drops to 0 because 70 >= 64.
    int entriesToFill = limit - currentResultSize;

    if (entriesToFill >= chunkLimit) {
      return 0;

    } else {
      return limit;
    }
  }

  /**
   * Adapt the limit with respect to the situation in the chunk. The well working of the limit,
   * set- or result-wise, is assumed. Here we check that the temporary (or final) limit can be
   * applied for the chunk to fill without overshooting the max value.
   *
   * @param limit set limit of the search
   * @param currentResultSize size of the current result bitmap
   * @return the adapted limit for the chunk. Either the set limit or 0 if the number of entries
   *     left to fill is at least the chunk size.
   */
  private int adaptLimitToChunk(int limit, int currentResultSize) {
    if (limit == 0) {
      return limit;
    }

    int entriesToFill = limit - currentResultSize;

    // Without a chunk limit the whole capacity is the upper bound on rows this chunk can add, so
    // chunkSize is compared instead.
    if (entriesToFill >= chunkSize) {
      return 0;
    } else {
      return limit;
    }
  }

  private boolean matchExplicitValue(int explicitRow, TLongSet valueSet, boolean containsExplicitNull) {
    // A null explicit row matches only when the search set contained null; otherwise the stored
    // long is looked up in the set.
    return this.explicitValues.isNull(explicitRow)
        ? containsExplicitNull
        : valueSet.contains(getExplicitValue(explicitRow));
  }

  @Override
  public IChunk<Long> compress(
      final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      IChunkFactory<Long> defaultChunkCreator) {
    // The identity mapping means every row is kept in place, so this chunk is returned unchanged.
    if (mapping == IdentityRowMapping.INSTANCE) {
      // Full chunk. Don't do anything.
      return this;
    } else {
      // Otherwise create a sparse chunk.
      return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }
  }

  @Override
  public IFrequentValueChunk<Long> createFrequentValueChunk(
      int chunkSize,
      Long frequentValue,
      IChunk<Long> underlyingChunk,
      IRowMapping mapping,
      boolean hasNullValues) {
    // Nesting is refused: the explicit part of this chunk is already the compressed remainder, so
    // a frequent-value chunk cannot serve as the underlying chunk of another one.
    throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
  }

  @Override
  public IChunk<Long> compressAsNotNullable(
      IRowMapping mapping,
      int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<Long> defaultChunkCreator) {
    return compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }

  @Override
  public double readDouble(int position) {
    // Widening from long can lose precision for values beyond 2^53 as a double and 2^24 as a
    // float.
    return readLong(position);
  }

  @Override
  public float readFloat(int position) {
    return readLong(position);
  }
}

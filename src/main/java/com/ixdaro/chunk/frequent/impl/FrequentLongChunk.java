package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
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
 * Chunk storing a constant value for rows that are not explicitly listed by a {@link IRowMapping
 * row mapping} pointing to an underlying chunk where the other values are stored. The "main"
 * frequent value is not stored in the internal value chunk. This chunk does not support writing.
 */
public class FrequentLongChunk extends AChunk<Long>
    implements
        IFrequentValueChunk<Long>,
        IChunkLong {
  /** Maximum number of rows in the chunk. */
  protected final int chunkSize;
  /** Underlying chunk containing explicit values of the non-frequent rows. */
  protected final IChunk<Long> explicitValues;
  /** Mapping from chunk rows to explicit values. */
  protected final IRowMapping mapping;
  /** Implicit value of the frequently used rows. */
  protected final long implicitValue;

  /**
   * Constructor.
   * 
   * @param chunkSize chunk size
   * @param explicitValuesChunk underlying chunk containing explicit values
   * @param implicitValue frequent value
   * @param mapping row mapping
   */
  public FrequentLongChunk(
      int chunkSize,
      final IChunk<Long> explicitValuesChunk,
      long implicitValue,
      final IRowMapping mapping) {
    super();
    this.chunkSize = chunkSize;
    this.explicitValues = explicitValuesChunk;
    this.mapping = mapping;
    this.implicitValue = implicitValue;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  /**
   * Returns the chunk size rather than the actual physical size.
   */
  @Override
  public int capacity() {
    return chunkSize;
  }

  @Override
  public Runnable destroy() {
    return destroyer(this);
  }

  /**
   * Creates the Runnable that will destroy the explicit values chunk and the mapping of the given
   * chunk.
   *
   * @param sc the chunk to destroy.
   * @return the Runnable destroying the resources of the specified chunk.
   */
  static Runnable destroyer(final FrequentLongChunk sc) {
    // Both cleanups are collected as runnables and merged, so freeing is deferred until the caller
    // runs the result.
    final Runnable r1 = sc.explicitValues.destroy();
    final Runnable r2 = sc.mapping.destroy();
    return ActiveCollector.merge(r1, r2);
  }

  @Override
  public Runnable replaceBy(final IChunk<?> replacement) {
    // Replacing a chunk by itself must release nothing, or the live resources would be freed.
    if (this == replacement) {
      return ActiveCollector.EMPTY_CLEANER;
    } else if (replacement instanceof FrequentLongChunk) {
      // Only the explicit values can be handed over to a compatible replacement. The old mapping
      // has no counterpart and is destroyed.
      final Runnable explicitValuesReplace =
          this.explicitValues.replaceBy(((FrequentLongChunk) replacement).explicitValues);
      final Runnable mappingDestroy = this.mapping.destroy();
      return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
    } else { // incompatible replacement
      // Any other chunk type shares no resources with this one, so everything is released.
      return destroy();
    }
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    return new ChunkStatistic.Builder()
        .withName("Chunk") //$NON-NLS-1$
        .withMemoryFootPrint(0L, getShallowOnHeap())
        .withChild(this.explicitValues.getMemoryStatistic())
        .withChild(this.mapping.getMemoryStatistic())
        .withAttribute("chunkId", getChunkId()) //$NON-NLS-1$
        .withAttribute("length", 0) //$NON-NLS-1$
        .withCreatorClasses(getClass(), this.explicitValues.getClass())
        .build();
  }

  /**
   * @return the shallow on-heap memory footprint of this chunk.
   */
  private long getShallowOnHeap() {
    // A fixed estimate of an object header plus the implicit long. The referenced chunk and
    // mapping are reported as child statistics instead.
    long footprint = 16L;

    footprint += Long.BYTES;

    return footprint;
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    return this.explicitValues.getMemoryStatistic().getRetainedOffHeap();
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    return this.explicitValues.getMemoryStatistic().getRetainedOnHeap();
  }

  /**
   * Returns true if the value is the implicit value.
   *
   * @param value the value to check for type and value.
   * @return true if value is Long and equals to the frequent value, false otherwise.
   */
  private boolean isImplicitValue(Object value) {
    // Any non-null value is cast to Long. A value of another type fails here with
    // ClassCastException instead of returning false, and null is never treated as the implicit
    // value.
    return value != null && this.implicitValue == ((Long) value).longValue();
  }

  /**
   * @param explicitRow a row that is set in this.mapping. Must have a value that is not frequent.
   * @return the explicit value given the row.
   */
  private long getExplicitValue(int explicitRow) {
    return this.explicitValues.readLong(explicitRow);
  }

  /**
   * @param explicitRow a row that is set in this.mapping. Must have a value that is not frequent.
   * @param value the value to compare to
   * @return true if the explicit value of the row equals the given value.
   */
  private boolean equalsToExplicitValue(int explicitRow, long value) {
    return this.explicitValues.readLong(explicitRow) == value;
  }

  /**
   * @param position a position in the chunk (chunk row)
   * @return the explicit row if it is set in the mapping, -1 otherwise
   */
  private int getExplicitRow(int position) {
    return this.mapping.getOrDefault(position, -1);
  }

  @Override
  public boolean isNull(int position) {
    // No row is ever null: unmapped rows read the implicit value and mapped rows read a long.
    return false;
  }

  @Override
  public long readLong(int position) {
    // -1 is the "absent" marker returned by the mapping, so an explicit row index of -1 can never
    // be valid. Every search below relies on this sentinel.
    int explicitRow = getExplicitRow(position);
    // Rows not listed in the mapping all carry the implicit value, which is never stored in
    // explicitValues.
    if (explicitRow == -1) {
      // using implicit value
      return this.implicitValue;
    }
    return getExplicitValue(explicitRow);
  }

  @Override
  public boolean equals(int position, long value) {
    return readLong(position) == value;
  }

  /**
   * Throws a {@link UnsupportedOperationException}.
   */
  private void throwUnsupportedWriteOperation() throws UnsupportedOperationException {
    // Every mutator, including reset, ends here. The chunk is read-only for its whole life.
    throw new UnsupportedOperationException(
        getClass().getSimpleName()
        + " should only exist after compression of a full chunk. It does not support writing."); //$NON-NLS-1$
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
    // Row positions are used directly as chunk rows, so only the identity mapping, or null, is
    // accepted.
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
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
    // This overload has no early-stop logic, so a nonzero limit would be silently ignored.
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
    // The set is split into the implicit value and the explicit candidates. Nulls are dropped
    // because this chunk never reports a row as null.
    final TLongSet matches = new TLongHashSet(values.size());
    boolean containsImplicitValue = false;
    for (final Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((Long) value);
      }
    }
    // An empty matches set with no implicit value leaves result unchanged. A set of only nulls or
    // no values therefore matches nothing.
    if (matches.isEmpty()) {
      if (containsImplicitValue) {
        findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
      }
    } else if (!containsImplicitValue) {
      findExplicitRowsMatchingValues(
          matches, epoch, version, chunkBase, chunkLimit, limit, result);
    } else {
      // The combined scan counts matches only while the adapted limit is nonzero. A full chunk
      // (chunkLimit equal to chunkSize) that cannot reach the remaining quota is scanned without
      // the per-row counter.
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
      findAllRowsMatchingValues(
          matches, epoch, version, chunkBase, chunkLimit, limitForChunk, result);
    }
  }

  @Override
  public void findRowsInSet(
      Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
      IBitmap result) {
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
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
      // Implicit and explicit rows are disjoint, so setting them in two passes marks no row twice.
      // Both passes ignore the limit, which is asserted to be zero.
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
      findExplicitRowsInTransactionMatchingValues(
          matches, version, chunkBase, chunkLimit, limit, result);
    } else {
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
      findAllRowsInTransactionMatchingValues(
          matches, version, chunkBase, chunkLimit, limitForChunk, result);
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
      findExplicitRowsInTransactionMatchingValues(
          matches, version, chunkBase, chunkLimit, deletions, limit, result);
    } else {
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality(), chunkLimit);
      findAllRowsInTransactionMatchingValues(
          matches,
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
      findExplicitRowsInTransactionMatchingValues(
          matches, filter, deletions, chunkBase, limit, result);
    } else {
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
      findAllRowsInTransactionMatchingValues(
          matches,
          filter,
          deletions,
          chunkBase,
          limitForChunk,
          result);
    }
  }

  /**
   * Computes the rows having the frequent value visible in the transaction.
   * 
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findImplicitRowsInTransaction(
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        int globalRow = chunkRow + chunkBase;
        // Transaction visibility here is rowVersion >= 0, so version 0 is included.
        if (rowVersion >= 0 && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        int globalRow = chunkRow + chunkBase;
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
   * Computes the rows having the frequent value visible in the transaction.
   * 
   * @param version version
   * @param deletions deleted entries
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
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
        int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)
            && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)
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
   * Computes the rows having the frequent value visible in the transaction.
   * 
   * @param filter filter
   * @param deletions deleted entries
   * @param chunkBase chunk base
   * @param limit limit
   * @param result bitmap of the rows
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
      int chunkRow;
      // peek is checked before next so the first row belonging to a later chunk stays in the
      // iterator for the next chunk. The assignment inside the condition converts the global row
      // to a chunk row.
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        int globalRow = filter.next();
        if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      int capacity = capacity();
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        int globalRow = filter.next();
        if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    }
  }

  /**
   * Computes the rows having the given non-frequent value visible in the transaction.
   * 
   * @param match match
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRowsInTransaction(
      Object match,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    // Unboxing the value throws if match is not a Long. Callers reach this only after
    // isImplicitValue, which already casts non-null values to Long.
    long value = (long) match;
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0) {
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
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
            if (equalsToExplicitValue(explicitRow, value)) {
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
   * Computes the rows having the given non-frequent value visible in the transaction.
   * 
   * @param match match
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param deletions deleted entries
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRowsInTransaction(
      Object match,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      IBitmap deletions,
      int limit,
      IBitmap result) {
    long value = (long) match;
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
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
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
            if (equalsToExplicitValue(explicitRow, value)) {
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
   * Computes the rows having the frequent value visible for the pivot epoch.
   * 
   * @param epoch epoch
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findImplicitRows(
      long epoch,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    // ~epoch is -(epoch + 1), so for epoch 5 negEpoch is -6 and any negative row version below -6
    // also counts as visible. With rowVersion > 0 this is the visibility test shared by every
    // epoch-based search in this chunk. A version of exactly 0 passes only through the second
    // test, which needs epoch below -1.
    long negEpoch = ~epoch;
    int resultSize = result.cardinality();
    // The limit is honoured row by row only when fewer than chunkLimit entries are still needed.
    // Example: limit 100, 10 already set, chunkLimit 256 gives 90 < 256, so counting is on. With
    // limit 1000 and the same numbers the whole chunk is scanned without counting.
    if (limit != 0 && ((limit - resultSize) < chunkLimit)) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        // Is the row visible at this epoch?
        if ((rowVersion > 0L || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
          result.set(chunkBase + chunkRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        // Is the row visible at this epoch?
        if ((rowVersion > 0L || negEpoch > rowVersion) && getExplicitRow(chunkRow) == -1) {
          result.set(chunkBase + chunkRow);
        }
      }
    }
  }

  /**
   * Computes the rows having the frequent value.
   * 
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param result bitmap of the rows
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
   * Computes the rows having the frequent value.
   * 
   * @param chunkBase chunk base
   * @param filter filter
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findImplicitRows(
      int chunkBase,
      IIntIterator filter,
      int limit,
      IBitmap result) {
    // The filter-based scans bound rows with getPhysicalSize(null), while the transaction and "all
    // rows" variants use capacity(), which returns chunkSize.
    int capacity = getPhysicalSize(null);
    if (limit != 0) {
      int resultSize = result.cardinality();
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        if (getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        if (getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    }
  }

  /**
   * Computes the rows having the frequent value.
   * 
   * @param chunkBase chunk base
   * @param filter filter
   * @param deletions deleted entries
   * @param limit limit
   * @param result bitmap of the rows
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
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
          // chunkBase + chunkRow equals globalRow, because chunkRow was derived from the peeked
          // value that next() then returned.
          result.set(chunkBase + chunkRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
          result.set(chunkBase + chunkRow);
        }
      }
    }
  }

  /**
   * Computes the rows having the given non-frequent value visible for the pivot epoch.
   * 
   * @param match match
   * @param epoch epoch
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRows(
      Object match,
      long epoch,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    long value = (long) match;
    long negEpoch = ~epoch;
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        // Is the row visible at this epoch?
        if (rowVersion > 0L || negEpoch > rowVersion) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
            if (equalsToExplicitValue(explicitRow, value)) {
              result.set(chunkBase + chunkRow);
            }
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        // Is the row visible at this epoch?
        if (rowVersion > 0L || negEpoch > rowVersion) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
            if (equalsToExplicitValue(explicitRow, value)) {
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
   * Computes the rows of the chunk having the given non-frequent value.
   * 
   * @param match match
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param result bitmap of the rows
   */
  private void findExplicitRows(
      Object match,
      int chunkBase,
      int chunkLimit,
      IBitmap result) {
    long value = (long) match;
    for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
      int explicitRow = getExplicitRow(chunkRow);
      if (explicitRow != -1) {
        if (equalsToExplicitValue(explicitRow, value)) {
          result.set(chunkBase + chunkRow);
        }
      }
    }
  }

  /**
   * Computes the rows of the chunk having the given non-frequent value.
   * 
   * @param match match
   * @param chunkBase chunk base
   * @param filter filter
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRows(
      Object match,
      int chunkBase,
      IIntIterator filter,
      int limit,
      IBitmap result) {
    long value = (long) match;
    int capacity = getPhysicalSize(null);
    if (limit != 0) {
      int globalRow;
      int resultSize = result.cardinality();
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        // The mapping is read from the peeked position before next() advances the filter. The
        // order matters because chunkRow was computed from peek.
        int explicitRow = getExplicitRow(chunkRow);
        globalRow = filter.next();
        if (explicitRow != -1) {
          if (equalsToExplicitValue(explicitRow, value)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    } else {
      int globalRow;
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int explicitRow = getExplicitRow(chunkRow);
        globalRow = filter.next();
        if (explicitRow != -1) {
          if (equalsToExplicitValue(explicitRow, value)) {
            result.set(globalRow);
          }
        }
      }
    }
  }

  /**
   * Computes the rows of the chunk having the given non-frequent value.
   * 
   * @param match match
   * @param chunkBase chunk base
   * @param filter filter
   * @param deletions deleted entries
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRows(
      Object match,
      int chunkBase,
      IIntIterator filter,
      IBitmap deletions,
      int limit,
      IBitmap result) {
    long value = (long) match;
    int capacity = getPhysicalSize(null);
    if (limit != 0) {
      int globalRow;
      int resultSize = result.cardinality();
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int explicitRow = getExplicitRow(chunkRow);
        globalRow = filter.next();
        if (explicitRow != -1) {
          if (equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    } else {
      int globalRow;
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int explicitRow = getExplicitRow(chunkRow);
        globalRow = filter.next();
        if (explicitRow != -1) {
          if (equalsToExplicitValue(explicitRow, value) && !deletions.get(globalRow)) {
            result.set(globalRow);
          }
        }
      }
    }
  }

  /**
   * Computes the rows of the chunk having any of the given non-frequent values visible for the
   * pivot epoch.
   * 
   * @param valueSet value set
   * @param epoch epoch
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRowsMatchingValues(
      TLongSet valueSet,
      long epoch,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    long negEpoch = ~epoch;
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        // Is the row visible at this epoch?
        if (rowVersion > 0L || negEpoch > rowVersion) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
            if (matchExplicitValue(explicitRow, valueSet)) {
              result.set(chunkBase + chunkRow);
            }
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        // Is the row visible at this epoch?
        if (rowVersion > 0L || negEpoch > rowVersion) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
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
   * Computes the rows of the chunk having any of the given non-frequent values.
   * 
   * @param valueSet value set
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param result bitmap of the rows
   */
  private void findExplicitRowsMatchingValues(
      TLongSet valueSet,
      int chunkBase,
      int chunkLimit,
      IBitmap result) {
    for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
      int explicitRow = getExplicitRow(chunkRow);
      if (explicitRow != -1) {
        if (matchExplicitValue(explicitRow, valueSet)) {
          result.set(chunkBase + chunkRow);
        }
      }
    }
  }

  /**
   * Computes the rows of the chunk having any of the given non-frequent values.
   * 
   * @param valueSet value set
   * @param chunkBase chunk base
   * @param filter filter
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRowsMatchingValues(
      TLongSet valueSet,
      int chunkBase,
      IIntIterator filter,
      int limit,
      IBitmap result) {
    int capacity = getPhysicalSize(null);
    if (limit != 0) {
      int resultSize = result.cardinality();
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1) {
          if (matchExplicitValue(explicitRow, valueSet)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    } else {
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1) {
          if (matchExplicitValue(explicitRow, valueSet)) {
            result.set(globalRow);
          }
        }
      }
    }
  }

  /**
   * Computes the rows of the chunk having any of the given non-frequent values visible in the
   * transaction.
   * 
   * @param valueSet value set
   * @param filter filter
   * @param deletions deleted entries
   * @param chunkBase chunk base
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRowsInTransactionMatchingValues(
      TLongSet valueSet,
      IIntIterator filter,
      IBitmap deletions,
      int chunkBase,
      int limit,
      IBitmap result) {
    int capacity = getPhysicalSize(null);
    if (limit != 0) {
      int resultSize = result.cardinality();
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1) {
          if (!deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    } else {
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1) {
          if (!deletions.get(globalRow) && matchExplicitValue(explicitRow, valueSet)) {
            result.set(globalRow);
          }
        }
      }
    }
  }

  /**
   * Computes the rows of the chunk having any of the given non-frequent values visible in the
   * transaction.
   * 
   * @param valueSet value set
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRowsInTransactionMatchingValues(
      TLongSet valueSet,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        // Version 0 is accepted here, as in findImplicitRowsInTransaction and
        // findExplicitRowsInTransaction, which accept >= 0.
        if (rowVersion >= 0) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
            if (matchExplicitValue(explicitRow, valueSet)) {
              result.set(chunkBase + chunkRow);
            }
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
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
   * Computes the rows of the chunk having any of the given non-frequent values visible in the
   * transaction.
   * 
   * @param valueSet value set
   * @param version version
   * @param deletions deleted rows
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findExplicitRowsInTransactionMatchingValues(
      TLongSet valueSet,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      IBitmap deletions,
      int limit,
      IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        int globalRow = chunkRow + chunkBase;
        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
            if (matchExplicitValue(explicitRow, valueSet)) {
              result.set(globalRow);
            }
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        int globalRow = chunkRow + chunkBase;
        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1) {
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
   * Computes the rows of the chunk having the frequent value or any of the given non-frequent
   * values visible for the pivot epoch.
   * 
   * @param valueSet value set
   * @param epoch epoch
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findAllRowsMatchingValues(
      TLongSet valueSet,
      long epoch,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    long negEpoch = ~epoch;
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        // Is the row visible at this epoch?
        if (rowVersion > 0L || negEpoch > rowVersion) {
          int explicitRow = getExplicitRow(chunkRow);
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
        long rowVersion = version.readLong(chunkRow);
        // Is the row visible at this epoch?
        if (rowVersion > 0L || negEpoch > rowVersion) {
          int explicitRow = getExplicitRow(chunkRow);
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
   * Computes the rows of the chunk having the frequent value or any of the given non-frequent
   * values.
   * 
   * @param valueSet value set
   * @param chunkBase chunk base
   * @param filter filter
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findAllRowsMatchingValues(
      TLongSet valueSet,
      int chunkBase,
      IIntIterator filter,
      int limit,
      IBitmap result) {
    int capacity = capacity();
    if (limit != 0) {
      int resultSize = result.cardinality();
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        int explicitRow = getExplicitRow(chunkRow);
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
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow == -1) {
          result.set(globalRow);
        } else if (matchExplicitValue(explicitRow, valueSet)) {
          result.set(globalRow);
        }
      }
    }
  }

  /**
   * Computes the rows of the chunk having the frequent value or any of the given non-frequent
   * values, ignoring deleted rows.
   * 
   * @param valueSet value set
   * @param filter filter
   * @param deletions deleted rows
   * @param chunkBase chunk base
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findAllRowsInTransactionMatchingValues(
      TLongSet valueSet,
      IIntIterator filter,
      IBitmap deletions,
      int chunkBase,
      int limit,
      IBitmap result) {
    int capacity = capacity();
    if (limit != 0) {
      int resultSize = result.cardinality();
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        if (!deletions.get(globalRow)) {
          int explicitRow = getExplicitRow(chunkRow);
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
      int chunkRow;
      while (filter.hasNext() && ((chunkRow = filter.peek() - chunkBase) < capacity)) {
        int globalRow = filter.next();
        if (!deletions.get(globalRow)) {
          int explicitRow = getExplicitRow(chunkRow);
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
   * Computes the rows of the chunk having the frequent value or any of the given non-frequent
   * values visible in the transaction.
   * 
   * @param valueSet value set
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findAllRowsInTransactionMatchingValues(
      TLongSet valueSet,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0) {
          int explicitRow = getExplicitRow(chunkRow);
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
        long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0) {
          int explicitRow = getExplicitRow(chunkRow);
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
   * Computes the rows of the chunk having the frequent value or any of the given non-frequent
   * values visible in the transaction.
   * 
   * @param valueSet value set
   * @param version version
   * @param chunkBase chunk base
   * @param chunkLimit chunk limit
   * @param deletions deleted rows
   * @param limit limit
   * @param result bitmap of the rows
   */
  private void findAllRowsInTransactionMatchingValues(
      TLongSet valueSet,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      IBitmap deletions,
      int limit,
      IBitmap result) {
    if (limit == 0) {
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        int globalRow = chunkRow + chunkBase;
        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          int explicitRow = getExplicitRow(chunkRow);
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
        long rowVersion = version.readLong(chunkRow);
        int globalRow = chunkRow + chunkBase;
        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          int explicitRow = getExplicitRow(chunkRow);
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
   * Determines the limit to use for this chunk. Returns 0 (no limit) when the chunk has its full
   * size and the entries still to fill are at least the chunk limit, and the given limit
   * otherwise.
   * 
   * @param limit the limit to be adapted to the underlying chunk
   * @param currentResultSize the current size of the result bitmap
   * @param chunkLimit the size of the current chunk
   * @return the adapted limit
   */
  private int adaptLimitToChunk(
      int limit,
      int currentResultSize,
      int chunkLimit) {
    // Zero means "no limit" throughout this class, so it is returned unchanged and never turned
    // into a real bound.
    if (limit == 0) {
      return limit;
    }
    // A partly filled chunk keeps the caller's limit. The "cannot exceed the quota" shortcut is
    // only taken when the whole chunk is scanned.
    if (chunkLimit < this.chunkSize) {
      return limit;
    }
    // Example: limit 5000, 1000 already in result, chunkLimit 4096. Then 4000 entries are still to
    // fill, which is at least 4096 is false, so the limit stays 5000. With only 100 already set,
    // 4900 >= 4096, so 0 is returned.
    int entriesToFill = limit - currentResultSize;
    if (entriesToFill >= chunkLimit) {
      return 0;
    }
    return limit;
  }

  /**
   * Determines the limit to use for this chunk. Returns 0 (no limit) when the entries still to
   * fill are at least the chunk size, and the given limit otherwise.
   * 
   * @param limit the limit to be adapted to the underlying chunk
   * @param currentResultSize the current size of the result bitmap
   * @return the adapted limit
   */
  private int adaptLimitToChunk(
      int limit,
      int currentResultSize) {
    if (limit == 0) {
      return limit;
    }
    // This variant compares against chunkSize because a filter-based scan never reads more than
    // chunkSize rows of this chunk.
    int entriesToFill = limit - currentResultSize;
    // If limit is below the current result size, entriesToFill is negative, this test fails, and
    // the limit is kept. The scan then stops at its first match.
    if (entriesToFill >= this.chunkSize) {
      return 0;
    }
    return limit;
  }

  /**
   * Determines if the explicit non-frequent value is contained in the given value set.
   * 
   * @param explicitRow explicit row in the mapping
   * @param valueSet set containing non-frequent values
   * @return true if the value is contained in the set, false otherwise
   */
  private boolean matchExplicitValue(int explicitRow, TLongSet valueSet) {
    // The explicit value is read once per row and then looked up by hash, so each row costs one
    // read whatever the size of the set.
    return valueSet.contains(getExplicitValue(explicitRow));
  }

  @Override
  public IChunk<Long> compress(
      IRowMapping mapping,
      int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<Long> defaultChunkCreator) {
    // With the identity mapping every row keeps its position, so this chunk can be reused as is.
    // Any other mapping goes through sparse compression.
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this;
    } else {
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
    // Nesting frequent-value chunks is refused. Compression must be done from a chunk that stores
    // values directly.
    throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
  }

  @Override
  public Long read(int position) {
    return readLong(position);
  }

  @Override
  public float readFloat(int position) {
    // Longs beyond 2^24 lose precision as float, and beyond 2^53 as double.
    return (float) readLong(position);
  }

  @Override
  public double readDouble(int position) {
    return (double) readLong(position);
  }

}

package com.ixdaro.chunk.frequent.impl;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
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

import gnu.trove.set.TFloatSet;
import gnu.trove.set.hash.TFloatHashSet;

import java.util.Set;

/**
 * Nullable chunk implementation that extracts the most frequent value from the column, stores
 * it in a member variable {@link #implicitValue}, and stores the other values (datapoints that do
 * not hold that value) in an underlying chunk. Any data point whose value is not stored in the
 * underlying chunk holds the implicit value.
 * This type of chunk is useful if most values in the column are the same.
 */
public class NullableFrequentFloatChunk extends AChunk<Float> implements IFrequentValueChunk<Float>, IChunkFloat, IChunkNullable<Float> {

  /** The deterministic size of the physical storage of the chunk */
  protected final int chunkSize;
  /** The underlying chunk that holds all non-implicit values */
  protected final IChunk<Float> explicitValues;
  /**
   * IRowMapping from positions in the frequent value chunk to positions in the underlying chunk of
   * explicit values
   */
  protected final IRowMapping mapping;

  /** The most frequent value of this chunk */
  protected final float implicitValue;

  /**
   * Creates the nullable frequent value chunk
   *
   * @param chunkSize the size of the chunk, i.e. its datapoint capacity
   * @param explicitValuesChunk another chunk that holds all non-implicit values
   * @param implicitValue the implicit value, i.e. the most frequent value of the column data
   * @param mapping mapping from positions in the frequent value chunk to positions in {@code
   * explicitValuesChunk}
   */
  public NullableFrequentFloatChunk(
      final int chunkSize,
      final IChunk<Float> explicitValuesChunk,
      final float implicitValue,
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
    return destroyer(this);
  }

  /**
   * Makes a clean-up runnable that allows the {@link NullableFrequentFloatChunk} private attributes
   * storage to be GCed.
   *
   * @param chunk the chunk that holds the objects that must be GCed
   * @return the clean-up runnable
   */
  static Runnable destroyer(final NullableFrequentFloatChunk chunk) {
    // Both cleaners are built immediately, and the merged runnable runs them together later.
    final Runnable explicitValuesCleaner = chunk.explicitValues.destroy();
    final Runnable mappingCleaner = chunk.mapping.destroy();
    return ActiveCollector.merge(explicitValuesCleaner, mappingCleaner);
  }

  @Override
  public Runnable replaceBy(final IChunk<?> replacement) {
    // Replacing a chunk with itself must not release the storage it still uses.
    if (this == replacement) {
      return ActiveCollector.EMPTY_CLEANER;
    }
    if (replacement instanceof NullableFrequentFloatChunk) {
      // The explicit chunk is handed to the replacement's explicit chunk, and this chunk's mapping
      // is destroyed.
      final Runnable explicitValuesReplace =
          this.explicitValues.replaceBy(
              ((NullableFrequentFloatChunk) replacement).explicitValues);
      final Runnable mappingDestroy = this.mapping.destroy();
      return ActiveCollector.merge(explicitValuesReplace, mappingDestroy);
    } else {
      return destroy();
    }
  }

  @Override
  public Runnable destroyNullFlags() {
    // Null flags exist only when the explicit chunk is nullable; otherwise there is nothing to
    // release.
    if (this.explicitValues instanceof IChunkNullable) {
      return ((IChunkNullable<?>) this.explicitValues).destroyNullFlags();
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
    // The shallow size counted here is a fixed 16 bytes for this object plus 8 bytes for the
    // reference to the explicit chunk. The explicit chunk and the mapping are reported as child
    // statistics.
    long footprint = 16L;
    // retains the explicit chunk without having to compute the static shallow size of the concrete instance type of the explicitValuesChunk
    footprint += 8L;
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

  // --- Specialized get

  /**
   * Checks if the value is equal to the {@link #implicitValue}, i.e. the most frequent value of the
   * column segment.
   *
   * @param value the value to compare to
   * @return true if {@code value} is equal to {@link #implicitValue}
   */
  private boolean isImplicitValue(final Object value) {
    // A value equal to the implicit value never has an explicit row, so it is searched only among
    // the unmapped positions. The unboxed comparison makes NaN never equal the implicit value, and
    // makes -0.0f equal 0.0f.
    return value != null && (Float) value == this.implicitValue;
  }

  /**
   * Fetches the value of a datapoint from the chunk of explicit values.
   * @param explicitRow the position of the datapoint among those explicitly contained in the chunk
   *
   * @return the chunk value
   */
  private float getExplicitValue(final int explicitRow) {
    return explicitValues.readFloat(explicitRow);
  }

  /**
   * Tests whether a value is equal to the value of an explicit datapoint.
   * @param explicitRow the position of the datapoint among those explicitly contained in the chunk
   *
   * @param value value to compare to, may be null
   * @return true if both are null, or if the explicit value is not null and equals the other value
   */
  private boolean equalsToExplicitValue(final int explicitRow, final Object value) {
    final boolean isExplicitNull = explicitValues.isNull(explicitRow);
    if (value == null) {
      return isExplicitNull;
    } else if (isExplicitNull) {
      return false;
    } else {
      // Explicit rows are never checked against the implicit value. Matches for the implicit value
      // are always handled by the implicit-row scans.
      return explicitValues.readFloat(explicitRow) == (Float) value;
    }
  }

  /**
   * Fetches the index of a chunk position in the chunk of explicit values.
   *
   * @param position the position of the datapoint in this frequent value chunk
   * @return the position of the chunk value in {@link #explicitValues}
   * or -1 if the chunk value is mapped to nothing in {@link #explicitValues},
   * i.e. if the value of column datapoint is equal to {@link #implicitValue}
   */
  private int getExplicitRow(final int position) {
    // A position missing from the mapping carries the implicit value. The implicit value is never
    // null, so every null is stored explicitly.
    return this.mapping.getOrDefault(position, -1);
  }

  @Override
  public boolean isNull(final int position) {
    final int explicitRow = getExplicitRow(position);
    // An unmapped position holds the non-null implicit value.
    if (explicitRow == -1) {
      return false;
    } else {
      return explicitValues.isNull(explicitRow);
    }
  }

  @Override
  public float readFloat(final int position) {
    final int explicitRow = getExplicitRow(position);
    if (explicitRow == -1) {
      // Reading a null explicit entry through this primitive path returns whatever the underlying
      // chunk stores for that row; nulls are only exposed through read and isNull.
      return this.implicitValue;
    } else {
      return getExplicitValue(explicitRow);
    }
  }

  @Override
  public Float read(final int position) {
    final int explicitRow = getExplicitRow(position);
    if (explicitRow == -1) {
      return this.implicitValue; // Boxing needed.
    } else if (explicitValues.isNull(explicitRow)) {
      return null;
    } else {
      return getExplicitValue(explicitRow);
    }
  }

  @Override
  public boolean equals(final int position, final float value) {
    final int explicitRow = getExplicitRow(position);
    if (explicitRow == -1) {
      return this.implicitValue == value;
    } else if (explicitValues.isNull(explicitRow)) {
      // Position value is explicitly null. Cannot be equal to the value because it is not null.
      return false;
    } else {
      // Compares to the explicit value.
      return getExplicitValue(explicitRow) == value;
    }
  }

  @Override
  public void transfer(
      IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
    // rowsMapping holds (from, to) pairs one after another, so it needs at least 2 * numRows
    // entries. Example: {3, 0, 7, 1} copies row 3 to 0 and row 7 to 1.
    int j = 0;
    for (int i = 0; i < numRows; i++) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];
      final int explicitRow = getExplicitRow(from);
      if (explicitRow == -1) {
        destination.writeFloat(to, destinationColumn, this.implicitValue);
      } else if(!this.explicitValues.isNull(explicitRow)){
        destination.writeFloat(to, destinationColumn, this.explicitValues.readFloat(explicitRow));
      }
      else{
        // Nulls must go through the boxed write, because writeFloat has no null form.
        destination.write(to, destinationColumn, null);
      }
    }
  }

  // --- Writing is not supported

  private void throwUnsupportedWriteOperation() {
    // This chunk is read-only. Every write, add and reset call ends here.
    throw new UnsupportedOperationException(
        getClass().getSimpleName()
            + " should only exist after compression of a full chunk. "
            + "It does not support writing.");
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
  public void writeFromCell(final int position, final IReadableCell cell) {
    throwUnsupportedWriteOperation();
  }

  @Override
  public double readDouble(int position) {
    return readFloat(position);
  }

  // --- Specialized find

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

    // Positions are handled as direct chunk rows, so only a missing mapping or the identity
    // mapping is supported.
    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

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
    // This overload has no limit handling, so every match is set.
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
      findExplicitRowsInTransaction(
          value, version, chunkBase, chunkLimit, deletions, limit, result);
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
      Set<Object> values,
      long epoch,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      IRowMapping mapping,
      int limit,
      IBitmap result) {

    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

    // The query set is split three ways: the implicit value, explicit non-null floats, and null.
    // Each group is scanned only where it can actually be stored.
    final TFloatSet matches = new TFloatHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;
    for (final Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((Float) value);
      } else {
        containsExplicitNull = true;
      }
    }

    // If the set holds neither explicit floats nor null, only implicit rows can match. An empty
    // set adds nothing to the result.
    if (matches.isEmpty() && !containsExplicitNull) {
      // Nothing at all stored explicitly
      if (containsImplicitValue) {
        findImplicitRows(epoch, version, chunkBase, chunkLimit, limit, result);
      }
    } else if (!containsImplicitValue) {
      // No implicit values
      findExplicitRowsMatchingValues(
          matches, containsExplicitNull, epoch, version, chunkBase, chunkLimit, limit, result);
    } else {
      // Everything is welcome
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
      Set<Object> values,
      int chunkBase,
      int chunkLimit,
      IRowMapping mapping,
      int limit,
      IBitmap result) {

    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;
    assert limit == 0;

    final TFloatSet matches = new TFloatHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;
    for (final Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((Float) value);
      } else {
        containsExplicitNull = true;
      }
    }

    if (matches.isEmpty() && !containsExplicitNull) {
      // Nothing at all stored explicitly
      if (containsImplicitValue) {
        findImplicitRows(chunkBase, chunkLimit, result);
      }
    } else if (!containsImplicitValue) {
      // No implicit values
      findExplicitRowsMatchingValues(
          matches, containsExplicitNull, chunkBase, chunkLimit, result);
    } else {
      // Everything is welcome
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

    final TFloatSet matches = new TFloatHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;
    for (final Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((Float) value);
      } else {
        containsExplicitNull = true;
      }
    }

    if (matches.isEmpty() && !containsExplicitNull) {
      // Nothing at all stored explicitly
      if (containsImplicitValue) {
        findImplicitRows(chunkBase, filter, limit, result);
      }
    } else if (!containsImplicitValue) {
      // No implicit values
      findExplicitRowsMatchingValues(
          matches, containsExplicitNull, chunkBase, filter, limit, result);
    } else {
      // Everything is welcome
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
      findAllRowsMatchingValues(
          matches, containsExplicitNull, chunkBase, filter, limitForChunk, result);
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

    final TFloatSet matches = new TFloatHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;
    for (final Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((Float) value);
      } else {
        containsExplicitNull = true;
      }
    }

    if (matches.isEmpty() && !containsExplicitNull) {
      // Nothing at all stored explicitly
      if (containsImplicitValue) {
        findImplicitRowsInTransaction(version, chunkBase, chunkLimit, limit, result);
      }
    } else if (!containsImplicitValue) {
      // No implicit values
      findExplicitRowsInTransactionMatchingValues(
          matches, containsExplicitNull, version, chunkBase, chunkLimit, limit, result);
    } else {
      // Everything is welcome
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
      Set<Object> values,
      IChunkLong version,
      IBitmap deletions,
      int chunkBase,
      int chunkLimit,
      IRowMapping mapping,
      int limit,
      IBitmap result) {

    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

    final TFloatSet matches = new TFloatHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;
    for (final Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((Float) value);
      } else {
        containsExplicitNull = true;
      }
    }

    if (matches.isEmpty() && !containsExplicitNull) {
      // Nothing at all stored explicitly
      if (containsImplicitValue) {
        findImplicitRowsInTransaction(version, deletions, chunkBase, chunkLimit, limit, result);
      }
    } else if (!containsImplicitValue) {
      // No implicit values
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
      // Everything is welcome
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
      Set<Object> values,
      IIntIterator filter,
      IBitmap deletions,
      int chunkBase,
      IRowMapping mapping,
      int limit,
      IBitmap result) {

    assert mapping == null || mapping == IdentityRowMapping.INSTANCE;

    final TFloatSet matches = new TFloatHashSet(values.size());
    boolean containsImplicitValue = false;
    boolean containsExplicitNull = false;
    for (final Object value : values) {
      if (isImplicitValue(value)) {
        containsImplicitValue = true;
      } else if (value != null) {
        matches.add((Float) value);
      } else {
        containsExplicitNull = true;
      }
    }

    if (matches.isEmpty() && !containsExplicitNull) {
      // Nothing at all stored explicitly
      if (containsImplicitValue) {
        findImplicitRowsInTransaction(filter, deletions, chunkBase, limit, result);
      }
    } else if (!containsImplicitValue) {
      // No implicit values
      findExplicitRowsInTransactionMatchingValues(
          matches, containsExplicitNull, filter, deletions, chunkBase, limit, result);
    } else {
      // Everything is welcome
      final int limitForChunk = adaptLimitToChunk(limit, result.cardinality());
      findAllRowsInTransactionMatchingValues(
          matches, containsExplicitNull, filter, deletions, chunkBase, limitForChunk, result);
    }
  }

  private void findImplicitRowsInTransaction(
      IChunkLong version, int chunkBase, final int chunkLimit, int limit, IBitmap result) {
    // Matching none of the explicit values
    if (limit == 0) {
      // No limit is set so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;
        if (rowVersion >= 0
            && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    } else {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;
        if (rowVersion >= 0
            && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  private void findImplicitRowsInTransaction(
      IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, int limit, IBitmap result) {
    // Matching none of the explicit values
    if (limit == 0) {
      // No limit is set so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0
            && !deletions.get(globalRow)
            && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    } else {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0
            && !deletions.get(globalRow)
            && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  private void findImplicitRowsInTransaction(
      IIntIterator filter, IBitmap deletions, final int chunkBase, int limit, IBitmap result) {
    // Matching none of the explicit values
    if (limit != 0) {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      // Adds entries until we have reached the limit or there are no more position left.
      final int capacity = capacity();
      int chunkRow;
      // The filter holds global rows in increasing order. Peeking before consuming stops at the
      // first row past this chunk and leaves it in the iterator for the next chunk.
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    } else {
      // No limit is set so we do all the entries
      final int capacity = capacity();
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        if (!deletions.get(globalRow) && getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
        }
      }
    }
  }

  private void findExplicitRowsInTransaction(
      Object match, IChunkLong version, int chunkBase, int chunkLimit, int limit, IBitmap result) {
    final Object value = match;
    if (limit == 0) {
      // No limit is set so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        if(version.readLong(chunkRow) >= 0) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
            result.set(globalRow);
          }
        }
      }
    } else {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        if(version.readLong(chunkRow) >= 0){
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  private void findExplicitRowsInTransaction(
      Object match,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      IBitmap deletions,
      int limit,
      IBitmap result) {
    final Object value = match;
    if (limit == 0) {
      // No limit is set so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        if(version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
            result.set(globalRow);
          }
        }
      }
    } else {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        if(version.readLong(chunkRow) >= 0  && !deletions.get(globalRow)) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  private void findImplicitRows(
      long epoch,
      IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      final IBitmap result) {
    // Rows are kept when rowVersion > 0 or rowVersion < ~epoch. For example, with epoch 5, ~epoch
    // is -6, so a row stamped -7 passes and a row stamped -5 is skipped.
    final long negEpoch = ~epoch;
    int resultSize = result.cardinality();
    // Matching none of the explicit values
    if (limit == 0 || limit - resultSize >= chunkLimit) {
      // No limit is set or the limit cannot be reached, so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if ((rowVersion > 0 || negEpoch > rowVersion)
            && getExplicitRow(chunkRow) == -1) {
          result.set(chunkBase + chunkRow);
        }
      }
    } else {
      // If a limit is defined, we must check it to stop when reached.
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if ((rowVersion > 0 || negEpoch > rowVersion)
            && getExplicitRow(chunkRow) == -1) {
          result.set(chunkBase + chunkRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  private void findImplicitRows(int chunkBase, int chunkLimit, IBitmap result) {
    // Matching none of the explicit values
    // No epoch filtering so we do all the entries
    for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
      if (getExplicitRow(chunkRow) == -1) {
        result.set(chunkBase + chunkRow);
      }
    }
  }

  private void findImplicitRows(int chunkBase, final IIntIterator filter, int limit, IBitmap result) {
    // Matching none of the explicit values
    final int capacity = getPhysicalSize(null);
    if (limit != 0) {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      // Adds entries until we have reached the limit or there are no more position left.
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        if (getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    } else {
      // No limit is set so we do all the entries
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        if (getExplicitRow(chunkRow) == -1) {
          result.set(globalRow);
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
    // Matching none of the explicit values
    final int capacity = getPhysicalSize(null);
    if (limit != 0) {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      // Adds entries until we have reached the limit or there are no more position left.
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
          // chunkBase + chunkRow equals globalRow because chunkRow was computed from the peeked
          // value that next() then returned.
          result.set(chunkBase + chunkRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    } else {
      // No limit is set so we do all the entries
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        if (getExplicitRow(chunkRow) == -1 && !deletions.get(globalRow)) {
          result.set(chunkBase + chunkRow);
        }
      }
    }
  }

  private void findExplicitRows(
      Object match,
      long epoch,
      IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    final Object value = match;
    final long negEpoch = ~epoch;
    if (limit == 0) {
      // No limit is set so we do all the entries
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
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion > 0 || negEpoch > rowVersion) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  private void findExplicitRows(Object match, int chunkBase, int chunkLimit, IBitmap result) {
    final Object value = match;
    // No epoch filtering so we do all the entries
    for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
      final int explicitRow = getExplicitRow(chunkRow);
      if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
        result.set(chunkBase + chunkRow);
      }
    }
  }

  private void findExplicitRows(
      final Object match, int chunkBase, final IIntIterator filter, int limit, IBitmap result) {
    final Object value = match;
    final int capacity = getPhysicalSize(null);
    if (limit != 0) {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      // Adds entries until we have reached the limit or there are no more position left.
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        final int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    } else {
      // No limit is set so we do all the entries
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        final int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1 && equalsToExplicitValue(explicitRow, value)) {
          result.set(globalRow);
        }
      }
    }
  }

  private void findExplicitRows(
      final Object match,
      int chunkBase,
      final IIntIterator filter,
      final IBitmap deletions,
      final int limit,
      final IBitmap result) {
    final Object value = match;
    final int capacity = getPhysicalSize(null);
    if (limit != 0) {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      // Adds entries until we have reached the limit or there are no more position left.
      int chunkRow;
      // Scanning stops at capacity, not at a chunk limit, so filter rows beyond the filled part of
      // the chunk are still examined.
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        // The explicit row is looked up before next() consumes the filter entry. Both use the same
        // position because peek and next return the same value.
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
      }
    } else {
      // No limit is set so we do all the entries
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int explicitRow = getExplicitRow(chunkRow);
        final int globalRow = filter.next();
        if (explicitRow != -1
            && equalsToExplicitValue(explicitRow, value)
            && !deletions.get(globalRow)) {
          result.set(globalRow);
        }
      }
    }
  }

  private void findExplicitRowsMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final long epoch,
      final IChunkLong version,
      int chunkBase,
      int chunkLimit,
      int limit,
      IBitmap result) {
    final long negEpoch = ~epoch;
    if (limit == 0) {
      // No limit is set so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion > 0 || negEpoch > rowVersion) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1
              && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion > 0 || negEpoch > rowVersion) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1
              && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  private void findExplicitRowsMatchingValues(
      final TFloatSet valueSet, final boolean containsExplicitNull, int chunkBase, int chunkLimit, IBitmap result) {
    for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
      final int explicitRow = getExplicitRow(chunkRow);
      if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
        result.set(chunkBase + chunkRow);
      }
    }
  }

  private void findExplicitRowsMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    final int capacity = getPhysicalSize(null);
    if (limit != 0) {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      // Adds entries until we have reached the limit or there are no more position left.
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        final int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    } else {
      // No limit is set so we do all the entries
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        final int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
          result.set(globalRow);
        }
      }
    }
  }

  private void findExplicitRowsInTransactionMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final IIntIterator filter,
      IBitmap deletions,
      final int chunkBase,
      final int limit,
      IBitmap result) {
    final int capacity = getPhysicalSize(null);
    if (limit != 0) {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      // Adds entries until we have reached the limit or there are no more position left.
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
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
      }
    } else {
      // No limit is set so we do all the entries
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        final int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow != -1
            && !deletions.get(globalRow)
            && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
          result.set(globalRow);
        }
      }
    }
  }

  private void findExplicitRowsInTransactionMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      IBitmap result) {
      if (limit == 0) {
        // No limit is set so we do all the entries
        for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
          final long rowVersion = version.readLong(chunkRow);
          // Only versions of zero or more pass here.
          if (rowVersion >= 0) {
            final int explicitRow = getExplicitRow(chunkRow);
            if (explicitRow != -1
                && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
              result.set(chunkBase + chunkRow);
            }
          }
        }
      } else {
        // If a limit is defined, we must check it to stop when reached.
        int resultSize = result.cardinality();
        for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
          final long rowVersion = version.readLong(chunkRow);
          if (rowVersion >= 0) {
            final int explicitRow = getExplicitRow(chunkRow);
            if (explicitRow != -1
                && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
              result.set(chunkBase + chunkRow);
              if (++resultSize >= limit) {
                break;
              }
            }
          }
        }
      }
  }

  private void findExplicitRowsInTransactionMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap deletions,
      final int limit,
      IBitmap result) {
    if (limit == 0) {
      // No limit is set so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;
        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)){
            result.set(globalRow);
          }
        }
      }
    } else {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;
        if (rowVersion >= 0 && !deletions.get(globalRow)) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow != -1 && matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
        }
      }
  }

  private void findAllRowsMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      IBitmap result) {
    final long negEpoch = ~epoch;
    if (limit == 0) {
      // No limit is set so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion > 0 || negEpoch > rowVersion) {
          final int explicitRow = getExplicitRow(chunkRow);
          // An unmapped row holds the implicit value, which the caller has already found to be in
          // the query set.
          if (explicitRow == -1) {
            result.set(chunkBase + chunkRow);
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion > 0 || negEpoch > rowVersion) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow == -1) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              break;
            }
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  private void findAllRowsMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final int chunkBase,
      final IIntIterator filter,
      final int limit,
      final IBitmap result) {
    final int capacity = capacity();
    if (limit != 0) {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      // Adds entries until we have reached the limit or there are no more position left.
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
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
      }
    } else {
      // No limit is set so we do all the entries
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
        final int explicitRow = getExplicitRow(chunkRow);
        if (explicitRow == -1) {
          result.set(globalRow);
        } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
          result.set(globalRow);
        }
      }
    }
  }

  private void findAllRowsInTransactionMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final IIntIterator filter,
      IBitmap deletions,
      final int chunkBase,
      final int limit,
      IBitmap result) {
    final int capacity = capacity();
    if (limit != 0) {
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      // Adds entries until we have reached the limit or there are no more position left.
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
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
      }
    } else {
      // No limit is set so we do all the entries
      int chunkRow;
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int globalRow = filter.next();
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

  private void findAllRowsInTransactionMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final int limit,
      IBitmap result) {
    if (limit == 0) {
      // No limit is set so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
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
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0) {
          final int explicitRow = getExplicitRow(chunkRow);
          if (explicitRow == -1) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              break;
            }
          } else if (matchExplicitValue(explicitRow, valueSet, containsExplicitNull)) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  private void findAllRowsInTransactionMatchingValues(
      final TFloatSet valueSet,
      final boolean containsExplicitNull,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IBitmap deletions,
      final int limit,
      IBitmap result) {
    if (limit == 0) {
      // No limit is set so we do all the entries
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;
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
      // If a limit is defined, we must check it to stop when reached.
      int resultSize = result.cardinality();
      for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        final int globalRow = chunkRow + chunkBase;
        if (rowVersion >= 0 && !deletions.get(globalRow)) {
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
      }
    }
  }

  /**
   * Makes sure that the global limit is not set when having a "chunk-specific" situation, i.e.
   * having a chunk limit that is smaller than the global one.
   *
   * @param limit the limit requested by the user (on the whole column), or {@code 0} if no limit
   * was requested
   * @param currentResultSize the number of results that were already found at a lower level
   * (i.e. by another chunk)
   * @param chunkLimit the number of positions in the current chunk
   * @return the adapted limit for this chunk (either {@code 0} because the whole chunk can be
   * filled without reaching it, or {@code limit} value)
   */
  private int adaptLimitToChunk(final int limit, final int currentResultSize, final int chunkLimit) {
    // Returning 0 means "no limit" for the downstream scan, so the per-row limit check can be
    // skipped. This is only allowed when the rest of the limit is at least the whole chunk.
    if (limit == 0) {
      return limit;
    } else if (chunkLimit < this.chunkSize) {
      return limit;
    } else {
      // We have a full sized chunk.
      final int entriesToFill = limit - currentResultSize;
      // Example: limit 50, 10 already found, chunkLimit 32 gives entriesToFill 40 >= 32, so 0 is
      // returned; with 30 already found, 20 < 32 and the limit is kept.
      if (entriesToFill >= chunkLimit) {
        // We are allowed to fill the whole chunk.
        return 0;
      } else {
        return limit;
      }
    }
  }

  /**
   * Same as {@link #adaptLimitToChunk(int, int, int)} but uses the chunk size as a limit.
   *
   * @param limit the limit requested by the user (on the whole column), or {@code 0} if no limit
   * was requested
   * @param currentResultSize the number of results that were already found at a lower level
   * (i.e. by another chunk)
   * @return the adapted limit for this chunk (either {@code 0} because the whole chunk can be
   * filled without reaching it, or {@code limit} value)
   */
  private int adaptLimitToChunk(final int limit, final int currentResultSize) {
    if (limit == 0) {
      return limit;
    } else {
      // We have a full sized chunk.
      final int entriesToFill = limit - currentResultSize;
      // With no chunkLimit available, the full chunkSize bounds how many rows the filter can yield
      // here. The limit is dropped only when that many hits still fit under it.
      if (entriesToFill >= this.chunkSize) {
        // We are allowed to fill the whole chunk.
        return 0;
      } else {
        return limit;
      }
    }
  }

  /**
   * Tests if the explicit value of a column data point is contained in a set of values.
   * @param explicitRow the position of the explicit value among those explicitly contained in the chunk segment
   * @param valueSet the set of non-null values to match
   * @param containsExplicitNull should be true if null values must match
   * @return true if the explicit value is in the set (or if it is null and {@code containsExplicitNull} is true)
   */
  private boolean matchExplicitValue(int explicitRow, final TFloatSet valueSet, final boolean containsExplicitNull) {
    // A null explicit entry matches only when null was in the query set. Otherwise the stored
    // float is looked up in the set.
    return explicitValues.isNull(explicitRow) ? containsExplicitNull :
        valueSet.contains(getExplicitValue(explicitRow));
  }

  // --- Compression

  @Override
  public IChunk<Float> compress(
      final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<Float> defaultChunkCreator) {
    // The identity mapping keeps every position in place, so this chunk is returned unchanged.
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this;
    }
    return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }

  @Override
  public IFrequentValueChunk<Float> createFrequentValueChunk(
      final int chunkSize,
      final Float frequentValue,
      final IChunk<Float> underlyingChunk,
      final IRowMapping mapping,
      final boolean hasNullValues) {
    // Nesting is refused because the explicit values are already separated from the implicit one.
    throw new IllegalStateException("Cannot build a frequent value chunk from a frequent-value chunk");
  }

  @Override
  public IChunk<Float> compressAsNotNullable(
      final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<Float> defaultChunkCreator) {
    // Nullability is left as it is, because this chunk cannot be rebuilt without its null flags.
    return this.compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }

}

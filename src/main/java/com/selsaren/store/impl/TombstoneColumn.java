/*
 * Marks a removed column in a store. It reports every position as null and a capacity of zero, and
 * rejects every read, write, add and capacity change with UnsupportedOperationException. One
 * shared instance is exposed, and its only other answers are an array cursor built over itself and
 * a fixed memory statistic.
 */
package com.selsaren.store.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ReadableFixedArrayCursor;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

/**
 * Implementation of an empty column which is null everywhere but cannot be read or written. It is
 * used as a tombstone when a column must be removed from a store.
 */
public class TombstoneColumn<K> extends AColumnStore.ColumnView<K> {

  /**
   * Shared singleton typed with a wildcard, so callers needing a specific K cast it; read never
   * returns a value, so no K ever comes out of it.
   */
  public static final TombstoneColumn<?> INSTANCE = new TombstoneColumn<>();

  protected TombstoneColumn() {
    // Passes null, -1 and null to the superclass, and no method in this class reads that state.
    super(null, -1, null);
  }

  @Override
  public boolean isNull(int position) {
    // Answers true for any position, even a negative one or one beyond capacity, so callers that
    // check isNull first never reach the throwing read methods.
    return true;
  }

  @Override
  public int getCapacity() {
    // The capacity is zero, and ensureCapacity and growCapacity both throw, so the column can
    // never be made to hold values.
    return 0;
  }

  @Override
  public K read(int position) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public boolean readBoolean(int position) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public int readInt(int position) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public long readLong(int position) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public double readDouble(int position) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public float readFloat(int position) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public int ensureCapacity(int capacity) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public int growCapacity(int capacity) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void write(int position, Object value) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void writeBoolean(int position, boolean value) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void writeInt(int position, int value) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void writeLong(int position, long value) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void writeDouble(int position, double value) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void writeFloat(int position, float value) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void addInt(int position, int addedValue) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void addLong(int position, long addedValue) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void addDouble(int position, double addedValue) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public void addFloat(int position, float addedValue) {
    throw new UnsupportedOperationException("This operation is not allowed.");
  }

  @Override
  public IArrayCursor createArrayCursor() {
    // Builds a new cursor over this column itself on each call.
    return new ReadableFixedArrayCursor(this);
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // A new statistic is built on each call with footprints 0 and 40 and this class as creator,
    // independent of any position or capacity.
    return new DefaultMemoryStatistic.Builder()
        .withMemoryFootPrint(0L, 40L)
        .withCreatorClasses(this.getClass())
        .build();
  }
}

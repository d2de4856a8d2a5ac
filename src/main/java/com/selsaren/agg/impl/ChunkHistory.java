/*
 * Stores one column of aggregated values for a block of rows, keeping an IHistory object per row
 * position instead of a primitive value. Reading a row returns that history's computed content,
 * while writing a row builds a fresh history from the aggregation function's createHistory and
 * contributes the written value once. Callers can also reach the histories directly through
 * getDecoratedValue and setDecoratedValue to contribute to them in place. Compression with a
 * non-identity row mapping moves the history references into a smaller chunk and wraps that chunk
 * in a read-only sparse view. Every row search method throws UnsupportedOperationException.
 */
package com.selsaren.agg.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.ICanCollectVectors;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IDecoratedArray;
import com.selsaren.chunk.IDecoratedChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Set;

/**
 * Reads for empty rows return null, and the typed read methods unbox that content, so calling them
 * on an empty row throws NullPointerException.
 */
public class ChunkHistory<K> extends AChunk<K> implements IArrayNullable, IDecoratedChunk<IHistory, K>, ICanCollectVectors<K>, Serializable {
  /** Serial version UID */
  private static final long serialVersionUID = 4369823048304684430L;

  /**
   * Decides which IHistory type each written row gets, based on dataType.
   */
  protected final IHistoryAggregationFunction aggFun;

  protected final int dataType;

  /**
   * One slot per row position; a null slot means the row holds no value.
   */
  protected final IHistory[] histories;

  public ChunkHistory(
      final IHistoryAggregationFunction aggregationFunction,
      final int dataType,
      final int chunkSize) {
    this.aggFun = aggregationFunction;
    this.dataType = dataType;
    this.histories = new IHistory[chunkSize];
  }

  @Override
  public int getBindingType() {
    return 128;
  }

  @Override
  public boolean canCollectVectors() {
    // Only array-typed columns hold vectors, so only those can hand vectors out.
    return Types.isArray(this.dataType);
  }

  @Override
  public boolean isNull(int position) {
    // A row is null both when it has no history and when its history's content is null, such as an
    // average with no contributors.
    return null == read(position);
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public int capacity() {
    return histories.length;
  }

  @Override
  public IHistory getDecoratedValue(int position) {
    return histories[position];
  }

  @Override
  public void setDecoratedValue(int position, IHistory history) {
    histories[position] = history;
  }

  @Override
  public K read(int position) {
    IHistory history = getDecoratedValue(position);
    // Computes the content on every read, so vector histories build a new scaled vector for each
    // call.
    return history == null ? null : (K) history.getContent();
  }

  @Override
  public void copyInto(int position, IWritableCell cell) {
    cell.write(read(position));
  }

  @Override
  public boolean readBoolean(int position) {
    return (Boolean) read(position);
  }

  @Override
  public int readInt(int position) {
    // Narrows the stored double, so an average of 2.5 reads as 2 here.
    return ((Number) read(position)).intValue();
  }

  @Override
  public long readLong(int position) {
    return ((Number) read(position)).longValue();
  }

  @Override
  public double readDouble(int position) {
    return ((Number) read(position)).doubleValue();
  }

  @Override
  public float readFloat(int position) {
    return ((Number) read(position)).floatValue();
  }

  @Override
  public void freeRow(int row) {
    IHistory history = getDecoratedValue(row);
    if(history != null) {
      // Clears the history first so that a vector history releases its sum reference before the
      // slot is emptied.
      history.clear();
    }
    setDecoratedValue(row, null);
  }

  @Override
  public void write(int position, Object value) {
    // Each write replaces the row with a brand-new history holding a single contribution, so it
    // discards any earlier contributions at that row.
    IHistory history = aggFun.createHistory(dataType);
    history.contribute(false, value);
    setDecoratedValue(position, history);
  }

  @Override
  public void writeFromCell(int position, IReadableCell cell) {
    write(position, cell.read());
  }

  @Override
  public void writeBoolean(int position, boolean value) {
    write(position, value);
  }

  @Override
  public void writeInt(int position, int value) {
    // The primitive overloads box the value and go through write, so each one also creates a new
    // history.
    write(position, value);
  }

  @Override
  public void writeLong(int position, long value) {
    write(position, value);
  }

  @Override
  public void writeDouble(int position, double value) {
    write(position, value);
  }

  @Override
  public void writeFloat(int position, float value) {
    write(position, value);
  }

  @Override
  public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping,
                       int numRows) {
    // rowsMapping holds flattened (from, to) pairs, so it needs at least 2 * numRows entries. For
    // example, {3, 0, 5, 1} with numRows 2 copies row 3 to row 0 and row 5 to row 1. Computed
    // contents are copied, not the histories.
    for(int i = 0, j = 0; i < numRows; ++i) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];
      destination.write(to, destinationColumn, read(from));
    }
  }

  @Override
  public void reset() {
    // clear all histories by filling the array with null
    Arrays.fill(histories, null);
  }

  @Override
  public Runnable destroy() {
    // The returned task holds only a weak reference to the slot array, so keeping it around does
    // not keep this chunk's histories alive.
    return destroyer(this);
  }

  @Override
  public IChunk<K> compress(
      IRowMapping mapping,
      final int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<K> defaultChunkCreator) {
    // The identity mapping needs no repacking, so the same instance is returned.
    if (mapping == IdentityRowMapping.INSTANCE) {
      //no need to compress, there is no indirection.
      return this;
    }
    return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }

  @Override
  public IChunk<K> sparseChunkCompression(IRowMapping mapping, final int[] arrayMapping, int newChunkSize, IChunkFactory<K> underlyingChunkCreator) {
    // The new chunk has newChunkSize slots and is filled from the pairs in arrayMapping.
    ChunkHistory<K> underlying = new ChunkHistory<>(aggFun, dataType, newChunkSize);
    // arrayMapping holds (from, to) pairs, so its length divided by two is the number of rows
    // moved. The history objects themselves are moved, so the old chunk and the new chunk share
    // them.
    transferDecoratedValues(underlying, arrayMapping, arrayMapping.length / 2);
    return new SparseChunkHistory<>(underlying, mapping);
  }

  static Runnable destroyer(ChunkHistory<?> ch) {
    // Only the array is captured, not the chunk, so the lambda keeps neither of them reachable.
    WeakReference<?> objs = new WeakReference<>(ch.histories);
    // If the array has already been collected, the task does nothing; otherwise it nulls every
    // slot without calling clear on the histories.
    return () -> {
      Object o;
      if((o = objs.get())!= null) {
        Arrays.fill((Object[]) o, null);
      }
    };
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    final IMemoryStatisticBuilder b = new ChunkStatistic.Builder().withName("Chunk").withAttribute("chunkId", this.getChunkId()).withAttribute("length", 0).withCreatorClasses(this.getClass());
    for(int i = 0; i < histories.length; i++) {
      // Only histories that report their own memory, such as vector histories, add child
      // statistics; scalar histories are skipped.
      if(histories[i] instanceof IMemoryMonitored) {
        b.withChild(((IMemoryMonitored) histories[i]).getMemoryStatistic());
      }
    }
    return b.build();
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    return 0;
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    // fixed overhead estimate plus one reference per history slot
    long footprint = 16L;
    // Example: with 256 slots the estimate is 16 + 8 + 16 + 8 * 256 = 2088 bytes, which does not
    // include the histories themselves.
    footprint += 8L;
    footprint += 16L;
    footprint += (long) (8 * histories.length);
    return footprint;
  }

  @Override
  public void transferDecoratedValues(IChunk<?> destination, int[] rowsMapping, int numRows) {
    // The destination must be a ChunkHistory, or the cast throws ClassCastException.
    ChunkHistory<?> destinationHistory = (ChunkHistory) destination;
    transferDecoratedValues(this, destinationHistory, rowsMapping, numRows);
  }

  protected static void transferDecoratedValues(IDecoratedArray<? extends  IHistory, ?> source, ChunkHistory<?> destination, int[] rowsMapping, int numRows) {
    // Uses the same flattened (from, to) pair layout as transfer, but copies history references
    // rather than computed contents.
    for(int i = 0, j = 0; i < numRows; ++i) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];
      destination.setDecoratedValue(to, source.getDecoratedValue(from));
    }
  }

  /**
   * Exposes the compacted chunk through an IRowMapping; each position is translated to its row in
   * the underlying ChunkHistory.
   */
  public static class SparseChunkHistory<K> extends SparseChunk<K> implements
      IDecoratedChunk<IHistory, K> {

    public SparseChunkHistory(ChunkHistory<K> underlying, IRowMapping mapping) {
      super(underlying, mapping);
    }

    @Override
    public void setDecoratedValue(int position, IHistory value) {
      // Histories can be read through this view but not replaced, so in-place updates must go to a
      // chunk that is not sparse.
      throw new UnsupportedOperationException("Sparse chunks are read-only.");
    }

    @Override
    public IHistory getDecoratedValue(int position) {
      // The mapping is applied first, so the slot read is the underlying row, not the sparse
      // position.
      return ((ChunkHistory) underlying).getDecoratedValue(mapping.get(position));
    }

    @Override
    public void transferDecoratedValues(IChunk<?> destination, int[] rowsMapping, int numRows) {
      ChunkHistory<?> destinationHistory = (ChunkHistory) destination;
      ChunkHistory.transferDecoratedValues(this, destinationHistory, rowsMapping, numRows);
    }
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
    // This chunk offers no row search by value, and each search method in this class throws the
    // same UnsupportedOperationException.
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final IIntIterator filter,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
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
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final IIntIterator filter,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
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
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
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
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase,
          IRowMapping mapping, int limit, IBitmap result) {
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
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
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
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
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase,
          IRowMapping mapping, int limit, IBitmap result) {
    throw new UnsupportedOperationException("This method is not implemented for the " + this.getClass().getName());
  }
}

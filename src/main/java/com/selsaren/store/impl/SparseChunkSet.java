/*
 * Stores table columns as chunks addressed by apparent rows, which an IRowMapping translates to
 * direct (physical) rows, so callers see only the rows the mapping exposes. Two parallel arrays
 * are kept per column. The chunks array usually holds SparseChunk wrappers that share the mapping,
 * and underlyings holds the unwrapped chunks, which are read directly at physical rows. Freeing,
 * dictionary reads, cursors, transfers and serialization first convert apparent rows through the
 * mapping and then act on underlyings, while the find methods hand the mapping to the wrapped
 * chunk. Chunk sets built by replaceChunks and doSpawnChunkSet reuse the same mapping instance.
 */
package com.selsaren.store.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.table.ITableCursor;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.IChunkFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * Implementation of {@link ChunkSet} that hides deleted rows and keeps the real rows adjacent and
 * contiguous.
 */
@InternalApi(since = "6.0.8")
public class SparseChunkSet extends ChunkSet {
  /** Threshold after which a hash map should be used in {@link ChunkSet#freeRow(int)}. */
  public static final int HASHMAP_THRESHOLD = 512;

  /** Implementation of row mapping between direct row space and apparent row space. */
  protected IRowMapping mapping;

  /** Stores the underlying chunk set before wrapping them, to speed up freeRow. */
  protected IChunk<?>[] underlyings;

  /** Default constructor for externalizable. */
  public SparseChunkSet() {
    // Leaves mapping and underlyings null, so readExternal must run before any other method, since
    // nearly all of them dereference one of the two.
    super();
  }

  @Override
  public Runnable destroy() {
    // The set's own destroyer and the mapping's cleanup are merged into a single Runnable, so
    // running it releases the mapping together with the chunks.
    return ActiveCollector.merge(destroyer(this), this.mapping.destroy());
  }

  @Override
  protected Runnable safeDestroyChunk(IChunk<?> chunk) {
    // SparseChunk wrappers get their own destroyer rather than the superclass path, and any other
    // chunk falls back to the superclass.
    if (chunk instanceof SparseChunk<?>) {
      return SparseChunk.destroyer((SparseChunk<?>) chunk, false);
    } else {
      return super.safeDestroyChunk(chunk);
    }
  }

  @Override
  protected Runnable safeReplaceChunk(IChunk<?> oldChunk, IChunk<?> newChunk) {
    // Replacement follows the same split: a wrapped old chunk is replaced through
    // SparseChunk.replacer, and any other chunk through the superclass.
    if (oldChunk instanceof SparseChunk<?>) {
      return SparseChunk.replacer((SparseChunk<?>) oldChunk, newChunk, false);
    } else {
      return super.safeReplaceChunk(oldChunk, newChunk);
    }
  }

  /**
   * Constructor.
   *
   * @param chunkFactories factories of the chunks
   * @param chunks Chunks with virtual row count
   * @param physicalChunkSize physical size of the chunks
   * @param hasAttemptedCompression whether compression was already attempted
   * @param numFreedRows number of freed rows
   * @param mapping Row mapping
   */
  public SparseChunkSet(
      IChunkFactory<?>[] chunkFactories,
      IChunk<?>[] chunks,
      int physicalChunkSize,
      boolean hasAttemptedCompression,
      int numFreedRows,
      IRowMapping mapping) {
    super(chunkFactories, chunks, physicalChunkSize, hasAttemptedCompression);
    this.mapping = mapping;
    // Set after the superclass constructor returns, taken from the caller's count rather than
    // derived from the chunks.
    this.freeRows = numFreedRows;
    final int numChunk = this.chunks.length;
    final IChunk<?>[] underlyings = new IChunk<?>[numChunk];
    // Fills underlyings index for index with chunks: a SparseChunk contributes its wrapped chunk
    // and any other chunk is stored as is, so both arrays have the same length and order.
    for (int i = 0; i < numChunk; i++) {
      if (this.chunks[i] instanceof SparseChunk<?>) {
        underlyings[i] = ((SparseChunk<?>) this.chunks[i]).getUnderlying();
      } else {
        underlyings[i] = this.chunks[i];
      }
    }
    this.underlyings = underlyings;
  }

  @Override
  protected ChunkSet replaceChunks(final IChunk<?>[] chunks) {
    // Keeps the factories, physical size, freed-row count and mapping, but marks compression as
    // attempted, unlike doSpawnChunkSet, which copies the current flag.
    return new SparseChunkSet(
        this.chunkFactories,
        chunks,
        this.physicalChunkSize,
        true,
        this.freeRows,
        this.mapping);
  }

  @Override
  public void freeRow(int row) {
    // The apparent row is translated first because the superclass freeRow is called on the
    // unwrapped chunks, which are indexed by direct rows.
    final int directRow = this.mapping.get(row);
    freeRow(this.underlyings, directRow);
  }

  @Override
  public int[] readDictionarizedFields(int row, int[] selectedFields) {
    final int[] result = new int[selectedFields.length];
    // The row is mapped once and reused for every selected field, and each entry of selectedFields
    // indexes underlyings. The result keeps the order of selectedFields: fields {2,0} yield {value
    // of column 2, value of column 0}.
    final int physicalRow = this.mapping.get(row);
    for (int i = 0; i < result.length; i++) {
      result[i] = this.underlyings[selectedFields[i]].readInt(physicalRow);
    }

    return result;
  }

  @Override
  public ITableCursor createCursor() {
    // The cursor receives the unwrapped chunks plus the mapping instead of the wrapped chunks.
    return new ChunkSetCursor(getUnderlyingChunks(), this.mapping);
  }

  @Override
  public void transfer(
      final int[] fromColumns,
      final IWritableTable destination,
      final int[] toColumns,
      final int[] rowsMapping,
      final int numRows) {
    assert fromColumns.length == toColumns.length;
    // Only source rows are translated and destination rows are passed as given, so a plain
    // ChunkSet over underlyings can then copy by direct rows.
    final int[] directRowsMapping = directRowsMapping(rowsMapping, numRows);
    new ChunkSet(getUnderlyingChunks())
        .transfer(fromColumns, destination, toColumns, directRowsMapping, numRows);
  }

  /**
   * Returns the gathering array in direct row reference.
   *
   * @param rowsMapping a mapping between the source and destination rows.
   * @param numRows the length of the mapping.
   * @return the mapping in direct row reference
   */
  protected int[] directRowsMapping(int[] rowsMapping, int numRows) {
    // rowsMapping holds numRows pairs, with source rows at even indexes and destination rows at
    // odd indexes, and only the even entries pass through the mapping. For example, with numRows
    // 2, rowsMapping {3,0,5,1} and a mapping sending 3 to 10 and 5 to 12, the result is
    // {10,0,12,1}. The input must hold at least 2 * numRows entries.
    final int[] directRowsMapping = new int[numRows * 2];
    for (int i = 0; i < numRows * 2; i += 2) {
      directRowsMapping[i] = this.mapping.get(rowsMapping[i]);
      directRowsMapping[i + 1] = rowsMapping[i + 1];
    }
    return directRowsMapping;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The mapping is written first, followed by a plain ChunkSet's form of the unwrapped chunks,
    // and readExternal reads back in the same order.
    out.writeObject(this.mapping);
    new ChunkSet(getUnderlyingChunks()).writeExternal(out);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    final IRowMapping mapping = (IRowMapping) in.readObject();
    this.mapping = mapping;

    // After the mapping, the stream must hold the freed-row count, then the chunk count, then that
    // many chunk objects, matching what the superclass writeExternal emits.
    this.freeRows = in.readInt();
    final int numChunks = in.readInt();
    this.chunks = new IChunk<?>[numChunks];
    this.underlyings = new IChunk<?>[numChunks];
    for (int c = 0; c < numChunks; c++) {
      IChunk<?> chunk = (IChunk<?>) in.readObject();
      // Every deserialized chunk is wrapped in a SparseChunk sharing the one mapping, while
      // underlyings keeps the raw chunk at the same index.
      this.chunks[c] = new SparseChunk<>(chunk, mapping);
      this.underlyings[c] = chunk;
    }
  }

  public IRowMapping getMapping() {
    return this.mapping;
  }

  @Override
  public boolean isSparseChunkSet() {
    return true;
  }

  public IChunk<?>[] getUnderlyingChunks() {
    return this.underlyings;
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // The mapping's footprint is appended as a statistic named RowMapping after the chunk
    // statistics from the superclass.
    return super.getMemoryStatistic()
        .append(this.mapping.getMemoryStatistic().setName("RowMapping"));
  }

  @Override
  public void findRowsEqualTo(
      int fieldIndex,
      Object value,
      long epoch,
      IChunkLong version,
      int offset,
      int chunkLimit,
      int limit,
      IBitmap result) {
    // Each find overload delegates to the chunk of the requested field, which may be the wrapper
    // rather than the underlying chunk, and passes this set's mapping as an extra argument; every
    // overload below follows this pattern.
    this.chunks[fieldIndex].findRowsEqualTo(
        value,
        epoch,
        version,
        offset,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsEqualTo(
      int fieldIndex,
      Object value,
      int offset,
      int chunkLimit,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsEqualTo(
        value,
        offset,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsEqualTo(
      int fieldIndex,
      Object value,
      IIntIterator filter,
      int offset,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsEqualTo(
        value,
        filter,
        offset,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInSet(
      int fieldIndex,
      Set<Object> values,
      long epoch,
      IChunkLong version,
      int offset,
      int chunkLimit,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsInSet(
        values,
        epoch,
        version,
        offset,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInSet(
      int fieldIndex,
      Set<Object> values,
      int offset,
      int chunkLimit,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsInSet(
        values,
        offset,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInSet(
      int fieldIndex,
      Set<Object> values,
      IIntIterator filter,
      int offset,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsInSet(
        values,
        filter,
        offset,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInTransactionEqualTo(
      int fieldIndex,
      Object value,
      IChunkLong version,
      int offset,
      int chunkLimit,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsInTransactionEqualTo(
        value,
        version,
        offset,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInTransactionEqualTo(
      int fieldIndex,
      Object value,
      IChunkLong version,
      IBitmap deletions,
      int offset,
      int chunkLimit,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsInTransactionEqualTo(
        value,
        version,
        deletions,
        offset,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInTransactionEqualTo(
      int fieldIndex,
      Object value,
      IIntIterator filter,
      IBitmap deletions,
      int offset,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsInTransactionEqualTo(
        value,
        filter,
        deletions,
        offset,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInTransactionInSet(
      int fieldIndex,
      Set<Object> values,
      IChunkLong version,
      int offset,
      int chunkLimit,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsInTransactionInSet(
        values,
        version,
        offset,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInTransactionInSet(
      int fieldIndex,
      Set<Object> values,
      IChunkLong version,
      IBitmap deletions,
      int offset,
      int chunkLimit,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsInTransactionInSet(
        values,
        version,
        deletions,
        offset,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInTransactionInSet(
      int fieldIndex,
      Set<Object> values,
      IIntIterator filter,
      IBitmap deletions,
      int offset,
      int limit,
      IBitmap result) {
    this.chunks[fieldIndex].findRowsInTransactionInSet(
        values,
        filter,
        deletions,
        offset,
        this.mapping,
        limit,
        result);
  }

  @Override
  protected IChunk<?> spawnChunkFromFactory(IChunkFactory<?> factory) {
    IChunk<?> underlying = super.spawnChunkFromFactory(factory);
    // Freshly spawned chunks are wrapped with the shared mapping, so they match the wrapping done
    // by readExternal.
    return new SparseChunk<>(underlying, this.mapping);
  }

  @Override
  protected SparseChunkSet doSpawnChunkSet(IChunkFactory<?>[] chunkFactories, IChunk<?>[] chunks) {
    // Unlike replaceChunks, the compression flag is copied from this set rather than forced to
    // true.
    return new SparseChunkSet(
        chunkFactories,
        chunks,
        this.physicalChunkSize,
        this.hasAttemptedCompression,
        this.freeRows,
        this.mapping);
  }
}

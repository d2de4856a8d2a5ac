package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkComposite;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.IInternalCompositeColumnCursor;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;

/**
 * Implementation of {@link IInternalCompositeColumnCursor}. Uses an internal ChunkSet for
 * operations. Supports vector allocations.
 */
public final class CompositeColumnCursor implements IInternalCompositeColumnCursor {

  /** {@link ICompositeColumn} on which this {@link CompositeColumnCursor} walks. */
  private final ICompositeColumn column;

  /**
   * Array of {@link IVectorAllocator}, one for each descendant column. A null value means that the
   * associated descendant column cannot allocate a vector (e.g. because it is not a vectoring
   * column)
   */
  private final IVectorAllocator[] vectorAllocators;

  /** Mask to convert a global row to a local row in a chunk. */
  private final int chunkMask;

  /**
   * {@link ChunkSet} used internally to lookup values.
   * This value will be overwritten every time {@link IInternalCompositeColumnCursor#move} is called.
   */
  private ChunkSet chunkSet;

  /**
   * Row in the {@link ChunkSet} pointed out by {@link IInternalCompositeColumnCursor#move}. This
   * value will be overwritten every time {@link IInternalCompositeColumnCursor#move} is called.
   */
  private int chunkRow;

  /** {@link IArrayReader} used to read default values to reset descendant column values. */
  private final IArrayReader defaultValues;

  /**
   * Constructs a {@link CompositeColumnCursor}.
   *
   * @param column the {@link ICompositeColumn} from which this cursor will walk.
   * @param isTransient whether the vectors are transient or not.
   * @param vectorAllocationSettings {@link IAllocationSettings} for each descendant column of the
   *     associated composite column.
   * @param chunkMask mask to convert rows from the composite column (i.e. global rows) to rows in
   *     the underlying {@link ChunkSet}.
   * @param defaultValues array of default values for each descendant column.
   */
  public CompositeColumnCursor(
      ICompositeColumn column,
      boolean isTransient,
      IAllocationSettings[] vectorAllocationSettings,
      int chunkMask,
      IArrayReader defaultValues) {
    // Allocators are built first from the settings array; a null entry stays null so that column
    // cannot allocate vectors.
    this.vectorAllocators = createVectorAllocators(vectorAllocationSettings, isTransient);
    this.column = column;
    this.chunkMask = chunkMask;
    this.defaultValues = defaultValues;
  }

  /**
   * Creates the vector allocators for this cursor.
   *
   * @param vectorAllocationSettings {@link IAllocationSettings} for each descendant column.
   * @param isTransient whether the vectors should be transient or not.
   * @return the associated vector allocators.
   */
  private IVectorAllocator[] createVectorAllocators(
      IAllocationSettings[] vectorAllocationSettings, boolean isTransient) {
    IVectorAllocator[] allocators = new IVectorAllocator[vectorAllocationSettings.length];
    // One chunk allocator, transient or not, backs every vector allocator of this cursor, so all
    // vectors share that setting.
    final IChunkAllocator allocator = Chunks.allocator(isTransient);
    for (int i = 0; i < vectorAllocationSettings.length; i++) {
      final IAllocationSettings settings = vectorAllocationSettings[i];
      allocators[i] = settings == null ? null : allocator.getVectorAllocator(settings);
    }
    return allocators;
  }

  /**
   * The chunk is looked up with the global position, while the row inside it is the position
   * masked by chunkMask. The chunk then calls move on this cursor, so every later read and write
   * targets that chunk set row.
   */
  @Override
  public void moveToRow(int position) {
    final IChunkComposite chunk = this.column.getChunk(position);
    // With a mask of 0xFF, global position 260 gives local row 4 inside its chunk.
    final int row = position & this.chunkMask;
    chunk.moveCursor(this, row);
  }

  /**
   * Positions the cursor exactly as moveToRow does, then overwrites every descendant column of
   * that row with the default values.
   */
  @Override
  public void resetValues(int position) {
    final IChunkComposite chunk = this.column.getChunk(position);
    final int row = position & this.chunkMask;
    chunk.moveCursor(this, row);
    chunk.copy(row, this.defaultValues);
  }

  /**
   * The boolean column at the same index is read as the writable flag; write with an IVector sets
   * it true only when the vector is null.
   */
  @Override
  public boolean isVectorWritable(int column) {
    return readBoolean(column);
  }

  /**
   * Throws NullPointerException when the column has no allocator. The order matters: write(column,
   * vector) sets the flag to false for a non-null vector, so the flag is set back to true
   * afterwards to mark the fresh vector as writable.
   */
  @Override
  public IVector allocateVector(int column, int size) {
    final IVector vector = this.vectorAllocators[column].allocateNewVector(size);
    write(column, vector);
    writeBoolean(column, true);
    return vector;
  }

  /**
   * Called back by the chunk from moveToRow or resetValues; until it runs, chunkSet is null and
   * every read or write fails.
   */
  @Override
  public void move(ChunkSet chunkSet, int chunkRow) {
    this.chunkSet = chunkSet;
    this.chunkRow = chunkRow;
  }

  @Override
  public boolean isNull(int column) {
    return this.chunkSet.isNull(this.chunkRow, column);
  }

  @Override
  public Object read(int column) {
    return this.chunkSet.read(this.chunkRow, column);
  }

  @Override
  public boolean readBoolean(int column) {
    return this.chunkSet.readBoolean(this.chunkRow, column);
  }

  @Override
  public int readInt(int column) {
    return this.chunkSet.readInt(this.chunkRow, column);
  }

  @Override
  public long readLong(int column) {
    return this.chunkSet.readLong(this.chunkRow, column);
  }

  @Override
  public double readDouble(int column) {
    return this.chunkSet.readDouble(this.chunkRow, column);
  }

  @Override
  public float readFloat(int column) {
    return this.chunkSet.readFloat(this.chunkRow, column);
  }

  /**
   * Vectors must go through the IVector overload so that the writable flag is kept in step.
   */
  @Override
  public void write(int column, final Object value) {
    assert !(value instanceof IVector) : "Use the method containing IVector in its signature";
    this.chunkSet.write(this.chunkRow, column, value);
  }

  /**
   * The flag is written before the vector and is true only for a null vector, so a vector stored
   * here is treated as not writable.
   */
  @Override
  public void write(int column, IVector vector) {
    writeBoolean(column, vector == null);
    this.chunkSet.write(this.chunkRow, column, vector);
  }

  @Override
  public void writeBoolean(int column, final boolean value) {
    this.chunkSet.writeBoolean(this.chunkRow, column, value);
  }

  @Override
  public void writeInt(int column, final int value) {
    this.chunkSet.writeInt(this.chunkRow, column, value);
  }

  @Override
  public void writeLong(int column, final long value) {
    this.chunkSet.writeLong(this.chunkRow, column, value);
  }

  @Override
  public void writeDouble(int column, final double value) {
    this.chunkSet.writeDouble(this.chunkRow, column, value);
  }

  @Override
  public void writeFloat(int column, final float value) {
    this.chunkSet.writeFloat(this.chunkRow, column, value);
  }

  /**
   * The add methods reach into the chunk set's own column and update it in place at the current
   * row.
   */
  @Override
  public void addInt(int position, int addedValue) {
    this.chunkSet.getColumn(position).addInt(this.chunkRow, addedValue);
  }

  @Override
  public void addLong(int position, long addedValue) {
    this.chunkSet.getColumn(position).addLong(this.chunkRow, addedValue);
  }

  @Override
  public void addDouble(int position, double addedValue) {
    this.chunkSet.getColumn(position).addDouble(this.chunkRow, addedValue);
  }

  @Override
  public void addFloat(int position, float addedValue) {
    this.chunkSet.getColumn(position).addFloat(this.chunkRow, addedValue);
  }
}

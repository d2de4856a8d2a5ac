/*
 * Keeps one unsigned byte per row in native memory, reached through UNSAFE at the inherited
 * address. Reads widen each byte to 0..255, and writes truncate an int to its low byte. The search
 * methods walk rows either from zero up to chunkLimit or along a filter iterator. They map each
 * chunk row through the row mapping and set the matching global row, chunkBase plus chunkRow, in
 * the result bitmap. The variants differ only in their visibility test (epoch-based version,
 * version >= 0, optional deletions bitmap) and in whether they match one value or a set. Java
 * serialization goes through a Serializer proxy that writes chunkSize followed by the raw bytes
 * and builds a new chunk when reading.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Chunk to store raw bytes. Can store values from 0 to 255. <br>
 * <br>
 * There is no default value possible.
 */
public final class DirectChunkBytes extends ADirectChunkPrimitiveInteger implements Serializable {

  private static final long serialVersionUID = -190386570963298211L;

  /**
   * Log2 of the bytes used per element: 0 means one byte per row, so computeSize shifts chunkSize
   * by zero.
   */
  protected static final int ELEMENT_SIZE_ORDER = 0;

  public DirectChunkBytes(final int chunkSize, final INativeMemoryAllocator allocator) {
    // computeSize runs before the superclass constructor, so a chunkSize of zero or less throws
    // IllegalArgumentException before any memory is requested.
    super(chunkSize, computeSize(chunkSize), allocator);
  }

  /**
   * @return The number of bytes required by the chunk
   */
  public static int computeSize(final int chunkSize) {
    // With order 0 the shift leaves the value unchanged, so 1024 rows need 1024 bytes; here the
    // check only rejects a chunkSize of zero or less.
    final int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;
    if (chunkSizeInBytes <= 0) {
      throw new IllegalArgumentException(
          "Overflow: the input chunkSize should be smaller than MAX_INT / " + (1 << ELEMENT_SIZE_ORDER) + ". Got " + chunkSize + ".");
    }
    return chunkSizeInBytes;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public boolean isNull(final int position) {
    // No byte pattern is reserved as a null marker, so every position reports a value, never null.
    return false;
  }

  @Override
  public int readInt(final int position) {
    assert 0 <= position && position < capacity();
    // Masking turns the signed byte into an unsigned value: a stored 0xFF would otherwise read as
    // -1 and reads as 255 instead.
    return 0xFF & UNSAFE.getByte(address + position);
  }

  @Override
  public Integer read(final int position) {
    return readInt(position);
  }

  @Override
  public long readLong(final int position) {
    // The long, float and double readers all widen the same 0..255 value returned by readInt.
    return readInt(position);
  }

  @Override
  public float readFloat(final int position) {
    return readInt(position);
  }

  @Override
  public double readDouble(final int position) {
    return readInt(position);
  }

  @Override
  public void write(final int position, final Object value) {
    // The cast throws ClassCastException for a non-Integer, and unboxing throws
    // NullPointerException for null.
    writeInt(position, (Integer) value);
  }

  @Override
  public void writeInt(final int position, final int value) {
    assert 0 <= position && position < capacity() : position + " " + capacity();
    // Only the low 8 bits are kept and nothing is range-checked here: writing 256 stores 0 and
    // writing 300 (0x12C) stores 44 (0x2C).
    UNSAFE.putByte(address + position, (byte) value);
  }

  @Override
  public int getBoundary() {
    // Largest storable value; inRange uses it to decide whether a searched value can exist in this
    // chunk.
    return 0xFF;
  }

  @Override
  public int getOrder() {
    // Bit width of one value, also passed to the allocator when a sparse chunk is created.
    return Byte.SIZE;
  }

  /**
   * Does nothing, so the stored bytes stay as they are.
   */
  @Override
  public void reset() {}

  @Override
  protected boolean inRange(final int value) {
    // Lets each search return before scanning when its value is outside 0..255, e.g. -1 or 256.
    return value >= 0 && value <= getBoundary();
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

    // Null cannot be stored in this chunk, so it matches no row.
    if (value == null) {
      // No null value.
      return;
    }
    final int match = (Integer) value;

    int chunkRow = 0;

    if (!inRange(match)) {
      return;
    }

    // A row is visible when its version is non-negative or when it is below ~epoch. For epoch 5,
    // ~epoch is -6, so versions 3 and -7 pass while -6 and -2 are skipped.
    final long negEpoch = ~epoch;

    // A limit of 0 means no cap, and this branch skips the cardinality bookkeeping entirely.
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion >= 0L || negEpoch > rowVersion) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);
          // The comparison runs on the mapped localRow, but the bit that gets set uses the
          // unmapped chunkRow offset from chunkBase.
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      // Counting starts from the bitmap's size at entry, so bits set before the call count toward
      // the limit. With 8 rows already set and a limit of 10, at most 2 more are added.
      int resultSize = result.cardinality();

      for (; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion >= 0L || negEpoch > rowVersion) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (equals(localRow, match)) {

            result.set(chunkBase + chunkRow);

            // Pre-increment means the loop breaks right after setting the row that reaches the
            // limit.
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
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

    // This overload has no version column, so every row below chunkLimit is a candidate.
    if (value == null) {
      // No null value.
      return;
    }

    final int match = (Integer) value;

    int chunkRow = 0;

    if (!inRange(match)) {
      return;
    }

    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {

        // read-compatible
        final int localRow = localRow(chunkRow, mapping);

        if (equals(localRow, match)) {
          result.set(chunkBase + chunkRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {

        // read-compatible
        final int localRow = localRow(chunkRow, mapping);

        if (equals(localRow, match)) {

          result.set(chunkBase + chunkRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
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

    if (value == null) {
      // No null value.
      return;
    }

    final int match = (Integer) value;

    if (!inRange(match)) {
      return;
    }

    // Rows from the filter are handled in iterator order. The loop stops at the first one whose
    // chunk row is not below this physical size. For example, with chunkBase 1024 and capacity
    // 1024, a peeked 2050 gives chunkRow 1026 and ends the loop without consuming it.
    final int capacity = getPhysicalSize(mapping);

    int chunkRow;
    int localRow;
    int globalRow;

    if (limit != 0) {
      int resultSize = result.cardinality();

      // peek does not advance, so a row beyond this chunk stays in the iterator; next is called
      // only for a row that is then examined.
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        // read-compatible
        localRow = localRow(chunkRow, mapping);

        // Consumes the row just peeked, so globalRow equals chunkRow plus chunkBase.
        globalRow = filter.next();

        if (equals(localRow, match)) {

          result.set(globalRow);

          if (++resultSize >= limit) {
            break;
          }
        }
      }
    } else {

      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        // read-compatible
        localRow = localRow(chunkRow, mapping);

        globalRow = filter.next();

        if (equals(localRow, match)) {
          result.set(globalRow);
        }
      }
    }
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

    // Search values are put into a primitive int set, so each row lookup avoids boxing. Nulls and
    // values outside 0..255 are dropped, duplicates collapse, and a non-Integer element throws
    // ClassCastException.
    final TIntHashSet match = new TIntHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final int val = (Integer) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    // If nothing usable remains, e.g. the set was {null, 300}, no row can match and the scan is
    // skipped.
    if (match.isEmpty()) {
      return;
    }

    int chunkRow = 0;
    final long negEpoch = ~epoch;

    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion >= 0L || negEpoch > rowVersion) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          // Reads the unsigned stored value at the mapped row and tests membership in the filtered
          // set.
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();

      for (; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);

        if (rowVersion >= 0L || negEpoch > rowVersion) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (match.contains(readInt(localRow))) {

            result.set(chunkBase + chunkRow);

            // Same limit rule as the single-value search: existing bits count, and the break
            // follows the set that reaches the limit.
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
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

    // Same value filtering as the epoch-based set search; only the version test is absent below.
    final TIntHashSet match = new TIntHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final int val = (Integer) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    if (match.isEmpty()) {
      return;
    }

    int chunkRow = 0;

    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {

        // read-compatible
        final int localRow = localRow(chunkRow, mapping);

        if (match.contains(readInt(localRow))) {
          result.set(chunkBase + chunkRow);
        }
      }
    } else {
      int resultSize = result.cardinality();

      for (; chunkRow < chunkLimit; chunkRow++) {

        // read-compatible
        final int localRow = localRow(chunkRow, mapping);

        if (match.contains(readInt(localRow))) {

          result.set(chunkBase + chunkRow);

          if (++resultSize >= limit) {
            break;
          }
        }
      }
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

    final TIntHashSet match = new TIntHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final int val = (Integer) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    if (match.isEmpty()) {
      return;
    }

    // Bounds the filter walk to this chunk, just as in the single-value filtered search.
    final int capacity = getPhysicalSize(mapping);

    int chunkRow;
    int localRow;
    int globalRow;

    if (limit != 0) {
      int resultSize = result.cardinality();

      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        // read-compatible
        localRow = localRow(chunkRow, mapping);

        // Advancing happens only after the row is known to lie in this chunk, so a break on the
        // limit leaves later rows unconsumed.
        globalRow = filter.next();

        if (match.contains(readInt(localRow))) {

          result.set(globalRow);

          if (++resultSize >= limit) {
            break;
          }
        }
      }
    } else {

      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        // read-compatible
        localRow = localRow(chunkRow, mapping);

        globalRow = filter.next();

        if (match.contains(readInt(localRow))) {
          result.set(globalRow);
        }
      }
    }
  }

  /**
   * Unlike the epoch-based search, a row counts here only when its version is non-negative;
   * negative versions are always skipped.
   */
  @Override
  public void findRowsInTransactionEqualTo(
      final Object value,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    if (value == null) {
      // No null value.
      return;
    }

    final int match = (Integer) value;

    if (!inRange(match)) {
      return;
    }

    int chunkRow = 0;

    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        // Checking the version first avoids mapping and reading rows that cannot be visible.
        if (version.readLong(chunkRow) >= 0L) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();

      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0L) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (equals(localRow, match)) {

            result.set(chunkBase + chunkRow);

            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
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
    if (value == null) {
      // No null value.
      return;
    }

    final int match = (Integer) value;

    if (!inRange(match)) {
      return;
    }

    int chunkRow = 0;

    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        // The global row is computed before the test because the deletions bitmap is keyed by
        // global row, not chunk row.
        final int globalRow = chunkBase + chunkRow;

        // The && short-circuits, so deletions is consulted only for rows that already pass the
        // version test.
        if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (equals(localRow, match)) {
            result.set(globalRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();

      for (; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;

        if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (equals(localRow, match)) {

            result.set(globalRow);

            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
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
    if (value == null) {
      // No null value.
      return;
    }

    final int match = (Integer) value;

    if (!inRange(match)) {
      return;
    }

    // This overload has no version column: visibility comes only from the filter and the deletions
    // bitmap.
    final int capacity = getPhysicalSize(mapping);

    int chunkRow;
    int localRow;
    int globalRow;
    if (limit != 0) {
      int resultSize = result.cardinality();

      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        // read-compatible
        localRow = localRow(chunkRow, mapping);

        globalRow = filter.next();

        // A row found in deletions is skipped without reading its byte.
        if (!deletions.get(globalRow) && equals(localRow, match)) {

          result.set(globalRow);

          if (++resultSize >= limit) {
            break;
          }
        }
      }
    } else {

      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        // read-compatible
        localRow = localRow(chunkRow, mapping);

        globalRow = filter.next();

        if (!deletions.get(globalRow) && equals(localRow, match)) {
          result.set(globalRow);
        }
      }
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

    // Builds the same filtered int set as the other set searches before testing any row.
    final TIntHashSet match = new TIntHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final int val = (Integer) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    if (match.isEmpty()) {
      return;
    }

    int chunkRow = 0;

    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0L) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();

      for (; chunkRow < chunkLimit; chunkRow++) {
        // A row is considered only when its version is non-negative, as in the single-value
        // transaction search.
        if (version.readLong(chunkRow) >= 0L) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (match.contains(readInt(localRow))) {

            result.set(chunkBase + chunkRow);

            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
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

    final TIntHashSet match = new TIntHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final int val = (Integer) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    if (match.isEmpty()) {
      return;
    }

    int chunkRow = 0;

    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;

        // Rows must pass both the version test and the deletions test, in that order, before their
        // stored byte is read.
        if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (match.contains(readInt(localRow))) {
            result.set(globalRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();

      for (; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;

        if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {

          // read-compatible
          final int localRow = localRow(chunkRow, mapping);

          if (match.contains(readInt(localRow))) {

            result.set(globalRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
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

    // Values are filtered and collected once here, then reused for each row the filter yields.
    final TIntHashSet match = new TIntHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final int val = (Integer) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    if (match.isEmpty()) {
      return;
    }

    final int capacity = getPhysicalSize(mapping);

    int chunkRow;
    int localRow;
    int globalRow;
    if (limit != 0) {
      int resultSize = result.cardinality();

      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        // read-compatible
        localRow = localRow(chunkRow, mapping);

        globalRow = filter.next();

        // Deletions are tested before the set lookup, so deleted rows never reach readInt.
        if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {

          result.set(globalRow);

          if (++resultSize >= limit) {
            break;
          }
        }
      }
    } else {

      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        // read-compatible
        localRow = localRow(chunkRow, mapping);

        globalRow = filter.next();

        if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
          result.set(globalRow);
        }
      }
    }
  }

  @Override
  public IChunkFactory<Integer> getChunkCreatorForSparse(final IChunkFactory<Integer> defaultChunkCreator) {
    // Keeps the default factory's allocator, transient flag and allocation settings, but creates
    // each chunk as a positive-integer chunk of getOrder() bits, i.e. 8.
    return new ChunkFactory<Integer>(
        defaultChunkCreator.getChunkAllocator(),
        defaultChunkCreator.isTransient(),
        defaultChunkCreator.getAllocationSettings(),
        (allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, getOrder()));
  }

  /**
   * Java serialization writes a Serializer in place of this chunk, so the native memory contents
   * go through writeExternal.
   */
  Object writeReplace() throws java.io.ObjectStreamException {
    return new Serializer(this);
  }

  /**
   * Externalizable proxy; serialization needs the public no-argument constructor below to create
   * it before readExternal fills it.
   */
  private static class Serializer implements Externalizable {
    DirectChunkBytes chunk;

    public Serializer() {
      super();
    }

    Serializer(final DirectChunkBytes chunk) {
      this.chunk = chunk;
    }

    /**
     * After readExternal has rebuilt the chunk, deserialization returns that DirectChunkBytes
     * instead of the proxy.
     */
    Object readResolve() throws java.io.ObjectStreamException {
      return chunk;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      final DirectChunkBytes chunk = this.chunk;
      final int chunkSize = chunk.chunkSize;
      // Stream layout is one int chunkSize followed by the raw bytes; readExternal reads them in
      // the same order.
      out.writeInt(chunkSize);

      // The index is a long so that address plus offset is computed in long arithmetic.
      for (long i = 0; i < chunk.size; i += 1) {
        out.writeByte(UNSAFE.getByte(chunk.address + i));
      }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      final int chunkSize = in.readInt();
      // The new chunk is allocated through the global Chunks allocator, and its size is derived
      // from the same chunkSize. The read loop therefore covers as many bytes as were written.
      final DirectChunkBytes chunk = new DirectChunkBytes(chunkSize, Chunks.allocator().getNativeMemoryAllocator());
      for (int i = 0; i < chunk.size; i++) {
        UNSAFE.putByte(chunk.address + i, in.readByte());
      }
      // The field is set only after every byte is copied, so readResolve returns a fully populated
      // chunk.
      this.chunk = chunk;
    }
  }
}

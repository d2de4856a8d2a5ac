/*
 * Stores a fixed-size column of unsigned 16-bit integers in an on-heap short array and answers
 * equality and set-membership queries over it. Every read widens a slot with a 0xFFFF mask, so the
 * searches compare against values 0 to 65535 and drop any query value outside that range before
 * scanning. Each search marks matching rows in a caller-supplied bitmap at chunkBase plus the
 * chunk row. Rows are chosen by one of three means: a version chunk checked against an epoch, a
 * version chunk checked only for non-negative entries plus a deletions bitmap, or an external
 * iterator of global rows. A non-zero limit caps the result bitmap's total cardinality, and
 * Externalizable writes the length followed by each short.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * Backed by a normal primitive array.<br/>
 * It represents the integer values as shorts to save memory.<br/>
 * Values must be between 0 and 65535.
 */
public final class ArrayChunkShorts extends AChunkPrimitiveInteger implements Externalizable {
  /**
   * Raw slots; a value above 32767 is held as a negative short and restored by the mask in
   * readInt. Stays null after the no-arg constructor until readExternal allocates it.
   */
  protected short[] data;
  /** To enable serialization */
  public ArrayChunkShorts() {}

  /**
   * Allocates chunkSize zeroed slots, so every row reads as 0 until written.
   */
  public ArrayChunkShorts(int chunkSize) {
    this.data = new short[chunkSize];
  }

  /**
   * Keeps the given array reference as the backing store, so later writes through either reference
   * are seen by both.
   */
  public ArrayChunkShorts(short[] shorts) {
    this.data = shorts;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public int capacity() {
    // The array length is the physical row count, independent of how many rows hold meaningful
    // data.
    return this.data.length;
  }

  @Override
  public boolean isNull(int position) {
    // A short slot has no spare bit pattern for null, so no position is ever reported as null.
    return false;
  }

  @Override
  public int readInt(int position) {
    // Masking undoes sign extension: a stored short of -25536 becomes 0xFFFF & -25536 = 40000.
    return 0xFFFF & this.data[position];
  }

  @Override
  public Integer read(int position) {
    return readInt(position);
  }

  @Override
  public long readLong(int position) {
    // Widens the unsigned 16-bit value, so the result is always in 0..65535.
    return readInt(position);
  }

  @Override
  public float readFloat(int position) {
    return readInt(position);
  }

  @Override
  public double readDouble(int position) {
    return readInt(position);
  }

  @Override
  public void write(int position, Object value) {
    // Casting to Integer and unboxing throws ClassCastException for other types and
    // NullPointerException for null.
    writeInt(position, (Integer) value);
  }

  @Override
  public void writeInt(int position, int value) {
    // Only the low 16 bits are kept and no range check is done here: 70000 is stored as 4464 and
    // 65536 reads back as 0.
    this.data[position] = (short) value;
  }

  @Override
  public void reset() {
    // No-op
  }

  @Override
  public Runnable destroy() {
    // Cleaned by the GC
    return ActiveCollector.EMPTY_CLEANER;
  }

  @Override
  public int getBoundary() {
    // Largest value readInt can return; inRange uses it as the inclusive upper bound.
    return 0xFFFF;
  }

  @Override
  public int getOrder() {
    // Bit width of each value; getChunkCreatorForSparse passes it to the allocator.
    return 16;
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    return 0L;
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    // Fixed overheads for this object and the array header plus two bytes per slot; 1024 slots
    // give 16 + 32 + 2048 = 2096 bytes.
    long footprint = 16L;// this + data
    footprint += 32L;// data array
    footprint += 2L * this.data.length;// values
    return footprint;
  }

  @Override
  protected boolean inRange(int value) {
    // A query value outside 0..65535 can never equal a masked slot, which lets the searches return
    // before scanning.
    return value >= 0 && value <= getBoundary();
  }

  @Override
  public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version, final int chunkBase,
      final int chunkLimit, final IRowMapping mapping, int limit, final IBitmap result) {
    if (value == null) {
      return;
    }
    // Non-Integer values fail here with ClassCastException before any row is examined.
    final int match = (Integer) value;
    if (!inRange(match)) {
      return;
    }
    int chunkRow = 0;
    // A non-negative row version always passes; a negative version v passes only when v < ~epoch.
    // With epoch 5, ~epoch is -6, so -7 passes while -6 and -3 do not.
    final long negEpoch = ~epoch;
    // A limit of zero means no cap, so the scan covers rows 0 to chunkLimit - 1 without counting.
    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        // Look for the version attached to the row at context epoch
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L || negEpoch > rowVersion) {
          // Search positions are chunk rows; the value is read at the position that the inherited
          // localRow derives from the mapping.
          final int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
        ++chunkRow;
      }
    } else {
      // The cap applies to the whole result bitmap, including bits set earlier: with 3 bits
      // already set and limit 5, the scan stops after 2 more matches.
      int resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        // Look for the version attached to the row at context epoch
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L || negEpoch > rowVersion) {
          final int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
            ++resultSize;
            // The check comes after the increment, so a result already at the limit still gains
            // one match before returning.
            if (resultSize >= limit) {
              return;
            }
          }
        }
        ++chunkRow;
      }
    }
  }

  /**
   * Same scan as the versioned overload but with no visibility filter, so every row below
   * chunkLimit is tested.
   */
  @Override
  public void findRowsEqualTo(final Object value, final int chunkBase, final int chunkLimit,
      final IRowMapping mapping, int limit, final IBitmap result) {
    if (value == null) {
      return;
    }
    final int match = (Integer) value;
    if (!inRange(match)) {
      return;
    }
    int chunkRow = 0;
    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        final int localRow = localRow(chunkRow, mapping);
        if (equals(localRow, match)) {
          result.set(chunkBase + chunkRow);
        }
        ++chunkRow;
      }
    } else {
      int resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        final int localRow = localRow(chunkRow, mapping);
        if (equals(localRow, match)) {
          result.set(chunkBase + chunkRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
        ++chunkRow;
      }
    }
  }

  /**
   * Tests only the global rows supplied by filter, setting them unchanged in result, so chunkBase
   * is used only to turn them into chunk rows.
   */
  @Override
  public void findRowsEqualTo(final Object value, final IIntIterator filter, final int chunkBase,
      final IRowMapping mapping, int limit, final IBitmap result) {
    if (value == null) {
      return;
    }
    final int match = (Integer) value;
    if (!inRange(match)) {
      return;
    }
    // Rows at or past this physical size belong to a later chunk and end the scan.
    final int capacity = getPhysicalSize(mapping);
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      // peek is tested before next is called, so the row that ends the loop is not consumed here
      // and stays in filter for the following chunk.
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        // Advances filter only after the row has been found to belong to this chunk.
        final int globalRow = filter.next();
        if (equals(localRow, match)) {
          result.set(globalRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (equals(localRow, match)) {
          result.set(globalRow);
        }
      }
    }
  }

  /**
   * Builds an int set from the query values, skipping nulls and values outside 0..65535, then
   * scans with the same epoch rule as the single-value search.
   */
  @Override
  public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version, final int chunkBase,
      final int chunkLimit, final IRowMapping mapping, int limit, final IBitmap result) {
    // Sized from the input set; the filtered set can be smaller than that size.
    final TIntHashSet match = new TIntHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final int val = (Integer) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    // An empty set here means no value can match, including when all inputs were null or out of
    // range.
    if (match.isEmpty()) {
      return;
    }
    int chunkRow = 0;
    final long negEpoch = ~epoch;
    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        // Look for the version attached to the row at context epoch
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L || negEpoch > rowVersion) {
          final int localRow = localRow(chunkRow, mapping);
          // One hash lookup per visible row replaces comparing each row against every query value.
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
        ++chunkRow;
      }
    } else {
      int resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        // Look for the version attached to the row at context epoch
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L || negEpoch > rowVersion) {
          final int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
            ++resultSize;
            if (resultSize >= limit) {
              return;
            }
          }
        }
        ++chunkRow;
      }
    }
  }

  /**
   * Set-membership scan over rows 0 to chunkLimit - 1 with no version check.
   */
  @Override
  public void findRowsInSet(final Set<Object> values, final int chunkBase, final int chunkLimit,
      final IRowMapping mapping, int limit, final IBitmap result) {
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
      while (chunkRow < chunkLimit) {
        final int localRow = localRow(chunkRow, mapping);
        if (match.contains(readInt(localRow))) {
          result.set(chunkBase + chunkRow);
        }
        ++chunkRow;
      }
    } else {
      int resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        final int localRow = localRow(chunkRow, mapping);
        if (match.contains(readInt(localRow))) {
          result.set(chunkBase + chunkRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
        ++chunkRow;
      }
    }
  }

  /**
   * Set-membership test over the filter's global rows, stopping at the first row beyond this
   * chunk's physical size.
   */
  @Override
  public void findRowsInSet(final Set<Object> values, final IIntIterator filter, final int chunkBase,
      final IRowMapping mapping, int limit, final IBitmap result) {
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
    if (limit != 0) {
      int resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (match.contains(readInt(localRow))) {
          result.set(globalRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (match.contains(readInt(localRow))) {
          result.set(globalRow);
        }
      }
    }
  }

  /**
   * Accepts only rows whose version entry is non-negative, with no epoch comparison; negative
   * entries are always skipped.
   */
  @Override
  public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int chunkBase,
      final int chunkLimit, final IRowMapping mapping, int limit, final IBitmap result) {
    if (value == null) {
      return;
    }
    final int match = (Integer) value;
    if (!inRange(match)) {
      return;
    }
    int chunkRow = 0;
    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        // Look for the version attached to the row at context epoch
        if (version.readLong(chunkRow) >= 0L) {
          final int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
        ++chunkRow;
      }
    } else {
      int resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        // Look for the version attached to the row at context epoch
        if (version.readLong(chunkRow) >= 0L) {
          final int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
            ++resultSize;
            if (resultSize >= limit) {
              return;
            }
          }
        }
        ++chunkRow;
      }
    }
  }

  /**
   * Adds a deletions bitmap keyed by global row: a non-negative version is checked first and the
   * deletion lookup is made only when it passes.
   */
  @Override
  public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final IBitmap deletions,
      final int chunkBase, final int chunkLimit, final IRowMapping mapping, int limit, final IBitmap result) {
    if (value == null) {
      return;
    }
    final int match = (Integer) value;
    if (!inRange(match)) {
      return;
    }
    int chunkRow = 0;
    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        // Computed once because both the deletion lookup and the result bit use the global row.
        final int globalRow = chunkBase + chunkRow;
        // Look for the version attached to the row at context epoch
        if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
          final int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(globalRow);
          }
        }
        ++chunkRow;
      }
    } else {
      int resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        final int globalRow = chunkBase + chunkRow;
        // Look for the version attached to the row at context epoch
        if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
          final int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(globalRow);
            ++resultSize;
            if (resultSize >= limit) {
              return;
            }
          }
        }
        ++chunkRow;
      }
    }
  }

  /**
   * Filter-driven variant with no version chunk; a row must be absent from deletions and hold the
   * value.
   */
  @Override
  public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter, final IBitmap deletions,
      final int chunkBase, final IRowMapping mapping, int limit, final IBitmap result) {
    if (value == null) {
      return;
    }
    final int match = (Integer) value;
    if (!inRange(match)) {
      return;
    }
    final int capacity = getPhysicalSize(mapping);
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        // The deletion test runs first, so a deleted row is never read from the array.
        if (!deletions.get(globalRow) && equals(localRow, match)) {
          result.set(globalRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (!deletions.get(globalRow) && equals(localRow, match)) {
          result.set(globalRow);
        }
      }
    }
  }

  /**
   * Set-membership counterpart of the version-only transaction search: rows with negative version
   * entries are skipped.
   */
  @Override
  public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final int chunkBase,
      final int chunkLimit, final IRowMapping mapping, int limit, final IBitmap result) {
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
      while (chunkRow < chunkLimit) {
        // Look for the version attached to the row at context epoch
        if (version.readLong(chunkRow) >= 0L) {
          final int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
        ++chunkRow;
      }
    } else {
      int resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        // Look for the version attached to the row at context epoch
        if (version.readLong(chunkRow) >= 0L) {
          final int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
            ++resultSize;
            if (resultSize >= limit) {
              return;
            }
          }
        }
        ++chunkRow;
      }
    }
  }

  /**
   * Requires both a non-negative version entry and no bit in deletions at the global row before
   * the set lookup.
   */
  @Override
  public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final IBitmap deletions,
      final int chunkBase, final int chunkLimit, final IRowMapping mapping, int limit, final IBitmap result) {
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
      while (chunkRow < chunkLimit) {
        final int globalRow = chunkBase + chunkRow;
        // Look for the version attached to the row at context epoch
        if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
          final int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(globalRow);
          }
        }
        ++chunkRow;
      }
    } else {
      int resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        final int globalRow = chunkBase + chunkRow;
        // Look for the version attached to the row at context epoch
        if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
          final int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(globalRow);
            ++resultSize;
            if (resultSize >= limit) {
              return;
            }
          }
        }
        ++chunkRow;
      }
    }
  }

  /**
   * Filter-driven set search that drops rows present in deletions; rows past the physical size
   * stop the scan and stay in filter.
   */
  @Override
  public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter, final IBitmap deletions,
      final int chunkBase, final IRowMapping mapping, int limit, final IBitmap result) {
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
    if (limit != 0) {
      int resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
          result.set(globalRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
          result.set(globalRow);
        }
      }
    }
  }

  @Override
  public IChunkFactory<Integer> getChunkCreatorForSparse(final IChunkFactory<Integer> defaultChunkCreator) {
    // Reuses the default factory's allocator, transient flag and allocation settings, replacing
    // only the allocation step.
    return new ChunkFactory<>(defaultChunkCreator.getChunkAllocator(), defaultChunkCreator.isTransient(),
        defaultChunkCreator.getAllocationSettings(), (
            final IChunkAllocator allocator, final IAllocationSettings allocationSettings, final int size) -> {
          // Allocates a positive-integer chunk at this chunk's order of 16 bits; the
          // allocationSettings argument is not used in this step.
          return allocator.allocateChunkPositiveInteger(size, getOrder());
        });
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    // The length comes first so readExternal can size the array before reading values; the stream
    // holds 4 + 2n bytes of data for n slots.
    out.writeInt(this.data.length);
    for (int i = 0; i < this.data.length; ++i) {
      // writeShort keeps the low 16 bits, which are the stored bits, so values above 32767
      // round-trip through readShort and the mask.
      out.writeShort(this.data[i]);
    }
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    // Must mirror writeExternal: one int length, then exactly that many shorts in order.
    final int chunkSize = in.readInt();
    // Replaces any existing array rather than filling it, so the chunk takes the serialized length
    // even if it differs from the current capacity.
    this.data = new short[chunkSize];
    for (int i = 0; i < chunkSize; ++i) {
      this.data[i] = in.readShort();
    }
  }

}

/*
 * Stores a fixed-size column of unsigned 16-bit integers in a ShortBuffer and answers row-search
 * queries over it. Writes keep only the low 16 bits, and every read masks them back into 0..65535,
 * so the wider typed reads are widened copies of that unsigned value. Each search first drops
 * probe values outside that range, then scans rows in one of three ways: a plain scan, a scan that
 * skips rows by their version, or a walk over a filter iterator. Matches are set as global row
 * numbers in the caller's bitmap. A nonzero limit caps the bitmap's total cardinality, including
 * bits it held before the call.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunkPrimitiveInteger;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ShortBuffer;
import java.util.Set;

public final class BufferChunkPrimitiveShorts extends AChunkPrimitiveInteger implements Externalizable {

  /**
   * Heap or direct buffer from the allocator; its capacity is the chunk's capacity, and it stays
   * null after the no-arg constructor until readExternal fills it.
   */
  protected ShortBuffer buffer;

  /**
   * Needed by Externalizable deserialization, which builds the object empty and then calls
   * readExternal.
   */
  public BufferChunkPrimitiveShorts() {}

  public BufferChunkPrimitiveShorts(int chunkSize, IBufferAllocator allocator) {
    buffer = allocator.allocateShortBuffer(chunkSize);
  }

  @Override
  public int capacity() {
    return buffer.capacity();
  }

  /**
   * A short has no spare value to mark null, so no position is ever reported as null.
   */
  @Override
  public boolean isNull(int position) {
    return false;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  /**
   * The mask reads the stored short as unsigned: a stored (short) -1 comes back as 65535, not -1.
   */
  @Override
  public int readInt(int position) {
    return 0xFFFF & buffer.get(position);
  }

  @Override
  public Integer read(int position) {
    return readInt(position);
  }

  /**
   * This and the float and double reads widen the unsigned int, so they never return a negative
   * value.
   */
  @Override
  public long readLong(int position) {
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

  /**
   * Unboxes straight to Integer, so a null value throws NullPointerException and a non-Integer
   * value throws ClassCastException.
   */
  @Override
  public void write(int position, Object value) {
    writeInt(position, (Integer) value);
  }

  /**
   * The cast keeps only the low 16 bits: 65535 is stored as (short) -1 and reads back as 65535,
   * while 70000 reads back as 70000 & 0xFFFF = 4464.
   */
  @Override
  public void writeInt(int position, int value) {
    buffer.put(position, (short) value);
  }

  @Override
  public void reset() {
    // Do nothing
  }

  /**
   * Largest value readInt can return, 2^16 - 1, and the upper bound inRange tests against.
   */
  @Override
  public int getBoundary() {
    return 65535;
  }

  /**
   * Bit width of the stored values; getChunkCreatorForSparse passes it on when it allocates sparse
   * chunks.
   */
  @Override
  public int getOrder() {
    return 16;
  }

  /**
   * Returns the release work as a Runnable and frees nothing here, so the buffer stays usable
   * until the caller runs it.
   */
  @Override
  public Runnable destroy() {
    return new BufferChunkAllocator.BufferDeallocator(buffer);
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    // Heap buffers report zero here; their array is counted in getOnHeapMemoryUsed instead.
    return buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0L;
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    // Fixed object overhead, plus the backing array when the buffer is on heap
    long footprint = 16L;
    // With a heap buffer of capacity 1024 the total is 16 + 24 + 2 * 1024 = 2088 bytes; with a
    // direct buffer it stays at 40.
    footprint += 24L;
    if (!buffer.isDirect()) {
      footprint += 2L * buffer.capacity();
    }
    return footprint;
  }

  /**
   * Probe values outside 0..65535 can never equal a stored value, so the searches use this to skip
   * them or return early.
   */
  @Override
  protected boolean inRange(int value) {
    return value >= 0 && value <= getBoundary();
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
    if (value == null) {
      return;
    }
    int match = ((Integer) value).intValue();
    int chunkRow = 0;
    if (inRange(match)) {
      // With epoch 5, negEpoch is -6: any version >= 0 passes, version -7 passes, and versions -6
      // through -1 are skipped.
      final long negEpoch = ~epoch;
      // A limit of 0 means no cap, so this branch never tests the result size.
      if (limit == 0) {
        for (; chunkRow < chunkLimit; chunkRow++) {
          long rowVersion = version.readLong(chunkRow);
          if (rowVersion >= 0 || negEpoch > rowVersion) {
            // localRow turns the chunk row into the buffer position to compare, using the mapping.
            int localRow = localRow(chunkRow, mapping);
            if (equals(localRow, match)) {
              result.set(chunkBase + chunkRow);
            }
          }
        } // row end
      } else {
        // The count starts from bits already in result, so the limit caps the bitmap's total size.
        // If result already holds 8 bits and limit is 10, at most two rows are added here.
        int resultSize = result.cardinality();
        for (; chunkRow < chunkLimit; chunkRow++) {
          long rowVersion = version.readLong(chunkRow);
          if (rowVersion >= 0 || negEpoch > rowVersion) {
            int localRow = localRow(chunkRow, mapping);
            if (equals(localRow, match)) {
              result.set(chunkBase + chunkRow);
              resultSize++;
              if (resultSize >= limit) {
                break;
              }
            }
          }
        } // row end
      }
    }
  }

  /**
   * Same scan as the versioned overload, but every row from 0 up to chunkLimit is checked without
   * any version test.
   */
  @Override
  public void findRowsEqualTo(
      Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    if (value == null) {
      return;
    }
    int match = ((Integer) value).intValue();
    int chunkRow = 0;
    if (inRange(match)) {
      if (limit == 0) {
        for (; chunkRow < chunkLimit; chunkRow++) {
          int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        } // row end
      } else {
        int resultSize = result.cardinality();
        for (; chunkRow < chunkLimit; chunkRow++) {
          int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        } // row end
      }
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
    if (value == null) {
      return;
    }
    int match = ((Integer) value).intValue();
    if (!inRange(match)) {
      return;
    }
    // Filter entries at or past this many rows from chunkBase belong to a later chunk and end the
    // walk.
    final int capacity = getPhysicalSize(mapping);
    int globalRow;
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      // peek is read before next so the first entry past this chunk stays in the iterator for the
      // next chunk. With chunkBase 1024 and capacity 1024, a peeked row of 2048 gives chunkRow
      // 1024 and stops the loop without consuming it.
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        // The entry is consumed only after its chunk row has been checked, and its global row
        // number is the bit set on a match.
        globalRow = filter.next();
        if (equals(localRow, match)) {
          result.set(globalRow);
          resultSize++;
          if (resultSize >= limit) {
            return;
          }
        }
      }
      return;
    }

    while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
      final int localRow = localRow(chunkRow, mapping);
      globalRow = filter.next();
      if (equals(localRow, match)) {
        result.set(globalRow);
      }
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
    // Probe values are gathered into a primitive int set, dropping nulls and values outside
    // 0..65535, so each row costs one hash lookup.
    TIntHashSet match = new TIntHashSet(values.size());
    for (Object value : values) {
      if (value != null) {
        int val = ((Integer) value).intValue();
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    // An empty set means no stored value can match, so the scan is skipped entirely.
    if (match.isEmpty()) {
      return; // No match, done
    }
    int chunkRow = 0;
    final long negEpoch = ~epoch;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || negEpoch > rowVersion) {
          int localRow = localRow(chunkRow, mapping);
          // readInt returns the masked unsigned value, which is the same form the probe values
          // were kept in.
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
      } // row end
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || negEpoch > rowVersion) {
          int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      } // row end
    }
  }

  /**
   * Set lookup over rows 0 to chunkLimit with no version test.
   */
  @Override
  public void findRowsInSet(
      Set<Object> values,
      int chunkBase,
      int chunkLimit,
      IRowMapping mapping,
      int limit,
      IBitmap result) {
    TIntHashSet match = new TIntHashSet(values.size());
    for (Object value : values) {
      if (value != null) {
        int val = ((Integer) value).intValue();
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return; // No match, done
    }
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        int localRow = localRow(chunkRow, mapping);
        if (match.contains(readInt(localRow))) {
          result.set(chunkBase + chunkRow);
        }
      } // row end
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        int localRow = localRow(chunkRow, mapping);
        if (match.contains(readInt(localRow))) {
          result.set(chunkBase + chunkRow);
          resultSize++;
          if (resultSize >= limit) {
            break;
          }
        }
      } // row end
    }
  }

  /**
   * Set lookup over the filter's rows that fall inside this chunk, using the same peek-then-next
   * walk as the filtered equality search.
   */
  @Override
  public void findRowsInSet(
      Set<Object> values,
      IIntIterator filter,
      int chunkBase,
      IRowMapping mapping,
      int limit,
      IBitmap result) {
    TIntHashSet match = new TIntHashSet(values.size());
    for (Object value : values) {
      if (value != null) {
        int val = ((Integer) value).intValue();
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return; // No match, done
    }
    final int capacity = getPhysicalSize(mapping);
    int globalRow;
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        if (match.contains(readInt(localRow))) {
          result.set(globalRow);
          resultSize++;
          if (resultSize >= limit) {
            return;
          }
        }
      }
      return;
    }

    while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
      final int localRow = localRow(chunkRow, mapping);
      globalRow = filter.next();
      if (match.contains(readInt(localRow))) {
        result.set(globalRow);
      }
    }
  }

  /**
   * Only rows whose version is zero or positive count here, and the epoch test used by
   * findRowsEqualTo is not applied.
   */
  @Override
  public void findRowsInTransactionEqualTo(
      Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    if (value == null) {
      return;
    }
    int match = ((Integer) value).intValue();
    if (!inRange(match)) {
      return;
    }
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
      } // row end
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      } // row end
    }
  }

  /**
   * Also skips rows whose global number, chunkBase plus the chunk row, is set in deletions.
   */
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
    if (value == null) {
      return;
    }
    int match = ((Integer) value).intValue();
    if (!inRange(match)) {
      return;
    }
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        int globalRow = chunkBase + chunkRow;
        // The version test comes first, so deletions is only queried for rows with a version of
        // zero or more.
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(globalRow);
          }
        }
      } // row end
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          int localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(globalRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      } // row end
    }
  }

  /**
   * Only the deletions bitmap is checked; the filter walk reads no version.
   */
  @Override
  public void findRowsInTransactionEqualTo(
      Object value,
      IIntIterator filter,
      IBitmap deletions,
      int chunkBase,
      IRowMapping mapping,
      int limit,
      IBitmap result) {
    if (value == null) {
      return;
    }
    final int match = ((Integer) value).intValue();
    if (!inRange(match)) {
      return;
    }
    final int capacity = getPhysicalSize(mapping);
    int globalRow;
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        // The deletions check runs first, so a deleted row never reaches the value comparison.
        if (!deletions.get(globalRow) && equals(localRow, match)) {
          result.set(globalRow);
          resultSize++;
          if (resultSize >= limit) {
            return;
          }
        }
      }
      return;
    }

    while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
      final int localRow = localRow(chunkRow, mapping);
      globalRow = filter.next();
      if (!deletions.get(globalRow) && equals(localRow, match)) {
        result.set(globalRow);
      }
    }
  }

  /**
   * Set form of the transaction search: version must be zero or more, and no epoch or deletions
   * test is made.
   */
  @Override
  public void findRowsInTransactionInSet(
      Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    TIntHashSet match = new TIntHashSet(values.size());
    for (Object value : values) {
      if (value != null) {
        int val = ((Integer) value).intValue();
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return; // No match, done
    }
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
      } // row end
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      } // row end
    }
  }

  /**
   * Set form that checks both version and deletions, using the global row as the deletions key.
   */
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
    TIntHashSet match = new TIntHashSet(values.size());
    for (Object value : values) {
      if (value != null) {
        int val = ((Integer) value).intValue();
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return; // No match, done
    }
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(globalRow);
          }
        }
      } // row end
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          int localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(globalRow);
            resultSize++;
            if (resultSize >= limit) {
              break;
            }
          }
        }
      } // row end
    }
  }

  /**
   * Set form over the filter's rows in this chunk, excluding rows marked in deletions.
   */
  @Override
  public void findRowsInTransactionInSet(
      Set<Object> values,
      IIntIterator filter,
      IBitmap deletions,
      int chunkBase,
      IRowMapping mapping,
      int limit,
      IBitmap result) {
    TIntHashSet match = new TIntHashSet(values.size());
    for (Object value : values) {
      if (value != null) {
        int val = ((Integer) value).intValue();
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return; // No match, done
    }
    final int capacity = getPhysicalSize(mapping);
    int globalRow;
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
          result.set(globalRow);
          resultSize++;
          if (resultSize >= limit) {
            return;
          }
        }
      }
      return;
    }

    while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
      final int localRow = localRow(chunkRow, mapping);
      globalRow = filter.next();
      if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
        result.set(globalRow);
      }
    }
  }

  @Override
  public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
    // Reuses the default factory's allocator, transient flag and settings, and changes only how
    // chunks are created: allocateChunkPositiveInteger sized with this chunk's order of 16.
    return new ChunkFactory<>(
        defaultChunkCreator.getChunkAllocator(),
        defaultChunkCreator.isTransient(),
        defaultChunkCreator.getAllocationSettings(),
        (allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, getOrder()));
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
      // Buffers handles the byte layout, and readExternal must read it back with the matching
      // short reader.
      Buffers.writeExternal(buffer, out);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Replaces the buffer as a whole, so capacity comes from the stream rather than from any
      // constructor argument.
      buffer = Buffers.readExternalShort(in);
  }
}

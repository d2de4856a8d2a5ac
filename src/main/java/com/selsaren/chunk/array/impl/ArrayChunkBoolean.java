/*
 * Stores a column of booleans as one bit each in a long array on the heap, and answers row
 * searches against it. Writes set or clear single bits through the ArrayChunkNullable helpers, and
 * every search reads back through readBoolean, either directly via equals or boxed via read. The
 * searches share one shape: they reject a null or out-of-range target, then walk chunk rows from
 * zero to chunkLimit or follow a filter iterator of global rows. Each row is translated through
 * the row mapping before it is read, and matching global rows are set in the result bitmap. Some
 * variants also screen rows with a version chunk and an epoch, or with a deletions bitmap. A
 * nonzero limit stops the scan once result holds that many bits.
 */
package com.selsaren.chunk.array.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IChunkFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * An {@link IChunkBoolean} implementation using arrays of primitives.
 */
public class ArrayChunkBoolean extends AChunk<Boolean> implements IChunkBoolean, Serializable {

  private static final long serialVersionUID = -8491694791436131862L;

  /** Backing array */
  @SuppressWarnings("checkstyle:VisibilityModifier")
  protected final long[] data;

  /**
   * Creates a new {@link ArrayChunkBoolean} of the given size. The array will be filled with null values.
   *
   * @param size in booleans
   */
  public ArrayChunkBoolean(int size) {
    // capacity() reports the array length times 64, so it can differ from size depending on how
    // many words createNullable allocates.
    this.data = ArrayChunkNullable.createNullable(size);
  }

  /**
   * The chunk holds only heap memory, so it never reports itself dead and its cleaner does
   * nothing.
   */
  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public int capacity() {
    // Each long holds 64 booleans, so the shift multiplies the word count by 64; for example, two
    // words give a capacity of 128 rows.
    return this.data.length << 6;
  }

  @Override
  public Boolean read(int position) {
    return readBoolean(position);
  }

  @Override
  public boolean readBoolean(int position) {
    // A value is true exactly when its bit is in the not-null state, so the nullable helpers act
    // here as plain bit getters and setters.
    return !ArrayChunkNullable.isNull(this.data, position);
  }

  @Override
  public void writeBoolean(int position, boolean value) {
    // true puts the row's bit in the not-null state and false puts it in the null state; the other
    // bits of the word are not touched.
    if (value) {
      ArrayChunkNullable.setNotNull(this.data, position);
    } else {
      ArrayChunkNullable.setNull(this.data, position);
    }
  }

  @Override
  public void write(int position, Object value) {
    // Unboxing the cast means a null value throws NullPointerException and any non-Boolean throws
    // ClassCastException.
    writeBoolean(position, (boolean) value);
  }

  @Override
  public void reset() {
    // Clears every word to zero, the same state fill(false) produces.
    Arrays.fill(this.data, 0);
  }

  @Override
  public Runnable destroy() {
    return ActiveCollector.EMPTY_CLEANER;
  }

  @Override
  public boolean isNull(int position) {
    // The bit stores the value itself, so no row can be null and false is returned for every
    // position.
    return false;
  }

  @Override
  public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
    // rowsMapping is read as interleaved pairs of source row then destination row, so j advances
    // twice per row and 2 * numRows entries are consumed; for example, {3, 0, 7, 1} with numRows 2
    // copies row 3 to row 0 and row 7 to row 1 of the destination column.
    int j = 0;
    for (int i = 0; i < numRows; i++) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];
      destination.writeBoolean(to, destinationColumn, readBoolean(from));
    }
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    // Nothing is allocated off-heap.
    return 0;
  }

  /**
   * For example, a two-word array reports 40 + 16 = 56 bytes.
   */
  @Override
  protected long getOnHeapMemoryUsed() {
    // Fixed overhead plus 8 bytes per backing long
    return 40L + (8L * this.data.length);
  }

  @Override
  public void fill(boolean value) {
    if (value) {
      // -1 has all 64 bits set and 0 has none, so whole words are written at once instead of one
      // bit per row.
      Arrays.fill(this.data, -1);
    } else {
      Arrays.fill(this.data, 0);
    }
  }

  @Override
  public boolean equals(int position, boolean value) {
    return value == readBoolean(position);
  }

  /**
   * Scans chunk rows below chunkLimit that are visible at epoch according to the version chunk,
   * and sets bit chunkBase + chunkRow in result for each row holding value. A null value, or one
   * that inRange rejects, leaves result unchanged.
   */
  @Override
  public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    if (value == null) {
      return;
    }

    final boolean match = (boolean) value;

    int chunkRow = 0;
    if (!inRange(match)) {
      return;
    }

    // ~epoch equals -epoch - 1. A row passes when its version is non-negative, or when it is
    // negative and below ~epoch; for example, with epoch 5, ~epoch is -6, so a version of -7
    // passes and -6 fails.
    final long negEpoch = ~epoch;

    int localRow;
    long rowVersion;
    if (limit == 0) { // no limit
      for (; chunkRow < chunkLimit; chunkRow++) {
        rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || (negEpoch > rowVersion)) {
          localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else { // limited search
      // The count starts from the bits already in result, so the limit caps the whole bitmap and
      // not just the rows this call adds; for example, limit 10 with 8 bits already set stops
      // after two new matches.
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || (negEpoch > rowVersion)) {
          localRow = localRow(chunkRow, mapping);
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

  /**
   * Same scan as the versioned form, but every chunk row below chunkLimit is a candidate and no
   * version is read.
   */
  @Override
  public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    if (value == null) {
      return;
    }

    final boolean match = (boolean) value;

    int chunkRow = 0;
    if (!inRange(match)) {
      return;
    }

    int localRow;
    if (limit == 0) { // no limit
      for (; chunkRow < chunkLimit; chunkRow++) {
        localRow = localRow(chunkRow, mapping);
        if (equals(localRow, match)) {
          result.set(chunkBase + chunkRow);
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        localRow = localRow(chunkRow, mapping);
        if (equals(localRow, match)) {
          result.set(chunkBase + chunkRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Walks the global rows produced by filter instead of a contiguous range, and sets those global
   * rows in result.
   */
  @Override
  public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
    if (value == null) {
      return;
    }

    final boolean match = (boolean) value;

    if (!inRange(match)) {
      return;
    }

    int chunkRow;
    int localRow;
    int globalRow;

    // Rows at or past the mapped physical size lie beyond this chunk. peek tests the next row
    // without consuming it, so the loop stops with that row still in filter. For example,
    // chunkBase 128, capacity 128 and a peeked row 300 give chunk row 172, which ends the loop.
    final int capacity = getPhysicalSize(mapping);
    if (limit == 0) { // no limit
      while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
        // localRow is taken from the peeked row before next() advances the iterator.
        localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        if (equals(localRow, match)) {
          result.set(globalRow);
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
        localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        if (equals(localRow, match)) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Like the versioned equality search, but a row matches when its value is any member of values.
   */
  @Override
  public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    // Nulls and values rejected by inRange are dropped; if both true and false remain, every
    // visible row matches.
    final HashSet<Boolean> match = new HashSet<>(values.size());
    for (final Object value : values) {
      if (value != null) {
        final boolean val = (boolean) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    // An empty match set cannot match any row, so the scan is skipped.
    if (match.isEmpty()) {
      return;
    }

    int chunkRow = 0;

    final long negEpoch = ~epoch;

    int localRow;
    long rowVersion;
    if (limit == 0) { // no limit
      for (; chunkRow < chunkLimit; chunkRow++) {
        rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || (negEpoch > rowVersion)) {
          localRow = localRow(chunkRow, mapping);
          // read boxes the bit so it can be looked up in the Boolean set.
          if (match.contains(read(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || (negEpoch > rowVersion)) {
          localRow = localRow(chunkRow, mapping);
          if (match.contains(read(localRow))) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * No version is read here: every row below chunkLimit is tested against the set.
   */
  @Override
  public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    final HashSet<Boolean> match = new HashSet<>(values.size());
    for (final Object value : values) {
      if (value != null) {
        final boolean val = (boolean) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    if (match.isEmpty()) {
      return;
    }

    int chunkRow = 0;

    int localRow;
    if (limit == 0) { // no limit
      for (; chunkRow < chunkLimit; chunkRow++) {
        localRow = localRow(chunkRow, mapping);
        if (match.contains(read(localRow))) {
          result.set(chunkBase + chunkRow);
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        localRow = localRow(chunkRow, mapping);
        if (match.contains(read(localRow))) {
          result.set(chunkBase + chunkRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Filter-driven set search; like the filtered equality search, it stops at the first filtered
   * row past this chunk's physical size.
   */
  @Override
  public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
    final HashSet<Boolean> match = new HashSet<>(values.size());
    for (final Object value : values) {
      if (value != null) {
        final boolean val = (boolean) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    if (match.isEmpty()) {
      return;
    }

    int chunkRow;
    int localRow;
    int globalRow;

    final int capacity = getPhysicalSize(mapping);
    if (limit == 0) { // no limit
      while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
        localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        if (match.contains(read(localRow))) {
          result.set(globalRow);
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
        localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        if (match.contains(read(localRow))) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Only rows whose version entry is non-negative are considered, with no epoch comparison, so
   * every row with a negative version is skipped.
   */
  @Override
  public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    if (value == null) {
      return;
    }

    final boolean match = (boolean) value;
    if (!inRange(match)) {
      return;
    }

    int chunkRow = 0;

    int localRow;
    if (limit == 0) { // no limit
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          localRow = localRow(chunkRow, mapping);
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

  /**
   * Adds a second exclusion to the transaction search: a row is skipped when its global index is
   * set in deletions.
   */
  @Override
  public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    if (value == null) {
      return;
    }

    final boolean match = (boolean) value;
    if (!inRange(match)) {
      return;
    }

    int chunkRow = 0;

    int localRow;
    int globalRow;
    if (limit == 0) { // no limit
      for (; chunkRow < chunkLimit; chunkRow++) {
        // deletions is indexed by global row, so the global index is computed before the check
        // rather than only on a match.
        globalRow = chunkBase + chunkRow;
        if ((version.readLong(chunkRow) >= 0) && !deletions.get(globalRow)) {
          localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(globalRow);
          }
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        globalRow = chunkBase + chunkRow;
        if ((version.readLong(chunkRow) >= 0) && !deletions.get(globalRow)) {
          localRow = localRow(chunkRow, mapping);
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

  /**
   * This filtered form reads no version chunk; only deletions excludes rows, tested by the global
   * row taken from filter.
   */
  @Override
  public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
    if (value == null) {
      return;
    }

    final boolean match = (boolean) value;
    if (!inRange(match)) {
      return;
    }

    int chunkRow;
    int localRow;
    int globalRow;

    final int capacity = getPhysicalSize(mapping);
    if (limit == 0) { // no limit
      while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
        localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        // The deletion test runs first, so a deleted row is not read at all.
        if (!deletions.get(globalRow) && equals(localRow, match)) {
          result.set(globalRow);
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
        localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        if (!deletions.get(globalRow) && equals(localRow, match)) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Set version of the transaction search: rows with a non-negative version entry match when their
   * value is in values.
   */
  @Override
  public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    final HashSet<Boolean> match = new HashSet<>(values.size());
    for (final Object value : values) {
      if (value != null) {
        final boolean val = (boolean) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    // Without any usable target value no row can match, so nothing is scanned.
    if (match.isEmpty()) {
      return;
    }

    int chunkRow = 0;

    int localRow;
    if (limit == 0) { // no limit
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          localRow = localRow(chunkRow, mapping);
          if (match.contains(read(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          localRow = localRow(chunkRow, mapping);
          if (match.contains(read(localRow))) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Set version that also skips rows whose global index is set in deletions.
   */
  @Override
  public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    final HashSet<Boolean> match = new HashSet<>(values.size());
    for (final Object value : values) {
      if (value != null) {
        final boolean val = (boolean) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    if (match.isEmpty()) {
      return;
    }

    int chunkRow = 0;

    int localRow;
    int globalRow;
    if (limit == 0) { // no limit
      for (; chunkRow < chunkLimit; chunkRow++) {
        globalRow = chunkBase + chunkRow;
        if ((version.readLong(chunkRow) >= 0) && !deletions.get(globalRow)) {
          localRow = localRow(chunkRow, mapping);
          if (match.contains(read(localRow))) {
            result.set(globalRow);
          }
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        globalRow = chunkBase + chunkRow;
        if ((version.readLong(chunkRow) >= 0) && !deletions.get(globalRow)) {
          localRow = localRow(chunkRow, mapping);
          if (match.contains(read(localRow))) {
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
   * Filtered set version: no version chunk is read, only deletions excludes rows, and the scan
   * ends at the first filtered row past the physical size.
   */
  @Override
  public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
    final HashSet<Boolean> match = new HashSet<>(values.size());
    for (final Object value : values) {
      if (value != null) {
        final boolean val = (boolean) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }

    if (match.isEmpty()) {
      return;
    }

    int chunkRow;
    int localRow;
    int globalRow;

    final int capacity = getPhysicalSize(mapping);
    if (limit == 0) { // no limit
      while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
        localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        // Deleted rows are rejected before the value is read and boxed.
        if (!deletions.get(globalRow) && match.contains(read(localRow))) {
          result.set(globalRow);
        }
      }
    } else { // limited search
      int resultSize = result.cardinality();
      while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
        localRow = localRow(chunkRow, mapping);
        globalRow = filter.next();
        if (!deletions.get(globalRow) && match.contains(read(localRow))) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            break;
          }
        }
      }
    }
  }

  /**
   * Compression is delegated entirely to ChunkCompressionUtil, which receives this chunk along
   * with the row mapping, array mapping, new chunk size and chunk factory unchanged.
   */
  @Override
  public IChunk<Boolean> compress(
      final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<Boolean> defaultChunkCreator) {
    return ChunkCompressionUtil.compressChunkBoolean(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }

}

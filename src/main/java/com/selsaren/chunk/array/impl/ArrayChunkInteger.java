/*
 * Stores one int per row in a heap array and serves it as a column chunk. Plain reads and writes
 * go straight to the array, while the volatile and compare-and-set accessors reach the same
 * elements through Unsafe, at an offset built from the array base and an index shift. The search
 * methods walk chunk rows, turn each one through the row mapping into the local row whose value is
 * tested, and set matching rows in the result bitmap at chunkBase plus the chunk row. Variants
 * differ only in which rows are candidates: a plain range, a range filtered by version and epoch,
 * a transaction view that keeps non-negative versions and can skip deleted rows, or an iterator of
 * global rows. A non-zero limit caps the result's total cardinality, counting bits already
 * present.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.impl.AChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.util.impl.UnsafeUtil;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

import sun.misc.Unsafe;

public class ArrayChunkInteger extends AChunkPrimitiveInteger implements IConcurrentChunkInteger, Serializable {
  private static final long serialVersionUID = -8491694791436131862L;

  /**
   * Backing storage whose length is the capacity. Every position always holds an int, so zero is a
   * stored value rather than an absence.
   */
  protected final int[] data;

  public ArrayChunkInteger(int size) {
    this(new int[size]);
  }

  /**
   * Keeps the given array itself rather than a copy, so writes through this chunk show up in the
   * caller's array and the reverse.
   */
  public ArrayChunkInteger(int[] data) {
    this.data = data;
  }

  public ArrayChunkInteger(int size, int initialValue) {
    this(size);
    // A new int array already holds zeros, so the fill is needed only for a non-zero initial
    // value.
    if (initialValue != 0) {
      Arrays.fill(data, initialValue);
    }
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public int capacity() {
    return data.length;
  }

  @Override
  public Integer read(int position) {
    return readInt(position);
  }

  @Override
  public int readInt(int position) {
    return data[position];
  }

  @Override
  public long readLong(int position) {
    return readInt(position);
  }

  /**
   * Widening an int to float can round large magnitudes; for example 16777217 reads back as
   * 16777216.0.
   */
  @Override
  public float readFloat(int position) {
    return readInt(position);
  }

  @Override
  public double readDouble(int position) {
    return readInt(position);
  }

  /**
   * Reads the same element as data[position] but with volatile semantics. The long cast before
   * shifting keeps the byte offset from overflowing int for large positions: position 10 with a
   * shift of 2 for 4-byte ints lands 40 bytes past the base. This Unsafe path does no bounds
   * check, unlike the array index.
   */
  @Override
  public int readIntVolatile(int position) {
    return UNSAFE.getIntVolatile(data, intArrayBase + ((long) position << intArrayShift));
  }

  @Override
  public void writeInt(int position, int value) {
    data[position] = value;
  }

  /**
   * The cast unboxes an Integer; a null value throws NullPointerException and any other boxed type
   * throws ClassCastException.
   */
  @Override
  public void write(int position, Object value) {
    writeInt(position, (int) value);
  }

  /**
   * A plain read-modify-write with no atomicity; compareAndSet is the atomic operation this chunk
   * offers for concurrent updates.
   */
  @Override
  public void addInt(int position, int addedValue) {
    this.data[position] += addedValue;
  }

  @Override
  public void writeIntVolatile(int position, int value) {
    UNSAFE.putIntVolatile(data, intArrayBase + ((long) position << intArrayShift), value);
  }

  /**
   * Stores updatedValue only if the element currently equals expectedValue and returns whether the
   * swap happened, using the same offset computation as the volatile accessors.
   */
  @Override
  public boolean compareAndSet(int position, int expectedValue, int updatedValue) {
    return UNSAFE.compareAndSwapInt(data, intArrayBase + ((long) position << intArrayShift), expectedValue, updatedValue);
  }

  @Override
  public void fill(int value) {
    Arrays.fill(data, value);
  }

  @Override
  public void reset() {
    // NA as no potentially dirty internal state are kept
  }

  @Override
  public Runnable destroy() {
    return ActiveCollector.EMPTY_CLEANER;
  }

  @Override
  public int getOrder() {
    return 31;
  }

  @Override
  public int getBoundary() {
    return Integer.MAX_VALUE;
  }

  /**
   * Every position stores an int, so no row is reported as null; this matches the search methods,
   * which return immediately for a null value.
   */
  @Override
  public boolean isNull(int position) {
    return false;
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    return 0;
  }

  /**
   * Counts four bytes per element plus a fixed 48, so a 1000-element chunk reports 4048 bytes; the
   * off-heap figure above is zero because the array lives on the heap.
   */
  @Override
  protected long getOnHeapMemoryUsed() {
    return 48L + 4L * data.length;
  }

  /**
   * Scans chunk rows from 0 up to chunkLimit, keeps only rows whose version passes the epoch test,
   * then compares the mapped local row against match and sets chunkBase plus the chunk row in
   * result.
   */
  @Override
  public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    if (value == null) {
      return;
    }

    var match = (int) value;

    int chunkRow = 0;

    // When inRange rejects the value, no row is scanned and result is left untouched.
    if (!inRange(match)) {
      return;
    }

    // We negate the epoch to simplify the range check via change of sign
    var negEpoch = ~epoch;

    // A limit of 0 means no cap, so the first loop skips all counting; any other limit uses the
    // counting loop below.
    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        // Note the following equivalent conditions:
        // a) row.version >= 0L || epoch < -1L - row.version
        // b) row.version >= 0L || epoch < ~row.version
        // c) row.version >= 0L || ~epoch > row.version
        if (rowVersion >= 0L || negEpoch > rowVersion) {
          // Worked example of the version test: with epoch 5, negEpoch is -6. A row version of -10
          // passes because -6 > -10 (equivalently 5 < ~(-10) = 9), while -3 fails because -6 > -3
          // is false. Non-negative versions pass whatever the epoch.
          var localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
        ++chunkRow;
      }
    } else { // No limit optimization
      // Counting starts from the bits already in result, so the limit caps the bitmap's total
      // size: with 3 bits present and limit 5, at most 2 more rows are added. The check runs only
      // after a match has been set.
      var resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        // Note the following equivalent conditions:
        // a) row.version >= 0L || epoch < -1L - row.version
        // b) row.version >= 0L || epoch < ~row.version
        // c) row.version >= 0L || ~epoch > row.version
        if (rowVersion >= 0L || negEpoch > rowVersion) {
          var localRow = localRow(chunkRow, mapping);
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
   * Same scan as the versioned search but without any version test, so every row below chunkLimit
   * is a candidate.
   */
  @Override
  public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    if (value == null) {
      return;
    }

    var match = (int) value;

    int chunkRow = 0;

    if (!inRange(match)) {
      return;
    }

    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        var localRow = localRow(chunkRow, mapping);
        if (equals(localRow, match)) {
          result.set(chunkBase + chunkRow);
        }
        ++chunkRow;
      }
    } else { // No limit optimization
      // As in the versioned search, the limit counts bits already in result before this scan.
      var resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        var localRow = localRow(chunkRow, mapping);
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
   * Walks global row numbers supplied by filter instead of a range. Each peeked row minus
   * chunkBase gives the chunk row, and the loop ends once that reaches the physical size from
   * getPhysicalSize. Because peek does not advance, the first row beyond this chunk stays in the
   * iterator for whoever reads it next.
   */
  @Override
  public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    if (value == null) {
      return;
    }

    var match = (int) value;
    if (!inRange(match)) {
      return;
    }

    int chunkRow;
    var capacity = getPhysicalSize(mapping);

    if (limit == 0) {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        var localRow = localRow(chunkRow, mapping);
        // next() consumes the row just peeked, so globalRow is chunkBase plus chunkRow and is the
        // value set in result.
        var globalRow = filter.next(); // We directly move to next

        if (equals(localRow, match)) {
          result.set(globalRow);
        }
      }
    } else { // No limit optimization
      var resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        var localRow = localRow(chunkRow, mapping);
        var globalRow = filter.next(); // We directly move to next

        if (equals(localRow, match)) {
          result.set(globalRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
      }
    }
  }

  /**
   * Builds a primitive int set from the non-null values that inRange accepts, then scans like the
   * versioned single-value search but tests set membership of the stored int. A non-Integer
   * element throws ClassCastException at the cast, and if no usable value remains, result is left
   * untouched.
   */
  @Override
  public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    var match = new TIntHashSet(values.size());
    for (var value : values) {
      if (value != null) {
        var val = (int) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return;
    }

    int chunkRow = 0;

    // We negate the epoch to simplify the range check via change of sign
    var negEpoch = ~epoch;

    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        // Note the following equivalent conditions:
        // a) row.version >= 0L || epoch < -1L - row.version
        // b) row.version >= 0L || epoch < ~row.version
        // c) row.version >= 0L || ~epoch > row.version
        if (rowVersion >= 0L || negEpoch > rowVersion) {
          var localRow = localRow(chunkRow, mapping);
          // Reads the stored int at the mapped local row and answers with one hash lookup, so the
          // cost per row does not grow with the number of values.
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
        ++chunkRow;
      }
    } else { // No limit optimization
      var resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        // Note the following equivalent conditions:
        // a) row.version >= 0L || epoch < -1L - row.version
        // b) row.version >= 0L || epoch < ~row.version
        // c) row.version >= 0L || ~epoch > row.version
        if (rowVersion >= 0L || negEpoch > rowVersion) {
          var localRow = localRow(chunkRow, mapping);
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
   * Unversioned form of the set search: every row below chunkLimit is tested against the set built
   * from the non-null, in-range values.
   */
  @Override
  public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not added in the set | only integers can match
    var match = new TIntHashSet(values.size());
    for (var value : values) {
      if (value != null) {
        var val = (int) value;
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
        var localRow = localRow(chunkRow, mapping);
        if (match.contains(readInt(localRow))) {
          result.set(chunkBase + chunkRow);
        }
        ++chunkRow;
      }
    } else { // no limit optimization
      var resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        var localRow = localRow(chunkRow, mapping);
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
   * Iterator form of the set search: rows come from filter and stop at the physical size, with the
   * first row past this chunk left unconsumed by peek.
   */
  @Override
  public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not added in the set | only integers can match
    var match = new TIntHashSet(values.size());
    for (var value : values) {
      if (value != null) {
        var val = (int) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return;
    }

    int chunkRow;
    var capacity = getPhysicalSize(mapping);

    if (limit == 0) {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        var localRow = localRow(chunkRow, mapping);
        var globalRow = filter.next(); // We directly move to next
        if (match.contains(readInt(localRow))) {
          result.set(globalRow);
        }
      }
    } else { // No limit optimization
      var resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        var localRow = localRow(chunkRow, mapping);
        var globalRow = filter.next(); // We directly move to next
        if (match.contains(readInt(localRow))) {
          result.set(globalRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
      }
    }
  }

  /**
   * Transaction view without an epoch: only rows whose version is non-negative are candidates, so
   * any negative version excludes the row.
   */
  @Override
  public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    if (value == null) {
      return;
    }

    var match = (int) value;
    if (!inRange(match)) {
      return;
    }

    // Rows are numbered from 0 within the chunk; chunkBase turns them into the global row numbers
    // set in result.
    int chunkRow = 0;

    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L) {
          var localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
        ++chunkRow;
      }
    } else { // No limit optimization
      var resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L) {
          var localRow = localRow(chunkRow, mapping);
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
   * Like the transaction search above, but also consults a deletions bitmap keyed by global row,
   * which is why the global row is computed before the version test.
   */
  @Override
  public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    if (value == null) {
      return;
    }

    var match = (int) value;
    if (!inRange(match)) {
      return;
    }

    int chunkRow = 0;

    if (limit == 0) {
      while (chunkRow < chunkLimit) {
        var globalRow = chunkBase + chunkRow;
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        // The && order tests the version first, then the deletions bitmap, and only surviving rows
        // are mapped and read.
        if (rowVersion >= 0L && !deletions.get(globalRow)) {
          var localRow = localRow(chunkRow, mapping);
          if (equals(localRow, match)) {
            result.set(globalRow);
          }
        }
        ++chunkRow;
      }
    } else { // No limit optimization
      // The limit again counts bits already present in result.
      var resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        var globalRow = chunkBase + chunkRow;
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L && !deletions.get(globalRow)) {
          var localRow = localRow(chunkRow, mapping);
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
   * Rows come only from filter and the version chunk is not read; a row is kept when the deletions
   * bitmap does not hold it and its value equals match.
   */
  @Override
  public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    if (value == null) {
      return;
    }

    var match = (int) value;
    if (!inRange(match)) {
      return;
    }

    int chunkRow;
    var capacity = getPhysicalSize(mapping);

    if (limit == 0) {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        var localRow = localRow(chunkRow, mapping);
        var globalRow = filter.next(); // We directly move to next

        // Deletion is tested first, so the value comparison runs only for rows not in deletions.
        if (!deletions.get(globalRow) && equals(localRow, match)) {
          result.set(globalRow);
        }
      }
    } else { // No limit optimization
      var resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        var localRow = localRow(chunkRow, mapping);
        var globalRow = filter.next(); // We directly move to next

        if (!deletions.get(globalRow) && equals(localRow, match)) {
          result.set(globalRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
      }
    }
  }

  /**
   * Set form of the transaction search: non-null, in-range values form the match set, and rows
   * with a negative version are skipped.
   */
  @Override
  public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    var match = new TIntHashSet(values.size());
    for (var value : values) {
      if (value != null) {
        var val = (int) value;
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
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L) {
          var localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
        ++chunkRow;
      }
    } else { // No limit optimization
      // Counting begins at the cardinality result already has, so earlier bits use up part of the
      // limit.
      var resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L) {
          var localRow = localRow(chunkRow, mapping);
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
   * Set form with deletions: a row must have a non-negative version, be absent from deletions at
   * its global row, and hold a value in the match set.
   */
  @Override
  public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    var match = new TIntHashSet(values.size());
    for (var value : values) {
      if (value != null) {
        var val = (int) value;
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
        var globalRow = chunkBase + chunkRow;
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        // Deleted rows are rejected before the mapping lookup and the read.
        if (rowVersion >= 0L && !deletions.get(globalRow)) {
          var localRow = localRow(chunkRow, mapping);
          if (match.contains(readInt(localRow))) {
            result.set(globalRow);
          }
        }
        ++chunkRow;
      }
    } else { // No limit optimization
      var resultSize = result.cardinality();
      while (chunkRow < chunkLimit) {
        var globalRow = chunkBase + chunkRow;
        // Version is readLong only once
        var rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0L && !deletions.get(globalRow)) {
          var localRow = localRow(chunkRow, mapping);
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
   * Iterator set form with deletions; no version is read, and the loop stops at the physical size,
   * leaving the next chunk's first row in filter.
   */
  @Override
  public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
    // Null values are not set
    var match = new TIntHashSet(values.size());
    for (var value : values) {
      if (value != null) {
        var val = (int) value;
        if (inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return;
    }

    int chunkRow;
    var capacity = getPhysicalSize(mapping);

    if (limit == 0) {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        var localRow = localRow(chunkRow, mapping);
        var globalRow = filter.next(); // We directly move to next

        // The deletions test runs first, so the set lookup happens only for rows not in deletions.
        if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
          result.set(globalRow);
        }
      }
    } else { // No limit optimization
      var resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        var localRow = localRow(chunkRow, mapping);
        var globalRow = filter.next(); // We directly move to next

        if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
          result.set(globalRow);
          ++resultSize;
          if (resultSize >= limit) {
            return;
          }
        }
      }
    }
  }

  /**
   * Unsafe handle used by the volatile and compare-and-set accessors; static fields are set when
   * the class initializes, before any instance exists to call them.
   */
  protected final static Unsafe          UNSAFE         = UnsafeUtil.getUnsafe();
  /**
   * Offset of element 0 within an int array object, the starting point of every Unsafe offset
   * above.
   */
  protected static final int             intArrayBase   = UnsafeUtil.arrayBaseOffset(int[].class);
  /**
   * Shift that turns a position into its byte distance from intArrayBase in the Unsafe accessors.
   */
  protected static final int             intArrayShift  = UnsafeUtil.arrayIndexShift(int[].class);
}

/*
 * Stores a vector of doubles as consecutive 8-byte values starting at the inherited base address,
 * so slot p sits at address + 8p. Reads, bulk writes, fills, scaling, translation and hashing walk
 * a raw pointer over that memory through UNSAFE. Top-k and bottom-k selection keep a bounded heap
 * of size k, and the quantile methods reuse those heaps to pick one value by rank. Each read path,
 * along with the bulk array writes, first calls ActiveCollector.needsFencing(true); the
 * single-value writes and the fills do not.
 */
package com.selsaren.vector.direct.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.heap.impl.MaxHeapDouble;
import com.selsaren.heap.impl.MaxHeapDoubleWithIndices;
import com.selsaren.heap.impl.MinHeapDouble;
import com.selsaren.heap.impl.MinHeapDoubleWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 * Direct implementation of a double primitive vector chunk, backed by natively allocated memory.
 */
public class DirectDoubleVectorBlock extends ADirectVectorBlock {

    public DirectDoubleVectorBlock(IAllocationSettings allocationSettings, INativeMemoryAllocator allocator) {
        super(allocationSettings, allocator);
    }

    // PRIMITIVE OPERATIONS DEFINITIONS ====================================|

    /** {@inheritDoc} */
    @Override
    public int getComponentType() { return  Types.TYPE_DOUBLE; }


    /** {@inheritDoc} */
    @Override
    public void transfer(final int position, final double[] dest) {
        ActiveCollector.needsFencing(true);
        final int lgth = dest.length;
        // Positions scale by 8 bytes, so position 5 starts 40 bytes past address. The shift runs
        // in int before widening, so positions must stay below 2^28.
        long ptr = address + (position << 3);
        for (int i = 0; i < lgth; ++i, ptr+=8L) {
            // dest.length alone sets how many doubles are read, so position + dest.length must not
            // pass capacity().
            dest[i] = UNSAFE.getDouble(ptr);
        }
    }

    /** {@inheritDoc} */
    @Override
    public double readDouble(final int position) {
        ActiveCollector.needsFencing(true);
        return UNSAFE.getDouble(address + (position << 3));
    }


    // COMPLEX OPERATIONS DEFINITIONS ====================================|

    /** {@inheritDoc} */
    @Override
    public void copyInto(final int position, final IWritableCell cell) {
        // Going through readDouble keeps the fencing call that the raw read needs.
        cell.writeDouble(readDouble(position));
    }

    /** {@inheritDoc} */
    @Override
    public void write(final int position, final int[] src) {
        ActiveCollector.needsFencing(true);
        final int lgth = src.length;
        long ptr = address + (position << 3);
        for (int i = 0; i < lgth; ++i, ptr+=8L) {
            // Each int is widened exactly to double on store.
            UNSAFE.putDouble(ptr, src[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void write(final int position, final long[] src) {
        ActiveCollector.needsFencing(true);
        final int lgth = src.length;
        long ptr = address + (position << 3);
        for (int i = 0; i < lgth; ++i, ptr+=8L) {
            // Longs of magnitude above 2^53 are rounded to the nearest double as they are stored.
            UNSAFE.putDouble(ptr, src[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void write(final int position, final double[] src) {
        ActiveCollector.needsFencing(true);
        final int lgth = src.length;
        long ptr = address + (position << 3);
        for (int i = 0; i < lgth; ++i, ptr+=8L) {
            UNSAFE.putDouble(ptr, src[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writeDouble(final int position, final double v) {
        // There is no bounds check and no fencing call, so callers must keep position within
        // capacity().
        UNSAFE.putDouble(address + (position << 3), v);
    }

    /** {@inheritDoc} */
    @Override
    public void writeFromCell(final int position, final IReadableCell cell) {
        // The cell is always read as a double, whatever type it holds.
        writeDouble(position, cell.readDouble());
    }

    /** {@inheritDoc} */
    @Override
    public void addDouble(final int position, final double addedValue) {
        // This is a read followed by a separate write, with no locking here, so concurrent adds to
        // the same slot can lose one update.
        writeDouble(position, readDouble(position) + addedValue);
    }

    /** {@inheritDoc} */
    @Override
    public void fillDouble(final int position, final int lgth, double v) {
        long ptr = address + (position << 3);
        // The end pointer is exclusive, so a lgth of zero or less runs no iteration and writes
        // nothing.
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            UNSAFE.putDouble(ptr, v);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void fillLong(final int position, final int lgth, long v) {
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            // The long is converted to double on store, so values beyond 2^53 in magnitude can lose
            // precision.
            UNSAFE.putDouble(ptr, v);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void fillInt(final int position, final int lgth, int v) {
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            UNSAFE.putDouble(ptr, v);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void scale(final int position, final int lgth, double v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            // Each slot is read and rewritten in place, so the range is scaled exactly once per
            // call.
            UNSAFE.putDouble(ptr, v * UNSAFE.getDouble(ptr));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void scale(final int position, final int lgth, long v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            // The long factor is converted to double before multiplying, so the product is computed
            // in double precision.
            UNSAFE.putDouble(ptr, v * UNSAFE.getDouble(ptr));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void scale(final int position, final int lgth, int v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            // The int factor is promoted to double before the multiplication.
            UNSAFE.putDouble(ptr, v * UNSAFE.getDouble(ptr));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void translate(final int position, final int lgth, double v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            UNSAFE.putDouble(ptr, v + UNSAFE.getDouble(ptr));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void translate(final int position, final int lgth, long v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            // The long value is converted to double before the addition, with the same rounding as
            // a long write.
            UNSAFE.putDouble(ptr, v + UNSAFE.getDouble(ptr));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void translate(final int position, final int lgth, int v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            UNSAFE.putDouble(ptr, v + UNSAFE.getDouble(ptr));
        }
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode(final int position, final int lgth) {
        // Every slot in the range is read, so the fencing call comes before the loop.
        ActiveCollector.needsFencing(true);
        int result = 1;
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            // doubleToLongBits maps every NaN to one bit pattern, so vectors differing only in NaN
            // payloads hash the same.
            final long bits = Double.doubleToLongBits(UNSAFE.getDouble(ptr));
            // Same 31-based fold as java.util.Arrays.hashCode(double[]); an empty range hashes to
            // 1.
            result = 31 * result + (int) (bits ^ (bits >>> 32));
        }
        return result;
    }

    // TOP/BOTTOM K ====================================|

    /** {@inheritDoc} */
    @Override
    public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
        return topKMinHeapDouble(position, lgth, k);
    }

    /** Returns an iterator over the <code>k</code> maximum elements of this vector starting <code>position</code>. */
    protected MinHeapDouble topKMinHeapDouble(final int position, final int lgth, final int k) {
        ActiveCollector.needsFencing(true);
        // The heap holds at most k values, and its root is always the smallest one kept.
        final MinHeapDouble h = new MinHeapDouble(k);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            final int s = h.size();
            double item = UNSAFE.getDouble(ptr);
            // A new value goes in while fewer than k are kept, or when it beats the current root.
            // Since the test is strict, a value equal to the root leaves the earlier one in place.
            if(s < k || item > h.peek()) {
                if (s == k) {
                    // Removing the root before adding keeps the heap at k entries, so it ends up
                    // holding the k largest values seen.
                    h.poll();
                }
                h.add(item);
            }
        }
        return h;
    }

    /** Returns a min-heap containing the <code>k</code> maximum elements of this vector starting <code>position</code>. */
    protected MinHeapDoubleWithIndices topKMinHeapWithIndicesDouble(final int position, final int lgth, final int k) {
        ActiveCollector.needsFencing(true);
        final MinHeapDoubleWithIndices h = new MinHeapDoubleWithIndices(k);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        // Indices count from 0 at position, not from the block start.
        int i = 0;
        for (; ptr < end; ptr+=8L) {
            final int s = h.size();
            double item = UNSAFE.getDouble(ptr);
            if(s < k || item > h.peek()) {
                if (s == k) {
                    h.poll();
                }
                // The index travels with its value, so removing a root also drops that root's
                // index.
                h.add(item, i);
            }
            ++i;
        }
        return h;
    }

    /** {@inheritDoc} */
    @Override
    public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
        return bottomKMaxHeapDouble(position, lgth, k);
    }

    /** Returns an iterator over the <code>k</code> minimum elements of this vector starting <code>position</code>. */
    protected MaxHeapDouble bottomKMaxHeapDouble(final int position, final int lgth, final int k) {
        ActiveCollector.needsFencing(true);
        // The heap is the mirror of the top-k one: its root is the largest of the k smallest
        // values seen.
        final MaxHeapDouble h = new MaxHeapDouble(k);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        for (; ptr < end; ptr+=8L) {
            final int s = h.size();
            double item = UNSAFE.getDouble(ptr);
            // Only a value strictly smaller than the root replaces it, so ties keep the earlier
            // value.
            if (s < k || item < h.peek()) {
                if (s == k) {
                    h.poll();
                }
                h.add(item);
            }
        }
        return h;
    }

    /** Returns a max-heap containing the <code>k</code> minimum elements of this vector starting <code>position</code>. */
    protected MaxHeapDoubleWithIndices bottomKMaxHeapWithIndicesDouble(final int position, final int lgth, final int k) {
        ActiveCollector.needsFencing(true);
        final MaxHeapDoubleWithIndices h = new MaxHeapDoubleWithIndices(k);
        long ptr = address + (position << 3);
        long end = ptr + (lgth << 3);
        int i = 0;
        for (; ptr < end; ptr+=8L) {
            final int s = h.size();
            double item = UNSAFE.getDouble(ptr);
            // Each slot's index is recorded with its value, counted from position.
            if (s < k || item < h.peek()) {
                if (s == k) {
                    h.poll();
                }
                h.add(item, i);
            }
            ++i;
        }
        return h;
    }

    /** {@inheritDoc} */
    @Override
    public int[] topKIndices(final int position, final int lgth, final int k) {
        final MinHeapDoubleWithIndices h = topKMinHeapWithIndicesDouble(position, lgth, k);
        // The heap is sorted before its indices are taken, so the array follows the heap's sorted
        // order rather than its internal layout.
        h.sort();
        return h.getArrayIndices();
    }

    /** {@inheritDoc} */
    @Override
    public int[] bottomKIndices(final int position, final int lgth, final int k) {
        final MaxHeapDoubleWithIndices h = bottomKMaxHeapWithIndicesDouble(position, lgth, k);
        // The same sort-then-extract order applies here to the bottom-k heap.
        h.sort();
        return h.getArrayIndices();
    }

    // QUANTILES ====================================|

    /** {@inheritDoc} */
    @Override
    public double quantileDouble(final int position, final int lgth, final double r) {
        // Only orders in (0, 1] are accepted; r equal to 1 passes and selects the maximum.
        if(r <= 0 || r > 1) {
            throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
        }else if(r >= 0.5) {
            // For the upper half, the value at nearest rank n is the (lgth - n + 1)-th largest.
            // For example, lgth 8 and r 0.75 give rank ceil(6.0) = 6 and k = 3, and the root of
            // the top-3 min-heap is the 6th smallest value.
            return topKMinHeapDouble(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
        }else {
            // For the lower half, a bottom-k heap of size rank is built and its root is returned.
            // For example, lgth 8 and r 0.25 give rank 2, and the root is the 2nd smallest value.
            return bottomKMaxHeapDouble(position, lgth, nearestRank(lgth, r)).peek();
        }
    }


    /** {@inheritDoc} */
    @Override
    public int quantileIndex(final int position, final int lgth, final double r) {
        // The same range check and rank split as quantileDouble apply here.
        if(r <= 0 || r > 1) {
            throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
        }else if(r >= 0.5) {
            // Same rank split as quantileDouble, but the heap root's index is returned; the index
            // counts from position, not from the block start.
            return topKMinHeapWithIndicesDouble(position, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
        }else {
            // The returned index is relative to position, so callers add position to get a block
            // slot.
            return bottomKMaxHeapWithIndicesDouble(position, lgth, nearestRank(lgth, r)).peekIndex();
        }
    }

    // BLOCK UP TO DATE METHODS ====================================|

    @Override
    public int capacity() {
        // size is in bytes, so capacity is size divided by 8 per double; e.g. 8192 bytes gives 1024
        // entries.
        return size >> 3;
    }

    // BLOCK BINDING UTILITIES ====================================|

    private static final int BINDING_ID = VectorBindings.addVectorClass(DirectDoubleVectorBlock.class);

    @Override
    public int getBlockBindingId() {
        // The id is fixed once, when the class is initialized, by registering this class with
        // VectorBindings.
        return BINDING_ID;
    }
}

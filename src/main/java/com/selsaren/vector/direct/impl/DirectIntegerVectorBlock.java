package com.selsaren.vector.direct.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.heap.impl.MaxHeapInteger;
import com.selsaren.heap.impl.MaxHeapIntegerWithIndices;
import com.selsaren.heap.impl.MinHeapInteger;
import com.selsaren.heap.impl.MinHeapIntegerWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 * Direct implementation of a int primitive vector chunk, backed by natively allocated memory.
 */
public class DirectIntegerVectorBlock extends ADirectVectorBlock {

    /**
     * Allocation is left to ADirectVectorBlock; this class reads and writes 4-byte ints at address
     * plus position times 4.
     */
    public DirectIntegerVectorBlock(IAllocationSettings allocationSettings, INativeMemoryAllocator allocator) {
        super(allocationSettings, allocator);
    }

    // PRIMITIVE OPERATIONS DEFINITIONS ====================================|

    /** {@inheritDoc} */
    @Override
    public int getComponentType() { return  Types.TYPE_INT; }

    /** {@inheritDoc} */
    @Override
    public void transfer(final int position, final double[] dest) {
        // Fencing is flagged before reading native memory so the collector knows this thread is
        // accessing the block.
        ActiveCollector.needsFencing(true);
        final int lgth = dest.length;
        // Each int takes 4 bytes, so position is shifted left by 2; e.g. position 5 starts 20
        // bytes past address. The shift is done in int, so positions of 2^29 or more overflow
        // before widening to long.
        long ptr = address + (position << 2);
        for (int i = 0; i < lgth; ++i, ptr+=4L) {
            // Each int widens exactly to double.
            dest[i] = UNSAFE.getInt(ptr);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void transfer(final int position, final int[] dest) {
        // Raw ints are copied without conversion; dest.length sets the count, so position plus
        // dest.length must stay within capacity().
        ActiveCollector.needsFencing(true);
        final int lgth = dest.length;
        long ptr = address + (position << 2);
        for (int i = 0; i < lgth; ++i, ptr+=4L) {
            dest[i] = UNSAFE.getInt(ptr);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int readInt(final int position) {
        // Unlike writeInt, every single read flags fencing.
        ActiveCollector.needsFencing(true);
        return UNSAFE.getInt(address + (position << 2));
    }

    /**{@inheritDoc} */
    @Override
    public double readDouble(final int position) {
        // The int is widened exactly to double, so no precision is lost.
        return readInt(position);
    }

    // COMPLEX OPERATIONS DEFINITIONS ====================================|

    /** {@inheritDoc} */
    @Override
    public void copyInto(final int position, final IWritableCell cell) {
        // The cell is written as an int, keeping the stored type.
        cell.writeInt(readInt(position));
    }


    /** {@inheritDoc} */
    @Override
    public void write(final int position, final long[] src) {
        ActiveCollector.needsFencing(true);
        final int lgth = src.length;
        long ptr = address + (position << 2);
        for (int i = 0; i < lgth; ++i, ptr+=4L) {
            // Each long is narrowed to its low 32 bits; e.g. 2^32 + 5 stores 5.
            UNSAFE.putInt(ptr, (int) src[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void write(final int position, final int[] src) {
        ActiveCollector.needsFencing(true);
        final int lgth = src.length;
        long ptr = address + (position << 2);
        for (int i = 0; i < lgth; ++i, ptr+=4L) {
            // Values are stored as they are, with no conversion.
            UNSAFE.putInt(ptr, src[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writeInt(final int position, final int v) {
        // Single writes skip the fencing call that the bulk reads and writes make.
        UNSAFE.putInt(address + (position << 2), v);
    }

    /** {@inheritDoc} */
    @Override
    public void writeFromCell(final int position, final IReadableCell cell) {
        // The cell is read as an int whatever it holds, so any conversion happens in the cell.
        writeInt(position, cell.readInt());
    }

    /** {@inheritDoc} */
    @Override
    public void addInt(final int position, final int addedValue) {
        // Read and write are separate steps, so concurrent adds to the same position can lose
        // updates.
        writeInt(position, readInt(position) + addedValue);
    }

    /** {@inheritDoc} */
    @Override
    public void fillInt(final int position, final int lgth, int v) {
        // Unlike scale and translate, the fills do not flag fencing.
        long ptr = address + (position << 2);
        // The end pointer is exclusive; a zero or negative lgth writes nothing.
        long end = ptr + (lgth << 2);
        for (; ptr < end; ptr+=4L) {
            UNSAFE.putInt(ptr, v);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void fillLong(final int position, final int lgth, long v) {
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        for (; ptr < end; ptr+=4L) {
            // The long is narrowed to int on store, so only its low 32 bits are kept.
            UNSAFE.putInt(ptr, (int) v);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void scale(final int position, final int lgth, int v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        for (; ptr < end; ptr+=4L) {
            // The int product wraps on overflow; e.g. 65536 times 65536 stores 0.
            UNSAFE.putInt(ptr, v * UNSAFE.getInt(ptr));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void scale(final int position, final int lgth, long v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        for (; ptr < end; ptr+=4L) {
            // The product is computed in long and narrowed to int on store.
            UNSAFE.putInt(ptr, (int) (v * UNSAFE.getInt(ptr)));
        }
    }


    /** {@inheritDoc} */
    @Override
    public void translate(final int position, final int lgth, int v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        for (; ptr < end; ptr+=4L) {
            // The int sum wraps on overflow; e.g. Integer.MAX_VALUE plus 1 stores
            // Integer.MIN_VALUE.
            UNSAFE.putInt(ptr, v + UNSAFE.getInt(ptr));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void translate(final int position, final int lgth, long v) {
        ActiveCollector.needsFencing(true);
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        for (; ptr < end; ptr+=4L) {
            // The sum is taken in long and then narrowed, so only its low 32 bits are stored.
            UNSAFE.putInt(ptr, (int) (v + UNSAFE.getInt(ptr)));
        }
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode(final int position, final int lgth) {
        ActiveCollector.needsFencing(true);
        int result = 1;
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        for (; ptr < end; ptr+=4L) {
            final int bits = UNSAFE.getInt(ptr);
            // Same 31-based fold as java.util.Arrays.hashCode(int[]); an empty range hashes to
            // 1.
            result = 31 * result + bits;
        }
        return result;
    }

    // TOP/BOTTOM K ====================================|

    /** {@inheritDoc} */
    @Override
    public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
        // The heap is returned directly, with no sort, unlike topKIndices.
        return topKMinHeapInt(position, lgth, k);
    }

    /** Returns an iterator over the <code>k</code> maximum elements of this vector starting <code>position</code>. */
    protected MinHeapInteger topKMinHeapInt(final int position, final int lgth, final int k) {
        ActiveCollector.needsFencing(true);
        // The heap holds at most k values; when lgth is below k it ends with all lgth values.
        final MinHeapInteger h = new MinHeapInteger(k);
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        for (; ptr < end; ptr+=4L) {
            final int s = h.size();
            int item = UNSAFE.getInt(ptr);
            // A value enters while the heap has fewer than k entries, or when it beats the current
            // smallest kept value; ties with the root are not admitted, so the earliest equal
            // value stays.
            if(s < k || item > h.peek()) {
                if (s == k) {
                    // The root is evicted before adding so the heap never grows past k.
                    h.poll();
                }
                h.add(item);
            }
        }
        // The root is the smallest kept value, which quantileInt reads with peek.
        return h;
    }

    /** Returns a min-heap containing the <code>k</code> maximum elements of this vector starting <code>position</code>. */
    protected MinHeapIntegerWithIndices topKMinHeapWithIndicesInt(final int position, final int lgth, final int k) {
        ActiveCollector.needsFencing(true);
        final MinHeapIntegerWithIndices h = new MinHeapIntegerWithIndices(k);
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        // i is advanced for every element visited, whether or not the value is admitted.
        int i = 0;
        for (; ptr < end; ptr+=4L) {
            final int s = h.size();
            int item = UNSAFE.getInt(ptr);
            // The comparison is strict, so among equal values at the cut the lowest index is the
            // one kept.
            if(s < k || item > h.peek()) {
                if (s == k) {
                    h.poll();
                }
                // i is the offset from position, so returned indices are relative to the requested
                // range.
                h.add(item, i);
            }
            ++i;
        }
        return h;
    }

    /** {@inheritDoc} */
    @Override
    public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
        // The max-heap is returned directly, with no sort, unlike bottomKIndices.
        return bottomKMaxHeapInt(position, lgth, k);
    }

    /** Returns an iterator over the <code>k</code> minimum elements of this vector starting <code>position</code>. */
    protected MaxHeapInteger bottomKMaxHeapInt(final int position, final int lgth, final int k) {
        ActiveCollector.needsFencing(true);
        final MaxHeapInteger h = new MaxHeapInteger(k);
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        for (; ptr < end; ptr+=4L) {
            final int s = h.size();
            int item = UNSAFE.getInt(ptr);
            // Mirror of topK: a value enters only when strictly smaller than the largest kept
            // value.
            if (s < k || item < h.peek()) {
                if (s == k) {
                    h.poll();
                }
                h.add(item);
            }
        }
        // The root of this heap is the largest kept value, which quantileInt reads for r below
        // 0.5.
        return h;
    }

    /** Returns a max-heap containing the <code>k</code> minimum elements of this vector starting <code>position</code>. */
    protected MaxHeapIntegerWithIndices bottomKMaxHeapWithIndicesInt(final int position, final int lgth, final int k) {
        ActiveCollector.needsFencing(true);
        final MaxHeapIntegerWithIndices h = new MaxHeapIntegerWithIndices(k);
        long ptr = address + (position << 2);
        long end = ptr + (lgth << 2);
        int i = 0;
        for (; ptr < end; ptr+=4L) {
            final int s = h.size();
            int item = UNSAFE.getInt(ptr);
            // The comparison is strict, so among equal values at the cut the lowest index is the
            // one kept.
            if (s < k || item < h.peek()) {
                if (s == k) {
                    h.poll();
                }
                // i counts from position, so the indices are relative to the requested range.
                h.add(item, i);
            }
            ++i;
        }
        return h;
    }

    /** {@inheritDoc} */
    @Override
    public int[] topKIndices(final int position, final int lgth, final int k) {
        final MinHeapIntegerWithIndices h = topKMinHeapWithIndicesInt(position, lgth, k);
        // Sorting before reading the indices gives them in heap order rather than arbitrary heap
        // layout.
        h.sort();
        return h.getArrayIndices();
    }

    /** {@inheritDoc} */
    @Override
    public int[] bottomKIndices(final int position, final int lgth, final int k) {
        final MaxHeapIntegerWithIndices h = bottomKMaxHeapWithIndicesInt(position, lgth, k);
        // Sorting comes before reading the indices, as in topKIndices.
        h.sort();
        return h.getArrayIndices();
    }

    // QUANTILES ====================================|

    /** {@inheritDoc} */
    @Override
    public int quantileInt(final int position, final int lgth, final double r) {
        // r must lie in (0, 1]; zero, negatives and values above 1 are rejected before any heap is
        // built.
        if(r <= 0 || r > 1) {
            throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
        }else if(r >= 0.5) {
            // For r >= 0.5 the answer is the smallest of the top (lgth - rank + 1) values, so the
            // min-heap root holds it; e.g. lgth 10, rank 8 keeps 3 values and returns the third
            // largest, which is the 8th smallest.
            return topKMinHeapInt(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
        }else {
            // For r < 0.5 the answer is the largest of the bottom rank values, so the max-heap
            // root holds it; choosing the side by r keeps the heap at most about half of lgth in
            // size.
            return bottomKMaxHeapInt(position, lgth, nearestRank(lgth, r)).peek();
        }
    }

    /** {@inheritDoc} */
    @Override
    public double quantileDouble(final int position, final int lgth, final double r) {
        // The int quantile widens exactly to double; ranks are not interpolated, so the result is
        // always one of the stored values.
        return quantileInt(position, lgth, r);
    }

    /** {@inheritDoc} */
    @Override
    public int quantileIndex(final int position, final int lgth, final double r) {
        if(r <= 0 || r > 1) {
            throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
        }else if(r >= 0.5) {
            // Same rank split as quantileInt, but the heap root's index is returned; the index
            // counts from position, not from the block start.
            return topKMinHeapWithIndicesInt(position, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
        }else {
            return bottomKMaxHeapWithIndicesInt(position, lgth, nearestRank(lgth, r)).peekIndex();
        }
    }

    // BLOCK UP TO DATE METHODS ====================================|

    @Override
    public int capacity() {
        // size is in bytes, so capacity is size divided by 4 per int; e.g. 4096 bytes gives 1024
        // entries.
        return size >> 2;
    }

    // BLOCK BINDING UTILITIES ====================================|

    private static final int BINDING_ID = VectorBindings.addVectorClass(DirectIntegerVectorBlock.class);

    /**
     * The id is fixed once, when the class is initialised, by registering it with VectorBindings,
     * so every instance returns the same value.
     */
    @Override
    public int getBlockBindingId() {
        return BINDING_ID;
    }
}

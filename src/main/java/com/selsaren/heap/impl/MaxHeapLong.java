/*
 * Stores longs in a binary max heap kept in level order in a fixed-size array. add sifts upward,
 * and poll refills the root by sifting the last element down. The array and the count are shared
 * state, and since capacity never grows, an add beyond it throws ArrayIndexOutOfBoundsException.
 * nextLong is the only next method that yields values: it drains maxima and writes each into the
 * slot the heap has just given up, so the exhausted array ends ascending. The other next methods
 * throw UnsupportedOperationException.
 */
package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A max heap of long values backed by a fixed-capacity array.
 */
public class MaxHeapLong implements IPrimitiveIterator {
    /**
     * The heap lives in slots 0 to size-1. Later slots may hold values already drained by sort or
     * nextLong.
     */
    protected final long[] queue;
    protected int size = 0;

    public MaxHeapLong(int capacity) {
        this.queue = new long[capacity];
    }

    public long[] getArray() {
        return queue;
    }

    /**
     * Adds an element to the heap.
     */
    public void add(long element) {
        // Example: adding 9 to the heap [8, 3, 5] opens a hole at 3. Parent 1 holds 3, which moves
        // down; then parent 0 holds 8, which moves down; and 9 lands at slot 0, giving [9, 8, 5,
        // 3].
        int pos = size;

        while (pos > 0) {
            final int parent = (pos - 1) >>> 1;

            final long p = queue[parent];

            if (element <= p) {
                break;
            }

            queue[pos] = p;

            pos = parent;
        }

        queue[pos] = element;

        size++;
    }

    /**
     * Removes and returns the max element of the heap.
     */
    public long poll() {
        final int size = --this.size;
        final long result = queue[0];
        // The removed root's place is refilled by sifting down the last value, so the heap must be
        // non-empty.
        final long last = queue[size];

        if (size == 0) {
            return result;
        }

        int idx = 0;
        // Past this bound, a slot's left child 2i+1 would reach size or beyond.
        final int parentOfLast = size >>> 1;

        while (idx < parentOfLast) {
            int j = (idx << 1) + 1;
            long c = queue[j];

            final int right = j + 1;

            // The bounds check covers a parent with only a left child. For example, when size is
            // 4, slot 1's right child 4 is out.
            if ((right < size) && (c < queue[right])) {
                j = right;
                c = queue[right];
            }

            if (last >= c) {
                break;
            }

            queue[idx] = c;
            idx = j;
        }

        // Worked example: polling [9, 8, 5, 3] returns 9. last is 3, and child 8 beats 5 and moves
        // to slot 0. Slot 1 then has no child under size 3, so 3 lands there, giving [8, 3, 5].
        queue[idx] = last;

        return result;
    }

    public void sort() {
        // Sort the queue
        for (int i = 0, count = this.size; i < count; ++i) {
            // Leaves the heap's slots in ascending order.
            queue[count - 1 - i] = poll();
        }
    }

    /**
     * Get the max element without removing it.
     */
    public long peek() {
        return queue[0];
    }

    @Override
    public double nextDouble() {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public float nextFloat() {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public int nextInt() {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public long nextLong() {
        if (this.size > 0) {
            // Fixed before poll, which frees exactly this slot. Repeated calls yield values in
            // descending order.
            final int position = this.size - 1;
            final long value = poll();
            queue[position] = value;
            return value;
        } else {
            throw new NoSuchElementException("Cannot access next long in the vector.");
        }
    }

    @Override
    public ITransientVector getUnderlyingArray() {
        // Hands the whole backing array over, not just its first size slots.
        return new ArrayLongVector(this.queue);
    }

    @Override
    public boolean hasNext() {
        return this.size != 0;
    }

    public int size() {
        return this.size;
    }

    @Override
    public String toString() {
        return Arrays.toString(Arrays.copyOf(this.queue, this.size));
    }

}

/*
 * Keeps doubles in a binary max heap laid out in level order in a fixed array. add sifts a new
 * value up from the end, poll takes the root and sifts the last value down from the top, and peek
 * reads the root. Every method shares the array and the size counter, and capacity never grows, so
 * adding past it throws ArrayIndexOutOfBoundsException. Draining through sort or nextDouble writes
 * each removed maximum into the slot just freed, so the array is ascending once the heap is empty.
 */
package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A max heap of double values backed by a fixed-capacity array.
 */
public class MaxHeapDouble implements IPrimitiveIterator {
    /**
     * Slots 0 to size-1 form the heap, and the children of slot i are 2i+1 and 2i+2. Slots past
     * size keep stale or drained values.
     */
    protected final double[] queue;
    protected int size = 0;

    public MaxHeapDouble(int capacity) {
        this.queue = new double[capacity];
    }

    /**
     * Returns the live array, so writes through it change the heap directly.
     */
    public double[] getArray() {
        return queue;
    }

    /**
     * Adds an element to the heap.
     */
    public void add(double element) {
        // The hole starts at the first free slot and climbs while the parent is smaller. Parents
        // are shifted down into it rather than swapped. For pos 5 the parent is (5-1)>>>1 = 2.
        int pos = size;

        while (pos > 0) {
            final int parent = (pos - 1) >>> 1;

            final double p = queue[parent];

            // Stopping on equality keeps an equal value below its parent, so ties don't climb.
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
    public double poll() {
        // The heap must be non-empty. The last value is lifted out and sifted down from the root
        // rather than swapped in.
        final int size = --this.size;
        final double result = queue[0];
        final double last = queue[size];

        if (size == 0) {
            return result;
        }

        int idx = 0;
        // Only slots below size/2 have a child inside the shrunk heap. With size 5, slots 0 and 1
        // have children 1 to 4, while slot 2's child 5 is past the end.
        final int parentOfLast = size >>> 1;

        while (idx < parentOfLast) {
            int j = (idx << 1) + 1;
            double c = queue[j];

            final int right = j + 1;

            // The larger child is chosen so that the value moved up stays at least as large as its
            // sibling.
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

        queue[idx] = last;

        return result;
    }

    public void sort() {
        // Sort the queue
        for (int i = 0, count = this.size; i < count; ++i) {
            // Each poll frees the slot at the end of the heap, which then takes the removed max,
            // leaving the array ascending.
            queue[count - 1 - i] = poll();
        }
    }

    /**
     * Get the max element without removing it.
     */
    public double peek() {
        return queue[0];
    }

    @Override
    public double nextDouble() {
        if (this.size > 0) {
            // The slot is taken before poll, because poll frees exactly this last slot. Placing
            // the max there on each call returns values in descending order and leaves the array
            // ascending.
            final int position = this.size - 1;
            final double value = poll();
            queue[position] = value;
            return value;
        } else {
            throw new NoSuchElementException("Cannot access next double in the vector.");
        }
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
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public ITransientVector getUnderlyingArray() {
        // Hands over the whole backing array, all capacity slots, not only the first size.
        return new ArrayDoubleVector(this.queue);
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

/*
 * Maintains floats as a binary max heap in level order within a fixed array. add sifts up from the
 * first free slot, and poll moves the last value down from the root. Every method shares the array
 * and the size counter, and the capacity set at construction is never enlarged. nextFloat, and
 * nextDouble through it, drain the heap one maximum at a time and park each in the slot just
 * freed, so after exhaustion the array reads ascending, as after sort. The integer-typed next
 * methods throw UnsupportedOperationException.
 */
package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A max heap of float values backed by a fixed-capacity array.
 */
public class MaxHeapFloat implements IPrimitiveIterator {
    /**
     * Only the first size slots belong to the heap, with slot i's children at 2i+1 and 2i+2.
     */
    protected final float[] queue;
    protected int size = 0;

    public MaxHeapFloat(int capacity) {
        this.queue = new float[capacity];
    }

    /**
     * Returns the live array, so writes through it change the heap directly.
     */
    public float[] getArray() {
        return queue;
    }

    /**
     * Adds an element to the heap.
     */
    public void add(float element) {
        int pos = size;

        while (pos > 0) {
            // The parent of pos is (pos-1)>>>1, so positions 3 and 4 both map to 1.
            final int parent = (pos - 1) >>> 1;

            final float p = queue[parent];

            if (element <= p) {
                break;
            }

            // Moving the smaller parent down instead of swapping leaves a single write of the new
            // element at the end.
            queue[pos] = p;

            pos = parent;
        }

        queue[pos] = element;

        size++;
    }

    /**
     * Removes and returns the max element of the heap.
     */
    public float poll() {
        // Requires a non-empty heap. After the decrement, size is both the new count and the slot
        // of the value to reinsert.
        final int size = --this.size;
        final float result = queue[0];
        final float last = queue[size];

        if (size == 0) {
            return result;
        }

        int idx = 0;
        // Positions below size>>>1 still have a left child in the heap; for size 4 those are 0 and
        // 1.
        final int parentOfLast = size >>> 1;

        while (idx < parentOfLast) {
            int j = (idx << 1) + 1;
            float c = queue[j];

            final int right = j + 1;

            if ((right < size) && (c < queue[right])) {
                j = right;
                c = queue[right];
            }

            // Stopping when the moved value is at least the larger child keeps ties where they
            // stand.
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
            // Fills the heap's slots ascending from its end.
            queue[count - 1 - i] = poll();
        }
    }

    /**
     * Get the max element without removing it.
     */
    public float peek() {
        return queue[0];
    }

    @Override
    public double nextDouble() {
        // Widens the float from nextFloat, so it shares that method's exhaustion rule and its
        // write-back into the freed slot.
        return nextFloat();
    }

    @Override
    public float nextFloat() {
        if (this.size > 0) {
            // Recorded before poll, because poll frees this slot and decrements size.
            final int position = this.size - 1;
            final float value = poll();
            queue[position] = value;
            return value;
        } else {
            throw new NoSuchElementException("Cannot access next float in the vector.");
        }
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
        // Wraps the complete backing array, slots past size included.
        return new ArrayFloatVector(this.queue);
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
        // Only the heap's slots are printed, in level order rather than sorted.
        return Arrays.toString(Arrays.copyOf(this.queue, this.size));
    }

}

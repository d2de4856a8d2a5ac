package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * MinHeapFloat for floating types. <p/>
 * It uses an array of floating types to sort its values.
 */
public class MinHeapFloat implements IPrimitiveIterator {

    protected final float[] queue;
    protected int size = 0;

    /**
     * Logical heap node i is stored in slot (capacity - 1 - i), so the root is the last slot.
     */
    public MinHeapFloat(final int capacity) {
        this.queue = new float[capacity];
    }

    public float[] getArray() {
        return queue;
    }

    /**
     * Sift-up insertion. Precondition: size < capacity, otherwise slot n - size is -1 and an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void add(final float value) {
        int i = size;

        // The heap is stored backwards: its root is the last slot of the array
        final int n = this.queue.length - 1;
        while (i > 0) {
            // Parent of logical node i; for example, i = 4 gives p = 1, which is array slot n - 1.
            int p = (i - 1) >>> 1;
            final float p2 = queue[n - p];
            if (value >= p2) {
                break;
            }
            queue[n - i] = p2;
            i = p;
        }
        queue[n - i] = value;
        size++;
    }

    /**
     * Precondition: the heap is not empty, otherwise size becomes -1 before the read fails. The
     * root is read first, then the last element is sifted down from the root.
     */
    public float poll() {
        final int n = this.queue.length - 1;
        final int s = --size;

        final float result = queue[n];
        float x = queue[n - s];
        if (s != 0) {
            int k = 0;
            // Only nodes below s >>> 1 have a child; for example, with s = 6, nodes 0 to 2 do.
            int half = s >>> 1;
            while (k < half) {
                int child = (k << 1) + 1;
                float c = queue[n - child];
                int right = child + 1;
                // The right child is considered only while right < s, and the smaller child is
                // promoted.
                if (right < s && c > queue[n - right]) {
                    child = right;
                    c = queue[n - right];
                }
                if (x <= c) {
                    break;
                }
                queue[n - k] = c;
                k = child;
            }
            queue[n - k] = x;
        }
        return result;
    }

    /**
     * Each popped minimum goes to slot i, which the shrinking heap does not use, leaving the
     * first size slots sorted ascending.
     */
    public void sort() {
        for (int i = 0, count = this.size; i < count; i++) {
            this.queue[i] = this.poll();
        }
    }

    /**
     * The root is the last slot. On an empty heap this returns a stale or zero value.
     */
    public float peek() {
        return this.queue[this.queue.length - 1];
    }

    @Override
    public double nextDouble() {
        return nextFloat();
    }

    @Override
    public float nextFloat() {
        if (this.size > 0) {
            final int position = this.queue.length - this.size;
            final float value = poll();
            queue[position] = value;
            return value;
        }

        throw new NoSuchElementException("Cannot access next float in the vector.");
    }

    @Override
    public int nextInt() {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public long nextLong() {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public ITransientVector getUnderlyingArray() {
        // The wrapper covers the whole array, not only the live heap slots.
        return new ArrayFloatVector(this.queue);
    }

    @Override
    public boolean hasNext() {
        return this.size != 0;
    }

    /**
     * Size of the heap
     */
    public int size() {
        return this.size;
    }

    /**
     * Return the values of the heap as a string
     */
    @Override
    public String toString() {
        return Arrays.toString(Arrays.copyOf(this.queue, this.size));
    }
}

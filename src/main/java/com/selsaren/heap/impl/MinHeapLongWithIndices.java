/*
 * Holds a fixed-capacity min-heap keyed by long priorities, with an int payload per entry in a
 * parallel array that is written at every step the priorities are. Logical node i maps to physical
 * slot length-1-i, so the root sits in the last slot and the heap grows toward the front. add
 * sifts a pair up, and poll removes the root and sifts the former last pair down. peek and
 * peekIndex read the root pair. sort and nextLong drain through poll, storing each removed pair in
 * a slot the shrinking heap has released.
 */
package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * MinHeapLong with indices.
 * Each time you add an element in the heap, you add a long priority and an index.
 * This MinHeap uses an array of long and a corresponding array of integer. The long priority is the one used to store the values.
 */
public class MinHeapLongWithIndices implements IPrimitiveIterator {

    /**
     * Priorities; the live heap is the last size slots.
     */
    protected final long[] queue;
    /**
     * Payloads, at the same physical slot as their priority.
     */
    protected final int[] queueIndices;
    protected int size = 0;

    public MinHeapLongWithIndices(final int capacity) {
        this.queue = new long[capacity];
        this.queueIndices = new int[capacity];
    }

    public long[] getArray() {
        return queue;
    }

    public int[] getArrayIndices() {
        return queueIndices;
    }

    public void add(final long value, final int index) {
        int i = size;

        // The heap is stored backwards: its root is the last slot of the array
        final int n = this.queue.length - 1;
        while (i > 0) {
            // Parent position; for example, logical node 2 has parent 0, and node 7 has parent 3.
            int p = (i - 1) >>> 1;
            final long pValue = queue[n - p];
            final int pIndex = queueIndices[n - p];
            // Equal priorities end the climb, so a new pair settles below any equal one.
            if (value >= pValue) {
                break;
            }
            queue[n - i] = pValue;
            queueIndices[n - i] = pIndex;

            i = p;
        }
        // The final hole receives the new pair; with capacity 4, adding 5, 2 and 7 gives [_, 7, 5,
        // 2] with 2 at the root.
        queue[n - i] = value;
        queueIndices[n - i] = index;
        size++;
    }

    public long poll() {
        final int n = this.queue.length - 1;
        // After the decrement s names the last pair, x and xIndex, which are reinserted starting
        // at the root.
        final int s = --size;

        final long result = queue[n];
        long x = queue[n - s];
        int xIndex = queueIndices[n - s];
        if (s != 0) {
            int k = 0;
            // Only positions below s/2 have children; s == 1 skips the loop and moves the sole
            // remaining pair to the root.
            int half = s >>> 1;
            while (k < half) {
                int child = (k << 1) + 1;
                long c = queue[n - child];
                int cIndex = queueIndices[n - child];
                int right = child + 1;
                // The right child wins only when it exists and is strictly smaller, so ties keep
                // the left child.
                if (right < s && c > queue[n - right]) {
                    child = right;
                    c = queue[n - right];
                    cIndex = queueIndices[n - right];
                }
                // x and its payload stop here once no smaller child remains; otherwise that
                // child's pair moves up a level.
                if (x <= c) {
                    break;
                }
                queue[n - k] = c;
                queueIndices[n - k] = cIndex;

                k = child;
            }
            queue[n - k] = x;
            queueIndices[n - k] = xIndex;
        }
        return result;
    }

    /**
     * Perform a heapsort on the indices and array
     */
    public void sort() {
        final int count = this.size;
        for (int i = 0; i < count; i++) {
            // Read before poll, because poll overwrites the root slot with the sifted pair.
            final int index = queueIndices[queueIndices.length - 1];
            final long value = this.poll();

            // Slot i lies outside the remaining heap, which now covers only the last count-i-1
            // slots.
            this.queue[i] = value;
            this.queueIndices[i] = index;
        }
    }

    public long peek() {
        return this.queue[this.queue.length - 1];
    }

    public int peekIndex() {
        return this.queueIndices[this.queueIndices.length - 1];
    }

    @Override
    public double nextDouble() {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public float nextFloat() {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public int nextInt() {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public long nextLong() {
        if (this.size > 0) {
            // Slot freed by poll; each call uses the next slot up, so a full drain leaves the last
            // count pairs ascending.
            final int position = this.queue.length - this.size;
            final int indice = queueIndices[queueIndices.length - 1];
            final long value = poll();
            queue[position] = value;
            queueIndices[position] = indice;

            return value;
        }

        throw new NoSuchElementException("Cannot access next long in the vector.");
    }

    @Override
    public ITransientVector getUnderlyingArray() {
        // Built from the whole queue array, live heap or not.
        return new ArrayLongVector(this.queue);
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
        return "Values: " + Arrays.toString(Arrays.copyOf(this.queue, this.size)) + " - Indices: " + Arrays.toString(Arrays.copyOf(this.queueIndices, this.size));
    }
}

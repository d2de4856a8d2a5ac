package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A max heap of long values, each carrying an int index, backed by fixed-capacity arrays.
 */
public class MaxHeapLongWithIndices implements IPrimitiveIterator {
    /**
     * queue and queueIndices are parallel; moving a value always moves its index too.
     */
    protected final long[] queue;
    protected final int[] queueIndices;
    protected int size = 0;

    public MaxHeapLongWithIndices(int capacity) {
        this.queue = new long[capacity];
        this.queueIndices = new int[capacity];
    }

    public long[] getArray() {
        return queue;
    }

    public int[] getArrayIndices() {
        return queueIndices;
    }

    /**
     * Adds an element to the heap.
     */
    public void add(long element, int index) {
        // Sift up; each parent shifted down carries its index with it.
        int pos = size;

        while (pos > 0) {
            final int parent = (pos - 1) >>> 1;

            final long p = queue[parent];
            final int indexParent = queueIndices[parent];

            // On equal values the new element stays below, so older entries stay nearer the root.
            if (element <= p) {
                break;
            }

            queue[pos] = p;
            queueIndices[pos] = indexParent;
            pos = parent;
        }

        queue[pos] = element;
        queueIndices[pos] = index;

        size++;
    }

    /**
     * Removes and returns the max element of the heap.
     */
    public long poll() {
        final int size = --this.size;
        final long result = queue[0];
        // The last pair is read before shrinking, and is later written into the hole left by the
        // root.
        final long last = queue[size];
        final int lastIndex = queueIndices[size];

        if (size == 0) {
            return result;
        }

        int idx = 0;
        // Only positions below size / 2 have children; with size 8, positions 0 to 3.
        final int parentOfLast = size >>> 1;

        while (idx < parentOfLast) {
            int j = (idx << 1) + 1;
            long c = queue[j];
            int queueIndex = queueIndices[j];

            final int right = j + 1;

            // On ties the left child wins, and its index travels with it.
            if ((right < size) && (c < queue[right])) {
                j = right;
                c = queue[right];
                queueIndex = queueIndices[right];
            }

            if (last >= c) {
                break;
            }

            queue[idx] = c;
            queueIndices[idx] = queueIndex;
            idx = j;
        }

        queue[idx] = last;
        queueIndices[idx] = lastIndex;

        return result;
    }

    public void sort() {
        // Sort the queue
        for (int i = 0, count = this.size; i < count; ++i) {
            // poll overwrites the root, so its index must be read first.
            final int index = queueIndices[0];
            // Each poll frees the slot at the end of the heap, which takes the max, so the pairs
            // end up in ascending order of value.
            queue[count - 1 - i] = poll();

            queueIndices[count - 1 - i] = index;
        }
    }

    /**
     * Get the max element without removing it.
     */
    public long peek() {
        return queue[0];
    }

    /**
     * Get the index of the max element without removing it.
     */
    public int peekIndex() {
        return queueIndices[0];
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
            final int position = this.size - 1;
            // The root's index is saved before poll and stored at the last position, so it
            // ends up beside the polled value.
            final int indice = queueIndices[0];

            final long value = poll();
            queue[position] = value;
            queueIndices[position] = indice;

            return value;
        } else {
            throw new NoSuchElementException("Cannot access next long in the vector.");
        }
    }

    @Override
    public ITransientVector getUnderlyingArray() {
        // Only values are wrapped; indices stay in queueIndices.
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
        return "Values: " + Arrays.toString(Arrays.copyOf(queue, size)) + " - Indices: " + Arrays.toString(Arrays.copyOf(queueIndices, size));
    }
}

package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A max heap of float values, each carrying an int index, backed by fixed-capacity arrays.
 */
public class MaxHeapFloatWithIndices implements IPrimitiveIterator {
    /**
     * Both arrays are kept in step: queueIndices[i] is the index that goes with queue[i], and
     * every move applies to both.
     */
    protected final float[] queue;
    protected final int[] queueIndices;
    protected int size = 0;

    public MaxHeapFloatWithIndices(int capacity) {
        this.queue = new float[capacity];
        this.queueIndices = new int[capacity];
    }

    public float[] getArray() {
        return queue;
    }

    public int[] getArrayIndices() {
        return queueIndices;
    }

    /**
     * Adds an element to the heap.
     */
    public void add(float element, int index) {
        // Sift up, carrying each parent's index along with its value so the pairs stay together.
        int pos = size;

        while (pos > 0) {
            final int parent = (pos - 1) >>> 1;

            final float p = queue[parent];
            final int indexParent = queueIndices[parent];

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
    public float poll() {
        final int size = --this.size;
        final float result = queue[0];
        // Value and index of the last slot are read together before the heap shrinks.
        final float last = queue[size];
        final int lastIndex = queueIndices[size];

        if (size == 0) {
            return result;
        }

        int idx = 0;
        // Only positions below size / 2 have children; with size 5, positions 0 and 1.
        final int parentOfLast = size >>> 1;

        while (idx < parentOfLast) {
            int j = (idx << 1) + 1;
            float c = queue[j];
            int queueIndex = queueIndices[j];

            final int right = j + 1;

            // The right child is used only if it is in range and strictly larger; on ties the left
            // child's value and index are kept.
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
            // The root's index is read before poll replaces the root, so it can be stored next to
            // the polled value.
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
    public float peek() {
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
        return nextFloat();
    }

    @Override
    public float nextFloat() {
        if (this.size > 0) {
            final int position = this.size - 1;
            // The root's index is saved first. It is stored after poll, so the pair at the last
            // position holds the polled value with its own index.
            final int indice = queueIndices[0];

            final float value = poll();
            queue[position] = value;
            queueIndices[position] = indice;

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
        // Only values are exposed; the indices are reachable through getArrayIndices.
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
        return "Values: " + Arrays.toString(Arrays.copyOf(queue, size)) + " - Indices: " + Arrays.toString(Arrays.copyOf(queueIndices, size));
    }
}

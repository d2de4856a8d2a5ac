/*
 * Holds a fixed-capacity min-heap ordered by float priority, with an int payload in a parallel
 * array that moves in step with its priority. Logical node i is stored at physical slot
 * length-1-i, so the root is the last slot and add and poll only touch the last size slots. add
 * sifts a pair upward from the first free logical position, and poll takes the root and sifts the
 * former last pair down from it. sort and nextFloat empty the heap with poll and store each
 * removed pair in a slot the heap no longer uses.
 */
package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * MinHeapFloat with indices.
 * This MinHeap uses an array of float and a corresponding array of integer. The float priority is the one used to store the values.
 * Each time you add an element in the heap, you add a float priority and an index.
 */
public class MinHeapFloatWithIndices implements IPrimitiveIterator {

    /**
     * Priorities; the heap occupies slots length-size through length-1.
     */
    protected final float[] queue;
    /**
     * Payloads, kept in the same physical slot as their priority.
     */
    protected final int[] queueIndices;
    protected int size = 0;

    public MinHeapFloatWithIndices(final int capacity) {
        this.queue = new float[capacity];
        this.queueIndices = new int[capacity];
    }

    public float[] getArray() {
        return queue;
    }

    public int[] getArrayIndices() {
        return queueIndices;
    }

    public void add(final float value, final int index) {
        int i = size;

        // The heap is stored backwards: its root is the last slot of the array
        final int n = this.queue.length - 1;
        while (i > 0) {
            // Parent position; children of logical node p are 2p+1 and 2p+2, so node 4 climbs to
            // node 1.
            int p = (i - 1) >>> 1;
            final float pValue = queue[n - p];
            final int pIndex = queueIndices[n - p];
            // Equal priorities stop the climb, so a new pair never passes an equal one.
            if (value >= pValue) {
                break;
            }
            queue[n - i] = pValue;
            queueIndices[n - i] = pIndex;

            i = p;
        }
        queue[n - i] = value;
        queueIndices[n - i] = index;
        size++;
    }

    public float poll() {
        final int n = this.queue.length - 1;
        // After the decrement s is both the new size and the logical position of the pair x that
        // must be reinserted.
        final int s = --size;

        final float result = queue[n];
        float x = queue[n - s];
        int xIndex = queueIndices[n - s];
        if (s != 0) {
            int k = 0;
            // Only nodes below s/2 have children; with s = 5, nodes 0 and 1 do, and nodes 2 to 4
            // are leaves.
            int half = s >>> 1;
            while (k < half) {
                int child = (k << 1) + 1;
                float c = queue[n - child];
                int cIndex = queueIndices[n - child];
                int right = child + 1;
                // Moves to the right child only when it exists and is strictly smaller.
                if (right < s && c > queue[n - right]) {
                    child = right;
                    c = queue[n - right];
                    cIndex = queueIndices[n - right];
                }
                // x rests here once it is no larger than the smaller child; otherwise that child
                // moves up a level.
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
        for (int i = 0, count = this.size; i < count; i++) {
            // The root's payload is taken before poll overwrites it with the sifted pair.
            final int index = queueIndices[queueIndices.length - 1];
            final float value = this.poll();

            // Slot i is free: after this poll the heap fills only its last count-i-1 slots, and i
            // is below length-count+i+1 because count never exceeds length.
            this.queue[i] = value;
            this.queueIndices[i] = index;
        }
    }

    public float peek() {
        return this.queue[this.queue.length - 1];
    }

    public int peekIndex() {
        return this.queueIndices[this.queueIndices.length - 1];
    }

    @Override
    public double nextDouble() {
        // Widens the float result of nextFloat, which also removes the root.
        return nextFloat();
    }

    @Override
    public float nextFloat() {
        if (this.size > 0) {
            // The slot that poll frees; each call writes one slot higher, so draining all count
            // pairs leaves the last count slots ascending.
            final int position = this.queue.length - this.size;
            final int indice = queueIndices[queueIndices.length - 1];
            final float value = poll();
            queue[position] = value;
            queueIndices[position] = indice;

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
        // Built from the whole queue array, including slots outside the live heap.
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
        return "Values: " + Arrays.toString(Arrays.copyOf(this.queue, this.size)) + " - Indices: " + Arrays.toString(Arrays.copyOf(this.queueIndices, this.size));
    }
}

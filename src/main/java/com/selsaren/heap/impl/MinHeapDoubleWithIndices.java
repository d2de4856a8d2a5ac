/*
 * Keeps a fixed-capacity binary min-heap of double priorities. Each priority is paired with an int
 * held in a parallel array, and every move copies both, so the two arrays stay aligned slot by
 * slot. The heap is laid out backwards: logical node i lives at physical slot length-1-i, so the
 * root is the last slot and the live heap fills the last size slots. add sifts a new pair up, poll
 * removes the root and sifts the last pair down, and peek and peekIndex read the root. sort and
 * nextDouble drain the heap through poll, writing each removed pair into a slot that the shrinking
 * heap has just given up.
 */
package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * MinHeapDouble with indices.
 * This MinHeap uses an array of double and a corresponding array of integer. The double priority is the one used to store the values.
 * Each time you add an element in the heap, you add a double priority and an index.
 */
public class MinHeapDoubleWithIndices implements IPrimitiveIterator {

    /**
     * Priorities, filled from the end: logical node i sits at queue[length - 1 - i].
     */
    protected final double[] queue;
    /**
     * Payloads, each kept in the same physical slot as its priority in queue.
     */
    protected final int[] queueIndices;
    protected int size = 0;

    public MinHeapDoubleWithIndices(final int capacity) {
        this.queue = new double[capacity];
        this.queueIndices = new int[capacity];
    }

    public double[] getArray() {
        return queue;
    }

    public int[] getArrayIndices() {
        return queueIndices;
    }

    public void add(final double value, final int index) {
        int i = size;

        // The heap is stored backwards: its root is the last slot of the array
        final int n = this.queue.length - 1;
        while (i > 0) {
            // Parent of logical node i; for example, nodes 1 and 2 both have parent 0, and node 5
            // has parent 2.
            int p = (i - 1) >>> 1;
            final double pValue = queue[n - p];
            final int pIndex = queueIndices[n - p];
            // Stops at the first parent that is not larger than value; until then each larger
            // parent shifts down one level into the hole.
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

    public double poll() {
        final int n = this.queue.length - 1;
        // size drops before reading, so s is the logical position of the last node, whose pair x
        // is reinserted from the root down.
        final int s = --size;

        // With capacity 4 holding 2, 5 and 7 as [_, 7, 5, 2], poll returns 2, moves 5 to the root
        // and leaves [_, 7, 7, 5] with size 2.
        final double result = queue[n];
        double x = queue[n - s];
        int xIndex = queueIndices[n - s];
        if (s != 0) {
            int k = 0;
            // Logical nodes below half have at least one child; s == 1 gives half 0, so the single
            // remaining pair just moves to the root.
            int half = s >>> 1;
            while (k < half) {
                int child = (k << 1) + 1;
                double c = queue[n - child];
                int cIndex = queueIndices[n - child];
                int right = child + 1;
                // Picks the smaller child, keeping the left one on ties, and looks at the right
                // child only when it is still inside the heap.
                if (right < s && c > queue[n - right]) {
                    child = right;
                    c = queue[n - right];
                    cIndex = queueIndices[n - right];
                }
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
            // The root's index must be read before poll overwrites the root slot.
            final int index = queueIndices[queueIndices.length - 1];
            final double value = this.poll();

            this.queue[i] = value;
            this.queueIndices[i] = index;
        }
    }

    public double peek() {
        return this.queue[this.queue.length - 1];
    }

    public int peekIndex() {
        return this.queueIndices[this.queueIndices.length - 1];
    }

    @Override
    public double nextDouble() {
        if (this.size > 0) {
            // Physical slot of the last logical node, which poll releases; later calls use slots
            // further up, so a full drain leaves the last count slots ascending.
            final int position = this.queue.length - this.size;
            final int indice = queueIndices[queueIndices.length - 1];
            final double value = poll();
            queue[position] = value;
            queueIndices[position] = indice;

            return value;
        }

        throw new NoSuchElementException("Cannot access next double in the vector.");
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
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public ITransientVector getUnderlyingArray() {
        // Built from the whole queue array of capacity slots, not only the live heap.
        return new ArrayDoubleVector(this.queue);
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

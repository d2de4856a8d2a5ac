/*
 * Keeps doubles in a binary min heap whose level order is mirrored onto the array's tail. Heap
 * position i lives at slot length-1-i, so the root is the last slot and the heap grows toward
 * index 0. add sifts up and poll sifts the last leaf down through that mapping, while peek reads
 * the last slot. Capacity is fixed, and draining by sort or nextDouble stores each removed minimum
 * in slots the heap has left, so the values end up ascending in the array.
 */
package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A min heap of double values backed by a fixed-capacity array.
 * The heap is stored from the end of the array: its root is the last slot.
 */
public class MinHeapDouble implements IPrimitiveIterator {
    /**
     * With n = length-1, the heap occupies slots n-size+1 through n. With capacity 5 and size 3,
     * that is slots 2, 3 and 4.
     */
    protected final double[] queue;
    protected int size = 0;

    public MinHeapDouble(int capacity) {
        this.queue = new double[capacity];
    }

    public double[] getArray() {
        return queue;
    }

    public void add(double element) {
        // Logical positions are computed as in an ordinary array heap and converted with n - pos
        // only on access. The new value starts at the first free position, slot n - size.
        final int n = queue.length - 1;
        int pos = size;

        while (pos > 0) {
            final int parent = (pos - 1) >>> 1;
            final double p = queue[n - parent];

            // Equal values stop the climb, so the new one stays below an equal parent.
            if (element >= p) {
                break;
            }

            queue[n - pos] = p;

            pos = parent;
        }

        queue[n - pos] = element;

        size++;
    }

    public double poll() {
        final int n = queue.length - 1;
        final int size = --this.size;
        // The heap must be non-empty. The last leaf, at slot n - size after the decrement, is
        // taken out and sifted down from the root.
        final double result = queue[n];
        final double last = queue[n - size];

        if (size == 0) {
            return result;
        }

        int idx = 0;
        final int parentOfLast = size >>> 1;

        while (idx < parentOfLast) {
            int j = (idx << 1) + 1;
            double c = queue[n - j];

            final int right = j + 1;

            // Picks the smaller child so that the value moved up is no larger than its sibling.
            if ((right < size) && (c > queue[n - right])) {
                j = right;
                c = queue[n - right];
            }

            if (last <= c) {
                break;
            }

            queue[n - idx] = c;
            idx = j;
        }

        queue[n - idx] = last;

        return result;
    }

    public void sort() {
        // Sort the queue
        for (int i = 0, count = this.size; i < count; ++i) {
            // The ascending minima fill the array from index 0, in slots the shrinking heap does
            // not use.
            queue[i] = poll();
        }
    }

    /**
     * The value read is the minimum only while size is above zero.
     */
    public double peek() {
        return queue[queue.length - 1];
    }

    @Override
    public double nextDouble() {
        if (this.size > 0) {
            // length - size is the deepest leaf's slot, which poll frees. With capacity 5 and size
            // 3, the minimum goes to slot 2 and the next call writes slot 3, so the drained values
            // ascend up to the end of the array.
            final int position = queue.length - this.size;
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
        // Passes the full backing array, including the slots before the heap's start.
        return new ArrayDoubleVector(this.queue);
    }

    @Override
    public boolean hasNext() {
        return this.size != 0;
    }

    public int size() {
        return this.size;
    }

    /**
     * Prints slots from the deepest leaf up to the root, so the minimum appears last.
     */
    @Override
    public String toString() {
        // The heap occupies the last size slots of the array
        return Arrays.toString(Arrays.copyOfRange(this.queue, this.queue.length - this.size, this.queue.length));
    }

}

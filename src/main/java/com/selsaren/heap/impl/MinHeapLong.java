/*
 * Keeps long values in a fixed-capacity binary min-heap laid out backwards: logical node i is at
 * physical slot length-1-i, so the root is the last slot. add moves larger parents down until the
 * new value fits, and poll returns the root and sifts the former last value down from it. sort and
 * nextLong drain the heap through poll, writing each minimum into a slot the heap no longer uses.
 * Only the long accessor works; the others throw.
 */
package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * MinHeap of long.
 */
public class MinHeapLong implements IPrimitiveIterator {

    /**
     * Heap values occupy the last size slots of this array.
     */
    protected final long[] queue;
    protected int size = 0;

    public MinHeapLong(final int capacity) {
        this.queue = new long[capacity];
    }

    public long[] getArray() {
        return queue;
    }

    public void add(final long value) {
        int i = size;

        // The heap is stored backwards: its root is the last slot of the array
        final int n = this.queue.length - 1;
        while (i > 0) {
            // Parent of logical node i; for example, nodes 5 and 6 share parent 2.
            int p = (i - 1) >>> 1;
            long p2 = queue[n - p];
            // Stops at a parent that is not larger; each larger parent moves down into the hole
            // instead.
            if (value >= p2) {
                break;
            }
            queue[n - i] = p2;
            i = p;
        }
        // The hole left by the climb, which keeps every parent no larger than its children.
        queue[n - i] = value;
        size++;
    }

    public long poll() {
        final int n = this.queue.length - 1;
        // size drops before reading, so s is the position of the last value, x, which is
        // reinserted from the root down.
        final int s = --size;

        final long result = queue[n];
        long x = queue[n - s];
        if (s != 0) {
            int k = 0;
            int half = s >>> 1;
            // Nodes at s/2 and above are leaves; with s = 4, only nodes 0 and 1 can move x further
            // down.
            while (k < half) {
                int child = (k << 1) + 1;
                long c = queue[n - child];
                int right = child + 1;
                // Chooses the strictly smaller child, and only looks right when the right child
                // lies inside the heap.
                if (right < s && c > queue[n - right]) {
                    child = right;
                    c = queue[n - right];
                }
                // x settles here when it is no larger than the smaller child; otherwise that child
                // rises one level.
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
     * first size slots ascending.
     */
    public void sort() {
        for (int i = 0, count = this.size; i < count; i++) {
            this.queue[i] = this.poll();
        }
    }

    public long peek() {
        // Returns the root slot directly, with no size check.
        return this.queue[this.queue.length - 1];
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
            // The slot poll releases; successive calls fill slots one higher each time, so a full
            // drain leaves the last count slots ascending.
            final int position = this.queue.length - this.size;
            final long value = poll();
            queue[position] = value;
            return value;
        }

        throw new NoSuchElementException("Cannot access next long in the vector.");
    }

    @Override
    public ITransientVector getUnderlyingArray() {
        // Built from the full queue array, including slots outside the live heap.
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
     * Return values as a string
     */
    @Override
    public String toString() {
        return Arrays.toString(Arrays.copyOf(this.queue, this.size));
    }
}

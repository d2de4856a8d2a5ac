package com.ixdaro.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A float min-heap that can dynamically resize.
 */
public class ResizableMinHeapFloat implements IPrimitiveIterator, Serializable {

  private static final long serialVersionUID = 60300L;

  protected float[] queue;
  protected int size = 0;

  public ResizableMinHeapFloat(int capacity) {
    queue = new float[capacity];
  }

  public ResizableMinHeapFloat() {
    this(8);
  }

  /**
   * Copies only the live entries, so the clone's capacity equals its size and its first add grows
   * the array.
   */
  public ResizableMinHeapFloat(ResizableMinHeapFloat toClone) {
    queue = Arrays.copyOf(toClone.queue, toClone.size());
    size = toClone.size();
  }


  /**
   * Make sure the array backing the heap is big enough to hold the given number of elements.
   *
   * <p> If it is not the case, the capacity is increased.
   *
   * @param minimumCapacity the number of values that we expect the heap to contain.
   */
  public void ensureCapacity(int minimumCapacity) {
    if (queue.length < minimumCapacity) {
      // Growth at least doubles the live count: with 8 slots all in use, ensureCapacity(9) gives
      // 16 slots, keeping repeated adds amortised constant time.
      queue = Arrays.copyOf(queue, Math.max(minimumCapacity, size * 2));
    }
  }


  // Whether the given parent value may sit above the given child value in the heap.
  protected boolean heapCondition(float parent, float child) {
    // Equal values satisfy the condition, so add and poll stop on ties rather than moving equal
    // entries past each other.
    return parent <= child;
  }

  /**
   * Returns an array containing this heap internal data.
   *
   * @return an array representing this heap in its current state.
   */
  public float[] toArray() {
    // Copies the whole backing array, including slots past size that are not part of the heap.
    return Arrays.copyOf(queue, queue.length);
  }

  /**
   * Returns the element stored by the heap at the given index.
   *
   * @param index the index of the element to return.
   * @return the value at the given location in the underlying queue.
   */
  public float getRawValue(int index) {
    return queue[index];
  }

  /**
   * Adds an element to the {@link ResizableMinHeapFloat}, growing it if needed.
   *
   * @param value the value to add.
   */
  public void add(float value) {
    ensureCapacity(size + 1);

    // Sift up with a hole: parents are shifted down into pos and the value is written once at the
    // end. The parent of index i is (i - 1) / 2, e.g. 5 -> 2.
    int pos = size;
    while (pos > 0) {
      final int parent = (pos - 1) >>> 1;
      final float p = queue[parent];

      if (heapCondition(p, value)) {
        break;
      }

      queue[pos] = p;
      pos = parent;
    }
    queue[pos] = value;
    size++;
  }

  /**
   * Removes and return the top element of the {@link ResizableMinHeapFloat}.
   *
   * @return the minimum element of this heap.
   */
  public float poll() {
    // Size is decremented first, so last is the final live entry and the sift below treats its old
    // slot as outside the heap.
    final int size = --this.size;
    final float result = queue[0];
    final float last = queue[size];
    if (size != 0) {
      int idx = 0;
      // Only indices below size / 2 have a child inside the heap; with size 7 those are 0, 1 and
      // 2.
      for (int parentOfLast = size >>> 1; idx < parentOfLast; ) {
        int toPromoteChild = (idx << 1) + 1;
        float c = queue[toPromoteChild];
        final int right = toPromoteChild + 1;

        // On a tie the right child is the one promoted.
        if (right < size && heapCondition(queue[right], c)) {
          c = queue[toPromoteChild = right];
        }

        if (heapCondition(last, c)) {
          break;
        }
        queue[idx] = c;
        idx = toPromoteChild;
      }
      queue[idx] = last;
    }
    return result;
  }

  /**
   * Returns, but do not remove, the top element of the heap.
   *
   * @return the minimal element of this heap.
   */
  public float peek() {
    return queue[0];
  }

  /**
   * Remove the first occurrence of the given element in the heap.
   *
   * @param element the element to remove.
   * @return true if an element has been removed, false otherwise.
   */
  public boolean remove(float element) {
    final int index = indexOf(element);
    if (index == -1) {
      // The element is not in the heap.
      return false;
    }

    // Move the last element at the index of the removed element.
    final float valueToMove = queue[size - 1];
    --size;

    // Check if we can simply float the last element up or need to sift it down.
    // Compare with its parent value in the heap or if there is no parent.
    int parent = (index - 1) >>> 1;
    // For index 0 the computed parent is (-1) >>> 1, which is Integer.MAX_VALUE, but the
    // short-circuit keeps it from being read. If the parent may sit above the moved value, the
    // value can only need to go down; otherwise it can only need to go up.
    if (index == 0 || heapCondition(queue[parent], valueToMove)) {
      // Sift down.
      int currentIndex = index;
      while (true) {
        final int leftChild = (currentIndex << 1) + 1;
        final int rightChild = leftChild + 1;
        if (leftChild < size) {
          // Find out which of the two child is the smallest and promote it if required.
          int toPromote;
          float childValue;
          // This compare will be false in two cases:
          // 1. There is no right child
          // 2. There is one and the right value is not lower than the left one.
          if (rightChild < size && !heapCondition(queue[leftChild], queue[rightChild])) {
            toPromote = rightChild;
            childValue = queue[rightChild];
          } else {
            toPromote = leftChild;
            childValue = queue[leftChild];
          }

          if (!heapCondition(valueToMove, childValue)) {
            queue[currentIndex] = childValue;
            currentIndex = toPromote;
            // We are not done yet, continue the sifting down.
          } else {
            break;
          }

        } else {
          break;
        }
      }
      queue[currentIndex] = valueToMove;
    } else {
      int currentIndex = index;
      // Float up the last element.
      while (currentIndex > 0) {
        parent = (currentIndex - 1) >>> 1;
        if (heapCondition(queue[parent], valueToMove)) {
          // Parent is lower or equal to the moved value, so the moved value should be placed here.
          break;
        }
        queue[currentIndex] = queue[parent];
        currentIndex = parent;
      }
      queue[currentIndex] = valueToMove;
    }
    return true;
  }


  @Override
  public double nextDouble() {
    // The float result is widened to double; draining through either method consumes the same
    // heap.
    return nextFloat();
  }

  @Override
  public float nextFloat() {
    // Each call moves the minimum into the slot freed at the end. Draining the heap therefore
    // leaves the backing array holding the values in descending order, which getUnderlyingArray
    // exposes.
    if (size > 0) {
      final int position = size - 1;
      final float value = poll();
      // Store the polled value in the slot freed at the end of the heap.
      queue[position] = value;
      return value;
    } else {
      throw new NoSuchElementException("Cannot access next float in the vector.");
    }
  }

  @Override
  public int nextInt() {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public long nextLong() {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public ITransientVector getUnderlyingArray() {
    // Wraps the whole backing array, including capacity past size.
    return new ArrayFloatVector(queue);
  }

  @Override
  public boolean hasNext() {
    return size != 0;
  }

  public int size() {
    return size;
  }

  @Override
  public String toString() {
    return Arrays.toString(Arrays.copyOf(queue, size));
  }

  protected int indexOf(float element) {
    for (int i = 0; i < size; i++) {
      // Float.compare matches NaN with NaN and tells 0.0f from -0.0f, unlike ==.
      if (Float.compare(queue[i], element) == 0) {
        return i;
      }
    }
    return -1;
  }

}

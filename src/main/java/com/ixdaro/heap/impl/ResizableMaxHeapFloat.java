package com.ixdaro.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Heap that also resizable.
 */
public class ResizableMaxHeapFloat implements IPrimitiveIterator, Serializable {
	/**
	 * The default serial version UID.
	 */
	private static final long serialVersionUID = 60300L;

	/**
	 * Priority queue represented as a balanced binary heap: the two children of queue[n] are
	 * queue[2*n+1] and queue[2*n+2]. The priority queue is ordered by heapCondition. The
	 * element with the highest value is in queue[0], assuming the queue is nonempty.
	 */
	protected float[] queue;

	/** Size of the heap. */
	protected int size = 0;

	/**
	 * Constructor.
	 *
	 * @param capacity initial capacity of the heap.
	 */
	public ResizableMaxHeapFloat(final int capacity) {
		this.queue = new float[capacity];
	}

	/**
	 * Constructor.
	 */
	public ResizableMaxHeapFloat() {
		this(8);
	}

	/**
	 * Copy constructor.
	 *
	 * @param toClone The heap to copy.
	 */
	public ResizableMaxHeapFloat(final ResizableMaxHeapFloat toClone) {
		// The copy trims capacity to the live size, so the next add on a full copy triggers
		// growth.
		this.queue = Arrays.copyOf(toClone.queue, toClone.size());
		this.size = toClone.size();
	}

	/**
	 * Makes sure the heap has at least a given capacity.
	 *
	 * @param minimumCapacity The min expected capacity.
	 */
	public void ensureCapacity(final int minimumCapacity) {
		if (this.queue.length < minimumCapacity) {
			// Growth at least doubles the size; with a size of 0 and a capacity of 0 this reduces
			// to exactly minimumCapacity.
			this.queue = Arrays.copyOf(this.queue, Math.max(minimumCapacity, this.size * 2));
		}
	}

	/**
	 * Indicates if a node should be the parent of the other.
	 *
	 * @param parent first element to compare
	 * @param child  second element to compare
	 * @return true if the parent respects the heap condition; false otherwise.
	 */
	protected boolean heapCondition(final float parent, final float child) {
		return parent >= child;
	}

	/**
	 * Returns a copy of the underlying array.
	 *
	 * @return an array representing raw data.
	 */
	public float[] toArray() {
		return Arrays.copyOf(this.queue, this.queue.length);
	}

	/**
	 * Returns the raw (unordered) value at the given position.
	 *
	 * @param index The position where to take the value.
	 * @return the raw value.
	 */
	public float getRawValue(final int index) {
		return this.queue[index];
	}

	/**
	 * Adds an element to the queue.
	 *
	 * @param value the value to add.
	 */
	public void add(final float value) {
		ensureCapacity(this.size + 1);

		int pos, parent;
		// Sift-up: parents that lose to the new value are moved down one slot, and the value is
		// written once into the hole left behind.
		for (pos = this.size; pos > 0; pos = parent) {
			parent = (pos - 1) >>> 1;
			final float p = this.queue[parent];
			if (heapCondition(p, value)) {
				break;
			}
			this.queue[pos] = p;
		}
		this.queue[pos] = value;
		this.size++;
	}

	/**
	 * Pops the element at the top of the heap, and restructures the heap.
	 *
	 * @return the value at the top of the heap.
	 */
	public float poll() {
		// Calling this on an empty heap makes size -1 and reads index -1, which throws.
		final int size = --this.size;
		final float result = this.queue[0];
		final float last = this.queue[size];

		if (size != 0) {
			int idx = 0;
			// Nodes below size/2 have at least one child in range; past that the hole is a leaf.
			final int parentOfLast = size >>> 1;

			while (idx < parentOfLast) {
				int toPromoteChild = (idx << 1) + 1;
				float c = this.queue[toPromoteChild];
				final int right = toPromoteChild + 1;
				// Prefer the larger child; on a tie the right child wins because heapCondition
				// accepts equality.
				if (right < size && heapCondition(this.queue[right], c)) {
					toPromoteChild = right;
					c = this.queue[right];
				}
				if (heapCondition(last, c)) {
					break;
				}
				this.queue[idx] = c;
				idx = toPromoteChild;
			}
			this.queue[idx] = last;
			return result;
		}
		return result;

	}

	/**
	 * Peeks the element at the top of the heap.
	 *
	 * @return the value at the top of the heap.
	 */
	public float peek() {
		return this.queue[0];
	}

	/**
	 * Removes the specified element from the heap.
	 * <p>
	 * This implementation uses Float.compare to find the element to remove.
	 * </p>
	 *
	 * @param element The element to remove from this heap.
	 * @return <tt>true</tt> if this heap changed as a result of the call.
	 */
	public boolean remove(final float element) {
		int index = indexOf(element);
		if (index == -1) {
			return false;
		}
		// The last element fills the hole, then sifts down if its new parent still dominates it,
		// or sifts up otherwise.
		final float valueToMove = this.queue[this.size - 1];
		this.size--;

		int parent = (index - 1) >>> 1;

		int leftChild = (index << 1) + 1;
		int rightChild = leftChild + 1;

		if (index == 0 || heapCondition(this.queue[parent], valueToMove)) {
			// the value must go down
			while (true) {
				if (leftChild < this.size) {
					// Only the larger child is compared against the moving value.
					if (rightChild >= this.size || heapCondition(this.queue[leftChild], this.queue[rightChild])) {
						if (heapCondition(valueToMove, this.queue[leftChild])) {
							break;
						}
						this.queue[index] = this.queue[leftChild];
						index = leftChild;
					} else {
						if (rightChild < this.size && heapCondition(valueToMove, this.queue[rightChild])) {
							break;
						}
						this.queue[index] = this.queue[rightChild];
						index = rightChild;
					}

					leftChild = (index << 1) + 1;
					rightChild = leftChild + 1;
				} else {
					break;
				}
			}
		} else {
			while (index > 0) {
				parent = (index - 1) >>> 1;
				if (heapCondition(this.queue[parent], valueToMove)) {
					break;
				}
				this.queue[index] = this.queue[parent];
				index = parent;
			}
		}
		this.queue[index] = valueToMove;
		return true;
	}

	@Override
	public double nextDouble() {
		// Widens the next float value
		return nextFloat();
	}

	@Override
	public float nextFloat() {
		// Pops the top and parks it in the slot just freed, so after full iteration the backing
		// array holds the values in ascending order.
		if (this.size > 0) {
			final int position = this.size - 1;
			final float value = poll();
			this.queue[position] = value;
			return value;
		}
		throw new NoSuchElementException("Cannot access next float in the vector.");
	}

	@Override
	public int nextInt() {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public long nextLong() {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		return new ArrayFloatVector(this.queue);
	}

	@Override
	public boolean hasNext() {
		return this.size != 0;
	}

	/**
	 * Returns the size of the heap.
	 *
	 * @return the Size of the heap.
	 */
	public int size() {
		return this.size;
	}

	@Override
	public String toString() {
		return Arrays.toString(Arrays.copyOf(queue, size));
	}

	/**
	 * Gets the index of the element of the heap.
	 *
	 * @param element The element to get the index of.
	 * @return the index of the element; -1 if the element is not found.
	 */
	protected int indexOf(final float element) {
		for (int i = 0; i < this.size; i++) {
			// Float.compare treats NaN as equal to NaN and tells 0.0f apart from -0.0f, unlike ==.
			if (Float.compare(this.queue[i], element) == 0) {
				return i;
			}
		}
		return -1;
	}
}

package com.selsaren.vector.array.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IVector;
import com.selsaren.vector.impl.AVectorAllocator;

/**
 * Allocates vectors each wrapping its own Java array on the heap. Such vectors share no memory:
 * the garbage collector frees them, so they never need to be moved.
 */
public abstract class AArrayVectorAllocator extends AVectorAllocator {

	/**
	 * Constructor.
	 *
	 * @param allocationSettings the settings of the vectors
	 */
	protected AArrayVectorAllocator(final IAllocationSettings allocationSettings) {
		super(allocationSettings);
	}

	@Override
	public IVector copy(final IVector toCopy) {
		// A null vector copies to null.
		if (toCopy == null) {
			return null;
		}
		// The copy has the source's length but this allocator's component type, which may differ
		// from the source's.
		final IVector copy = allocateNewVector(toCopy.size());
		copy.copyFrom(toCopy);
		return copy;
	}

	/**
	 * A heap vector shares its memory with no other vector, so it is never moved.
	 */
	@Override
	public void reallocateVector(final IVector vector) {
	}

	/**
	 * Allocates vectors of ints.
	 */
	public static class ArrayIntegerVectorAllocator extends AArrayVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 */
		public ArrayIntegerVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int length) {
			// New Java arrays are zero-filled, so the vector starts with all values 0; a negative
			// length throws NegativeArraySizeException.
			return new ArrayIntegerVector(new int[length]);
		}

	}

	/**
	 * Allocates vectors of longs.
	 */
	public static class ArrayLongVectorAllocator extends AArrayVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 */
		public ArrayLongVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int length) {
			return new ArrayLongVector(new long[length]);
		}

	}

	/**
	 * Allocates vectors of floats.
	 */
	public static class ArrayFloatVectorAllocator extends AArrayVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 */
		public ArrayFloatVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int length) {
			return new ArrayFloatVector(new float[length]);
		}

	}

	/**
	 * Allocates vectors of doubles.
	 */
	public static class ArrayDoubleVectorAllocator extends AArrayVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 */
		public ArrayDoubleVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int length) {
			// Starts with all values 0.0, as new Java arrays are zero-filled.
			return new ArrayDoubleVector(new double[length]);
		}

	}

}

/*
 * Stands for a vector of size zero, with one shared instance for each component type, handed out
 * by emptyVector from a concurrent map. Reads and writes at any position throw
 * IndexOutOfBoundsException, and quantiles throw NoSuchElementException, while average and
 * variance return NaN. Sorting, reversing, scaling, translating and reference counting do nothing.
 * The methods that return a vector or an iterator return this same instance.
 */
package com.selsaren.vector.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vector of no value, one per component type. It holds nothing, so it is shared and never
 * released; as an iterator it has no next value.
 */
public final class EmptyVector extends AVector implements ITransientVector, IReleasableVector, IPrimitiveIterator {

	private static final long serialVersionUID = 1L;

	/**
	 * Registered once, when the class is initialised, and every instance reports this same id.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(EmptyVector.class);

	/**
	 * Keyed by component type; computeIfAbsent creates at most one instance per key, even under
	 * concurrent calls.
	 */
	private static final Map<Integer, EmptyVector> INSTANCES = new ConcurrentHashMap<>();

	/** The type of the components of the vector. */
	protected final int componentType;

	/**
	 * Private, so emptyVector is the only way to get an instance.
	 */
	private EmptyVector(final int componentType) {
		this.componentType = componentType;
	}

	/**
	 * Returns the empty vector of the given component type.
	 *
	 * @param componentType the type of the components
	 * @return the empty vector
	 */
	public static EmptyVector emptyVector(final int componentType) {
		// A second call with the same type returns the same object, so instances can be compared
		// with ==.
		return INSTANCES.computeIfAbsent(componentType, EmptyVector::new);
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public int getComponentType() {
		return this.componentType;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public Object read(final int position) {
		throw outOfBounds(position);
	}

	@Override
	public void write(final int position, final Object value) {
		throw outOfBounds(position);
	}

	@Override
	public EmptyVector subVector(final int start, final int end) {
		// Only the range 0 to 0 fits. The start is what gets reported, so (0, 1) throws with
		// position 0 and (2, 2) throws with position 2.
		if (start != 0 || end != 0) {
			throw outOfBounds(start);
		}
		return this;
	}

	@Override
	public ITransientVector sort() {
		return this;
	}

	@Override
	public void sortInPlace() {
	}

	@Override
	public void reverse() {
	}

	@Override
	public IPrimitiveIterator topK(final int n) {
		// The vector serves as its own iterator, and hasNext is always false, so the result yields
		// nothing for any n.
		return this;
	}

	@Override
	public int[] topKIndices(final int n) {
		// A new empty array is made on each call, for any n.
		return new int[0];
	}

	@Override
	public IPrimitiveIterator bottomK(final int n) {
		return this;
	}

	@Override
	public int[] bottomKIndices(final int n) {
		return new int[0];
	}

	/**
	 * The vector holds nothing that could change, so it is its own copy.
	 */
	@Override
	public IVector cloneOnHeap() {
		return this;
	}

	@Override
	public double average() {
		// Returns NaN here, unlike the quantile methods below, which throw.
		return Double.NaN;
	}

	@Override
	public double variance() {
		return Double.NaN;
	}

	@Override
	public double quantileDouble(final double quantile) {
		throw new NoSuchElementException("An empty vector has no quantile");
	}

	@Override
	public float quantileFloat(final double quantile) {
		throw new NoSuchElementException("An empty vector has no quantile");
	}

	@Override
	public long quantileLong(final double quantile) {
		throw new NoSuchElementException("An empty vector has no quantile");
	}

	@Override
	public int quantileInt(final double quantile) {
		throw new NoSuchElementException("An empty vector has no quantile");
	}

	@Override
	public int quantileIndex(final double quantile) {
		throw new NoSuchElementException("An empty vector has no quantile");
	}

	// With no value, the operations on all values do nothing.

	@Override
	public void scale(final double factor) {
	}

	@Override
	public void scale(final float factor) {
	}

	@Override
	public void scale(final long factor) {
	}

	@Override
	public void scale(final int factor) {
	}

	@Override
	public void divide(final long divisor) {
	}

	@Override
	public void divide(final int divisor) {
	}

	@Override
	public void translate(final double value) {
	}

	@Override
	public void translate(final float value) {
	}

	@Override
	public void translate(final long value) {
	}

	@Override
	public void translate(final int value) {
	}

	/**
	 * No count is kept, so any number of acquires and releases leaves the shared instance as it
	 * is.
	 */
	@Override
	public void acquireReference() {
	}

	@Override
	public void releaseReference() {
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// A new statistic is built on each call, with a zero footprint and this class as the
		// creator.
		return new DefaultMemoryStatistic.Builder()
				.withMemoryFootPrint(0, 0)
				.withCreatorClasses(getClass())
				.build();
	}

	// No next value

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public int nextInt() {
		throw new NoSuchElementException();
	}

	@Override
	public long nextLong() {
		throw new NoSuchElementException();
	}

	@Override
	public float nextFloat() {
		throw new NoSuchElementException();
	}

	@Override
	public double nextDouble() {
		throw new NoSuchElementException();
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		// The vector is its own underlying array.
		return this;
	}

	private IndexOutOfBoundsException outOfBounds(final int position) {
		// Returned rather than thrown, so callers write throw outOfBounds(...) and the compiler
		// sees that the branch ends.
		return new IndexOutOfBoundsException("Position " + position + " out of an empty vector");
	}

}

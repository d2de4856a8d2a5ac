/*
 * Wraps a caller-supplied Object[] as a fixed-size vector of boxed values, with reads, writes,
 * fills and copies working directly on that array. Typed writes and fills box their argument: int,
 * float and double inputs become Double, long inputs become Long, and the copyFrom overloads box
 * each element by its source type. Sorting, vector plus and minus, top-K, bottom-K, average,
 * variance, norm and quantile index all throw UnsupportedOperationException. Class loading
 * registers the class and its block marker with VectorBindings.
 */
package com.selsaren.vector.array.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.impl.EmptyVector;
import com.selsaren.vector.impl.ObjectFixedBlockVector;

import java.util.Arrays;
import java.util.Objects;

/**
 * The name underlying is short for "underlying Java array".
 */
public class ArrayObjectVector extends AArrayVector {

	private static final long serialVersionUID = -8750733733922493957L;

	protected static final IAllocationSettings ALLOCATION_SETTINGS = VectorsAllocationSettings.createObject();

	protected final Object[] underlying;

	/**
	 * The array reference is kept without copying, so later writes through either side are seen by
	 * both.
	 */
	public ArrayObjectVector(final Object[] underlying) {
		this.underlying = Objects.requireNonNull(underlying, "Null value cannot be wrapped.");
	}

	public static ArrayObjectVector of(final Object... values) {
		return new ArrayObjectVector(values);
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return ALLOCATION_SETTINGS;
	}

	@Override
	public int getComponentType() {
		return ALLOCATION_SETTINGS.getComponentType();
	}

	public Object[] getUnderlying() {
		return this.underlying;
	}

	/**
	 * Not supported on Object vector.
	 */
	@Override
	public ITransientVector sort() {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	/**
	 * Not supported on Object vector.
	 */
	@Override
	public void sortInPlace() {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	/**
	 * Not supported on Object vector.
	 */
	@Override
	public void plus(final IVector vector) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	/**
	 * Not supported on Object vector.
	 */
	@Override
	public void minus(final IVector vector) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public int size() {
		return this.underlying.length;
	}

	@Override
	public Object read(final int index) {
		return this.underlying[index];
	}

	/*
	 * MODIFICATION
	 */

	@Override
	public void write(final int index, final Object dst) {
		this.underlying[index] = dst;
	}

	@Override
	public void writeDouble(final int index, final double value) {
		// Double writes are stored boxed as Double.
		this.underlying[index] = value;
	}

	@Override
	public void writeFloat(final int index, final float value) {
		this.writeDouble(index, value);
	}

	@Override
	public void writeLong(final int index, final long value) {
		this.underlying[index] = value;
	}

	@Override
	public void writeInt(final int index, final int value) {
		// Routing through writeDouble stores ints as Double, so writeInt(0, 3) followed by read(0)
		// gives 3.0, not an Integer.
		this.writeDouble(index, value);
	}

	@Override
	public void fillInt(final int value) {
		this.fillDouble(value);
	}

	@Override
	public void fillInt(final int position, final int lgth, final int v) {
		this.fillDouble(position, lgth, v);
	}

	@Override
	public void fillLong(final long value) {
		// Arrays.fill puts the same Long instance into every slot in range.
		Arrays.fill(this.underlying, Long.valueOf(value));
	}

	@Override
	public void fillLong(final int position, final int lgth, final long v) {
		Arrays.fill(this.underlying, position, position + lgth, Long.valueOf(v));
	}

	@Override
	public void fillFloat(final float value) {
		this.fillDouble(value);
	}

	@Override
	public void fillFloat(final int position, final int lgth, final float v) {
		this.fillDouble(position, lgth, v);
	}

	@Override
	public void fillDouble(final double value) {
		Arrays.fill(this.underlying, Double.valueOf(value));
	}

	@Override
	public void fillDouble(final int position, final int lgth, final double v) {
		Arrays.fill(this.underlying, position, position + lgth, Double.valueOf(v));
	}

	@Override
	public void copyFrom(final IVector vector) {
		final int lgth = vector.size();
		for (int i = 0; i < lgth; i++) {
			this.underlying[i] = vector.read(i);
		}
	}

	@Override
	public void copyFrom(final float[] src) {
		final int lgth = src.length;
		for (int i = 0; i < lgth; i++) {
			this.underlying[i] = src[i];
		}
	}

	@Override
	public void copyFrom(final long[] src) {
		final int lgth = src.length;
		for (int i = 0; i < lgth; i++) {
			this.underlying[i] = src[i];
		}
	}

	/**
	 * Unlike writeInt, which stores Double, this loop autoboxes each element as Integer, so read
	 * then returns Integer values.
	 */
	@Override
	public void copyFrom(final int[] src) {
		final int lgth = src.length;
		for (int i = 0; i < lgth; i++) {
			this.underlying[i] = src[i];
		}
	}

	/*
	 * AGGREGATION
	 */

	/** @see Arrays#hashCode(Object[]) */
	@Override
	public int hashCode() {
		return this.hashCode(0, this.underlying.length);
	}

	/**
	 * Same formula as Arrays.hashCode over the window, with null elements counting as 0; a window
	 * holding only null gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode(final int position, final int length) {
		int result = 1;
		for (int i = 0, index = position; i < length; i++, index++) {
			final Object el = this.underlying[index];
			final int bits = el == null ? 0 : el.hashCode();
			result = 31 * result + bits;
		}
		return result;
	}

	/*
	 * OPERATION
	 */

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		// A zero length returns the shared empty vector before checkIndex runs, so start is not
		// checked then; other windows are views backed by this vector.
		if (length == 0) {
			return EmptyVector.emptyVector(this.getComponentType());
		} else {
			this.checkIndex(start, length);
			return new ObjectFixedBlockVector<>(this, start, length);
		}
	}

	@Override
	public void reverse() {
		QfsArrays.reverse(this.underlying);
	}

	@Override
	public IVector cloneOnHeap() {
		// The vector built here wraps whatever array toArray returns.
		return new ArrayObjectVector(this.toArray());
	}

	/*
	 * CUSTOM
	 */

	/**
	 * Not supported on Object vector.
	 */
	@Override
	public IPrimitiveIterator topK(final int k) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	/**
	 * Not supported on Object vector.
	 */
	@Override
	public IPrimitiveIterator bottomK(final int k) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	/**
	 * Not supported on Object vector.
	 */
	@Override
	public int[] topKIndices(final int position, final int lgth, final int k) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	/**
	 * Not supported on Object vector.
	 */
	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public double average() {
		throw new UnsupportedOperationException("This method is not implemented for the vector " + this.getClass().getName());
	}

	@Override
	public double variance() {
		throw new UnsupportedOperationException("This method is not implemented for the vector " + this.getClass().getName());
	}

	@Override
	protected double squaredEuclideanNorm() {
		throw new UnsupportedOperationException("This method is not implemented for the vector " + this.getClass().getName());
	}

	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {
		throw new UnsupportedOperationException("This method is not implemented for the vector " + this.getClass().getName());
	}

	/*
	 * BINDING
	 */

	private static final int BINDING_ID = VectorBindings.addVectorClass(ArrayObjectVector.class);

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	/**
	 * Empty marker type, present only so it can be registered with VectorBindings for the block
	 * binding id.
	 */
	public static class ArrayObjectVectorBlock {
	}

	private static final int BLOCK_BINDING_ID = VectorBindings.addVectorClass(ArrayObjectVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return BLOCK_BINDING_ID;
	}

	@Override
	protected long getArrayFootPrint() {
		// Measures only the reference array by its length, not the objects the slots point to.
		return AMemoryStatistic.arrayHeapFootPrint(Object.class, this.underlying.length);
	}

}

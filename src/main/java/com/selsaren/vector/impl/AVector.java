package com.selsaren.vector.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.store.Types;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Base of the vectors.
 * <p>
 * The operations between two vectors go through the binding {@link VectorBindings} holds for
 * their two classes. The operations on the whole vector run the ranged operation of the vector
 * over all its values, and the conversions read and write the values one by one.
 */
public abstract class AVector implements IVector {

	private static final long serialVersionUID = 1L;

	/** Number of values {@link #toString()} prints. */
	protected static final int MAX_PRINTED_VALUES = 20;

	// Operations between two vectors

	@Override
	public void copyFrom(final IVector vector) {
		// this is always passed first, as the vector the binding changes, and the binding is
		// chosen from both vectors.
		VectorBindings.getBinding(this, vector).copyFrom(this, vector);
	}

	@Override
	public void plus(final IVector vector) {
		VectorBindings.getBinding(this, vector).plus(this, vector);
	}

	@Override
	public void plusPositiveValues(final IVector vector) {
		VectorBindings.getBinding(this, vector).plusPositiveValues(this, vector);
	}

	@Override
	public void plusNegativeValues(final IVector vector) {
		VectorBindings.getBinding(this, vector).plusNegativeValues(this, vector);
	}

	@Override
	public void minus(final IVector vector) {
		VectorBindings.getBinding(this, vector).minus(this, vector);
	}

	@Override
	public void minusPositiveValues(final IVector vector) {
		VectorBindings.getBinding(this, vector).minusPositiveValues(this, vector);
	}

	@Override
	public void minusNegativeValues(final IVector vector) {
		VectorBindings.getBinding(this, vector).minusNegativeValues(this, vector);
	}

	@Override
	public void applyAsDouble(final IVector vector, final DoubleBinaryOperator operator) {
		VectorBindings.getBinding(this, vector).applyAsDouble(this, vector, operator);
	}

	@Override
	public void applyAsFloat(final IVector vector, final FloatBinaryOperator operator) {
		VectorBindings.getBinding(this, vector).applyAsFloat(this, vector, operator);
	}

	@Override
	public void applyAsLong(final IVector vector, final LongBinaryOperator operator) {
		VectorBindings.getBinding(this, vector).applyAsLong(this, vector, operator);
	}

	@Override
	public void applyAsInt(final IVector vector, final IntBinaryOperator operator) {
		VectorBindings.getBinding(this, vector).applyAsInt(this, vector, operator);
	}

	// Copies

	@Override
	public boolean isNull(final int position) {
		// No position is ever null at this level; subclasses that keep nulls must override this.
		return false;
	}

	@Override
	public void copyTo(final Object[] array) {
		// The array length, not size(), sets the count, so the array must not be longer than this
		// vector.
		for (int i = 0; i < array.length; ++i) {
			array[i] = read(i);
		}
	}

	@Override
	public void copyTo(final double[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = readDouble(i);
		}
	}

	@Override
	public void copyTo(final float[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = readFloat(i);
		}
	}

	@Override
	public void copyTo(final long[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = readLong(i);
		}
	}

	@Override
	public void copyTo(final int[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = readInt(i);
		}
	}

	@Override
	public void copyFrom(final Object[] array) {
		// The array length sets how many positions are written, so it must not exceed size().
		for (int i = 0; i < array.length; ++i) {
			write(i, array[i]);
		}
	}

	@Override
	public void copyFrom(final double[] array) {
		for (int i = 0; i < array.length; ++i) {
			writeDouble(i, array[i]);
		}
	}

	@Override
	public void copyFrom(final float[] array) {
		for (int i = 0; i < array.length; ++i) {
			writeFloat(i, array[i]);
		}
	}

	@Override
	public void copyFrom(final long[] array) {
		for (int i = 0; i < array.length; ++i) {
			writeLong(i, array[i]);
		}
	}

	@Override
	public void copyFrom(final int[] array) {
		for (int i = 0; i < array.length; ++i) {
			writeInt(i, array[i]);
		}
	}

	@Override
	public Object[] toArray() {
		// The array is sized by size(), so copyTo reads exactly every value.
		final Object[] array = new Object[size()];
		copyTo(array);
		return array;
	}

	@Override
	public double[] toDoubleArray() {
		final double[] array = new double[size()];
		copyTo(array);
		return array;
	}

	@Override
	public float[] toFloatArray() {
		final float[] array = new float[size()];
		copyTo(array);
		return array;
	}

	@Override
	public long[] toLongArray() {
		final long[] array = new long[size()];
		copyTo(array);
		return array;
	}

	@Override
	public int[] toIntArray() {
		final int[] array = new int[size()];
		copyTo(array);
		return array;
	}

	/**
	 * A vector that cannot be read by position is copied on the heap.
	 */
	@Override
	public IRandomAccessVector toRandomAccessVector() {
		// This vector itself is returned, not a copy, so writes through the result change this
		// vector.
		if (this instanceof IRandomAccessVector) {
			return (IRandomAccessVector) this;
		}
		return (IRandomAccessVector) cloneOnHeap();
	}

	// Operations on the whole vector

	@Override
	public void fillDouble(final double value) {
		// The whole-vector operations run the ranged form over [0, size()).
		fillDouble(0, size(), value);
	}

	@Override
	public void fillFloat(final float value) {
		fillFloat(0, size(), value);
	}

	@Override
	public void fillLong(final long value) {
		fillLong(0, size(), value);
	}

	@Override
	public void fillInt(final int value) {
		fillInt(0, size(), value);
	}

	@Override
	public void scale(final double factor) {
		scale(0, size(), factor);
	}

	@Override
	public void scale(final float factor) {
		scale(0, size(), factor);
	}

	@Override
	public void scale(final long factor) {
		scale(0, size(), factor);
	}

	@Override
	public void scale(final int factor) {
		scale(0, size(), factor);
	}

	@Override
	public void divide(final long divisor) {
		divide(0, size(), divisor);
	}

	@Override
	public void divide(final int divisor) {
		divide(0, size(), divisor);
	}

	@Override
	public void translate(final double value) {
		translate(0, size(), value);
	}

	@Override
	public void translate(final float value) {
		translate(0, size(), value);
	}

	@Override
	public void translate(final long value) {
		translate(0, size(), value);
	}

	@Override
	public void translate(final int value) {
		translate(0, size(), value);
	}

	// Statistics

	@Override
	public double sumDouble() {
		double sum = 0;
		// size() is read once, before the loop.
		for (int i = 0, size = size(); i < size; ++i) {
			sum += readDouble(i);
		}
		return sum;
	}

	@Override
	public float sumFloat() {
		float sum = 0;
		// The sum accumulates in float, so every add rounds to float precision.
		for (int i = 0, size = size(); i < size; ++i) {
			sum += readFloat(i);
		}
		return sum;
	}

	@Override
	public long sumLong() {
		long sum = 0;
		// The long sum wraps on overflow.
		for (int i = 0, size = size(); i < size; ++i) {
			sum += readLong(i);
		}
		return sum;
	}

	@Override
	public int sumInt() {
		int sum = 0;
		// The int sum wraps on overflow; e.g. two values of 2^30 sum to Integer.MIN_VALUE.
		for (int i = 0, size = size(); i < size; ++i) {
			sum += readInt(i);
		}
		return sum;
	}

	@Override
	public double variance() {
		// This is the population variance, the mean square minus the squared mean; e.g. 1, 2, 3
		// give 14 / 3 - 4 = 0.667.
		final double average = average();
		return Vectors.squaredEuclideanNorm(this) / size() - average * average;
	}

	@Override
	public double quantileDouble(final double quantile) {
		// The quantile must lie in (0, 1] for the ranged form to accept it.
		return quantileDouble(0, size(), quantile);
	}

	@Override
	public float quantileFloat(final double quantile) {
		return quantileFloat(0, size(), quantile);
	}

	@Override
	public long quantileLong(final double quantile) {
		return quantileLong(0, size(), quantile);
	}

	@Override
	public int quantileInt(final double quantile) {
		return quantileInt(0, size(), quantile);
	}

	@Override
	public int quantileIndex(final double quantile) {
		return quantileIndex(0, size(), quantile);
	}

	@Override
	public int[] topKIndices(final int k) {
		// The range starts at 0, so the returned indices are positions in this vector.
		return topKIndices(0, size(), k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		return bottomKIndices(0, size(), k);
	}

	/**
	 * Checks that the given position lies in this vector.
	 *
	 * @param index the position
	 * @throws IndexOutOfBoundsException if the position is out of this vector
	 */
	protected void checkIndex(final int index) {
		// Valid positions run from 0 to size() - 1.
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException("Position " + index + " out of vector of size " + size());
		}
	}

	/**
	 * Checks that size values from the given position lie in this vector.
	 *
	 * @param index the first position
	 * @param size the number of values
	 * @return the first position
	 * @throws IndexOutOfBoundsException if the range goes out of this vector
	 */
	public int checkIndex(final int index, final int size) throws IndexOutOfBoundsException {
		// The end is exclusive; e.g. index 3 and size 2 pass on a vector of size 5, since 5 is not
		// above 5.
		if (index < 0 || size < 0 || index + size > size()) {
			throw new IndexOutOfBoundsException("Range [" + index + ", " + index + " + " + size + ") out of vector of size " + size());
		}
		return index;
	}

	/**
	 * The rank, from 1, of the value of the given quantile among length sorted values: the
	 * smallest rank whose share of the values reaches the quantile.
	 *
	 * @param length the number of values
	 * @param quantile the quantile, in (0, 1]
	 * @return the rank, between 1 and length
	 */
	protected int nearestRank(final int length, final double quantile) {
		// For example, length 10 and quantile 0.75 give ceil(7.5) = 8; quantile 0.05 gives
		// ceil(0.5) = 1. The max with 1 keeps the rank at least 1, even for length 0.
		return Math.max(1, (int) Math.ceil(quantile * length));
	}

	// Object methods

	/**
	 * Two vectors are equal when they have the same size and equal values, compared with the
	 * type of the values of this vector.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IVector)) {
			return false;
		}
		final IVector other = (IVector) obj;
		final int size = size();
		if (other.size() != size) {
			return false;
		}
		// Both vectors are read with this vector's type, so the result can depend on which side
		// equals is called on.
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			for (int i = 0; i < size; ++i) {
				if (readInt(i) != other.readInt(i)) {
					return false;
				}
			}
			return true;
		case Types.CONTENT_LONG:
			for (int i = 0; i < size; ++i) {
				if (readLong(i) != other.readLong(i)) {
					return false;
				}
			}
			return true;
		case Types.CONTENT_FLOAT:
			for (int i = 0; i < size; ++i) {
				if (Float.compare(readFloat(i), other.readFloat(i)) != 0) {
					return false;
				}
			}
			return true;
		case Types.CONTENT_DOUBLE:
			for (int i = 0; i < size; ++i) {
				// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
				// matches Double.hashCode.
				if (Double.compare(readDouble(i), other.readDouble(i)) != 0) {
					return false;
				}
			}
			return true;
		default:
			for (int i = 0; i < size; ++i) {
				final Object value = read(i);
				// Two nulls at the same position count as equal.
				if (value == null ? other.read(i) != null : !value.equals(other.read(i))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Combines the hash codes of the values, read with the type of the values of this vector, as
	 * {@link java.util.Arrays#hashCode(double[])} and its siblings do, like the blocks.
	 */
	@Override
	public int hashCode() {
		final int size = size();
		// An empty vector hashes to 1; the int and double folds match the blocks' hashCode over
		// the same values.
		int result = 1;
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			for (int i = 0; i < size; ++i) {
				result = 31 * result + readInt(i);
			}
			return result;
		case Types.CONTENT_LONG:
			for (int i = 0; i < size; ++i) {
				result = 31 * result + Long.hashCode(readLong(i));
			}
			return result;
		case Types.CONTENT_FLOAT:
			for (int i = 0; i < size; ++i) {
				result = 31 * result + Float.hashCode(readFloat(i));
			}
			return result;
		case Types.CONTENT_DOUBLE:
			for (int i = 0; i < size; ++i) {
				result = 31 * result + Double.hashCode(readDouble(i));
			}
			return result;
		default:
			for (int i = 0; i < size; ++i) {
				final Object value = read(i);
				result = 31 * result + (value == null ? 0 : value.hashCode());
			}
			return result;
		}
	}

	@Override
	public String toString() {
		return toString(MAX_PRINTED_VALUES);
	}

	/**
	 * Prints the first values of this vector.
	 *
	 * @param maxPrintNumber the number of values printed at most
	 * @return the printed vector
	 */
	public String toString(final int maxPrintNumber) {
		final int size = size();
		final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
		// For example, size 25 with the default of 20 prints 20 values, then ", ..." and "] (size
		// 25)".
		for (int i = 0; i < size && i < maxPrintNumber; ++i) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(read(i));
		}
		if (size > maxPrintNumber) {
			sb.append(", ...");
		}
		return sb.append("] (size ").append(size).append(')').toString();
	}

}

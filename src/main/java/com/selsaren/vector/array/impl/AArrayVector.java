package com.selsaren.vector.array.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.impl.AVector;

/**
 * Base of the vectors wrapping a Java array.
 * <p>
 * Such a vector is also its own block: the array is on the heap and freed by the garbage
 * collector, so the vector and its block keep no count of their references, and the block is
 * never shared, never garbage and never released.
 */
public abstract class AArrayVector extends AVector implements ITransientVector, IReleasableVector, IBlock {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the memory the wrapped array takes on the heap.
	 *
	 * @return the footprint of the array, in bytes
	 */
	protected abstract long getArrayFootPrint();

	/**
	 * Returns the squared Euclidean norm of this vector.
	 *
	 * @return the sum of the squares of the values
	 */
	protected abstract double squaredEuclideanNorm();

	@Override
	public double variance() {
		final double average = average();
		// The mean of the squares minus the square of the mean: values 1, 2 and 3 give 14/3 - 4 =
		// 2/3.
		return squaredEuclideanNorm() / size() - average * average;
	}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.ON_HEAP;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("Vector")
				.withMemoryFootPrint(0, getArrayFootPrint())
				.withCreatorClasses(getClass())
				.build();
	}

	// The array is its own block.

	@Override
	public int capacity() {
		// The block holds exactly the values of the vector, with no spare room.
		return size();
	}

	/**
	 * The array is identified by its place in memory.
	 */
	@Override
	public int getId() {
		return System.identityHashCode(this);
	}

	/**
	 * A heap array is freed by the garbage collector: it keeps no count of its references.
	 */
	@Override
	public void acquire() {
	}

	/**
	 * A heap array is freed by the garbage collector: it keeps no count of its references.
	 */
	@Override
	public void release(final int version) {
	}

	@Override
	public void acquireReference() {
	}

	@Override
	public void releaseReference() {
	}

	@Override
	public double getPercentGarbage() {
		// Nothing in a heap array is ever garbage.
		return 0;
	}

	@Override
	public void transfer(final int position, final double[] values) {
		// Fills the whole destination array, so position + values.length must not pass the size;
		// each read goes through the typed accessor of the subclass.
		for (int i = 0; i < values.length; ++i) {
			values[i] = readDouble(position + i);
		}
	}

	@Override
	public void transfer(final int position, final float[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = readFloat(position + i);
		}
	}

	@Override
	public void transfer(final int position, final long[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = readLong(position + i);
		}
	}

	@Override
	public void transfer(final int position, final int[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = readInt(position + i);
		}
	}

	@Override
	public void write(final int position, final double[] values) {
		// Writes every element of values from position on, one typed write per element.
		for (int i = 0; i < values.length; ++i) {
			writeDouble(position + i, values[i]);
		}
	}

	@Override
	public void write(final int position, final float[] values) {
		for (int i = 0; i < values.length; ++i) {
			writeFloat(position + i, values[i]);
		}
	}

	@Override
	public void write(final int position, final long[] values) {
		for (int i = 0; i < values.length; ++i) {
			writeLong(position + i, values[i]);
		}
	}

	@Override
	public void write(final int position, final int[] values) {
		for (int i = 0; i < values.length; ++i) {
			writeInt(position + i, values[i]);
		}
	}

	@Override
	public void fillDouble(final int start, final int length, final double value) {
		// Covers indices start to start + length - 1; a length of 0 or less writes nothing.
		for (int i = start; i < start + length; ++i) {
			writeDouble(i, value);
		}
	}

	@Override
	public void fillFloat(final int start, final int length, final float value) {
		for (int i = start; i < start + length; ++i) {
			writeFloat(i, value);
		}
	}

	@Override
	public void fillLong(final int start, final int length, final long value) {
		for (int i = start; i < start + length; ++i) {
			writeLong(i, value);
		}
	}

	@Override
	public void fillInt(final int start, final int length, final int value) {
		for (int i = start; i < start + length; ++i) {
			writeInt(i, value);
		}
	}

	@Override
	public void scale(final int start, final int length, final double factor) {
		for (int i = start; i < start + length; ++i) {
			// In place: each value is read and rewritten through the typed accessors.
			writeDouble(i, readDouble(i) * factor);
		}
	}

	@Override
	public void scale(final int start, final int length, final float factor) {
		for (int i = start; i < start + length; ++i) {
			writeFloat(i, readFloat(i) * factor);
		}
	}

	@Override
	public void scale(final int start, final int length, final long factor) {
		for (int i = start; i < start + length; ++i) {
			// Long products wrap on overflow, as Java long arithmetic does.
			writeLong(i, readLong(i) * factor);
		}
	}

	@Override
	public void scale(final int start, final int length, final int factor) {
		for (int i = start; i < start + length; ++i) {
			// Int products wrap on overflow: 2^30 scaled by 4 gives 0.
			writeInt(i, readInt(i) * factor);
		}
	}

	@Override
	public void divide(final int start, final int length, final long divisor) {
		for (int i = start; i < start + length; ++i) {
			// The quotient is computed as a double even for a long divisor: 7 / 2 gives 3.5, and a
			// divisor of 0 gives infinity or NaN instead of throwing.
			writeDouble(i, readDouble(i) / divisor);
		}
	}

	@Override
	public void divide(final int start, final int length, final int divisor) {
		for (int i = start; i < start + length; ++i) {
			// As with a long divisor, the quotient is computed as a double.
			writeDouble(i, readDouble(i) / divisor);
		}
	}

	@Override
	public void translate(final int start, final int length, final double value) {
		for (int i = start; i < start + length; ++i) {
			writeDouble(i, readDouble(i) + value);
		}
	}

	@Override
	public void translate(final int start, final int length, final float value) {
		for (int i = start; i < start + length; ++i) {
			writeFloat(i, readFloat(i) + value);
		}
	}

	@Override
	public void translate(final int start, final int length, final long value) {
		for (int i = start; i < start + length; ++i) {
			// Long sums wrap on overflow.
			writeLong(i, readLong(i) + value);
		}
	}

	@Override
	public void translate(final int start, final int length, final int value) {
		for (int i = start; i < start + length; ++i) {
			writeInt(i, readInt(i) + value);
		}
	}

	/**
	 * Only vectors of numbers have greatest values.
	 */
	@Override
	public IPrimitiveIterator topK(final int offset, final int length, final int k) {
		throw new UnsupportedOperationException("topK is not supported by " + getClass().getName());
	}

	/**
	 * Only vectors of numbers have smallest values.
	 */
	@Override
	public IPrimitiveIterator bottomK(final int offset, final int length, final int k) {
		throw new UnsupportedOperationException("bottomK is not supported by " + getClass().getName());
	}

	@Override
	public double quantileDouble(final int offset, final int length, final double quantile) {
		// Each content type relies on a subclass overriding the typed method it is sent to, since
		// the base typed forms call back into quantileDouble.
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			return quantileInt(offset, length, quantile);
		case Types.CONTENT_LONG:
			return quantileLong(offset, length, quantile);
		case Types.CONTENT_FLOAT:
			return quantileFloat(offset, length, quantile);
		default:
			throw new UnsupportedOperationException("quantileDouble is not supported by " + getClass().getName());
		}
	}

	@Override
	public float quantileFloat(final int offset, final int length, final double quantile) {
		// Narrows the double result; a subclass overrides this or quantileDouble, as each base
		// form calls the other.
		return (float) quantileDouble(offset, length, quantile);
	}

	@Override
	public long quantileLong(final int offset, final int length, final double quantile) {
		return (long) quantileDouble(offset, length, quantile);
	}

	@Override
	public int quantileInt(final int offset, final int length, final double quantile) {
		return (int) quantileDouble(offset, length, quantile);
	}

}

/*
 * Wraps another vector behind a read-only view: size, component type, allocation, reference
 * counting, collection and memory statistics go straight to the wrapped vector, while the write
 * methods inherited from AReadOnlyVector throw. Copying to the heap, hashing and averaging read
 * elements through toRandomAccessVector and branch on the content type of the component type. Only
 * int, long, float and double content is accepted, and any other content type throws
 * IllegalArgumentException.
 */
package com.selsaren.vector.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.Types;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IDelegateVector;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

/**
 *
 * A read only {@link IVector} that delegate all its calls to an other {@link IVector}.
 *
 *
 */
public abstract class ADelegateReadOnlyVector extends AReadOnlyVector implements IReleasableVector, IDelegateVector {

	private static final long serialVersionUID = 5170529138739631793L;

	/** The vector to which all the calls are delegated */
	protected final IReleasableVector underlying;

	/**
	 *
	 * @param underlying the vector to which all calls are delegated.
	 */
	protected ADelegateReadOnlyVector(IVector underlying) {
		super();
		// Only IReleasableVector is accepted because the reference counting and collect calls are
		// forwarded to it. A null argument fails this test, and building the message then throws
		// NullPointerException when it reads the argument's class.
		if (underlying instanceof IReleasableVector) {
			this.underlying = (IReleasableVector) underlying;
		} else {
			throw new IxdaRoRuntimeException("Wrapped vector must implement " + IReleasableVector.class.getSimpleName()
					+ ". The input is of type " + underlying.getClass().getSimpleName());
		}
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public int getComponentType() {
		return this.underlying.getComponentType();
	}

	@Override
	public void acquireReference() {
		this.underlying.acquireReference();
	}

	@Override
	public void releaseReference() {
		this.underlying.releaseReference();
	}

	@Override
	public void collect() {
		this.underlying.collect();
	}

	@Override
	public IVector getUnderlying() {
		return this.underlying;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The wrapped vector's statistic is attached as the only child, under this wrapper's
		// class.
		return new DefaultMemoryStatistic.Builder().withChild(this.underlying.getMemoryStatistic()).withCreatorClasses(this.getClass()).build();
	}

	/**
	 * Builds an array-backed vector of the kind matching the content type, filled from the
	 * matching toXxxArray call.
	 */
	@Override
	public IVector cloneOnHeap() {
		// content types: 48 int, 64 long, 80 float, 96 double
		switch (Types.getContentType(getComponentType())) {
		case 48:
			return new ArrayIntegerVector(toIntArray());
		case 64:
			return new ArrayLongVector(toLongArray());
		case 96:
			return new ArrayDoubleVector(toDoubleArray());
		case 80:
			return new ArrayFloatVector(toFloatArray());
		default:
			throw new IllegalArgumentException("Negative vectors can only wrap number vectors, was" + this.underlying);
		}

	}

	@Override
	public int hashCode() {

		IRandomAccessVector v = toRandomAccessVector();
		final int size = size();

		int result = 1;
		// Same recurrence as java.util.Arrays.hashCode on the matching primitive array: start at 1
		// and fold each element in as 31 * result + element hash. For int values 2 and 3 this
		// gives 31 * (31 * 1 + 2) + 3 = 1026.
		switch (Types.getContentType(getComponentType())) {
		case 48:
			for (int i = 0; i < size; i++) {
				int val = v.readInt(i);
				result = 31 * result + val;
			}
			break;
		case 64:
			for (int i = 0; i < size; i++) {
				long val = v.readLong(i);
				// Longs fold their high and low 32 bits with XOR, as Long.hashCode does. Doubles
				// do the same on their IEEE bits, and floats add their int bits directly.
				final int hashcode = (int) (val ^ (val >>> 32));
				result = 31 * result + hashcode;
			}
			break;
		case 96:
			for (int i = 0; i < size; i++) {
				double val = v.readDouble(i);
				final long bits = Double.doubleToLongBits(val);
				final int hashcode = (int) (bits ^ (bits >>> 32));
				result = 31 * result + hashcode;
			}
			break;
		case 80:
			for (int i = 0; i < size; i++) {
				float val = v.readFloat(i);
				final int bits = Float.floatToIntBits(val);
				result = 31 * result + bits;
			}
			break;
		default:
			throw new IllegalArgumentException("Negative vectors can only wrap number vectors, was" + this.underlying);
		}
		return result;
	}

	@Override
	public double average() {
		IRandomAccessVector v = toRandomAccessVector();
		final int size = size();

		// Every element is widened to double before it is added, so long values beyond 2^53 lose
		// precision in the sum.
		double sum = 0D;
		switch (Types.getContentType(getComponentType())) {
		case 48:
			for (int i = 0; i < size; i++) {
				sum += v.readInt(i);
			}
			break;
		case 64:
			for (int i = 0; i < size; i++) {
				sum += v.readLong(i);
			}
			break;
		case 96:
			for (int i = 0; i < size; i++) {
				sum += v.readDouble(i);
			}
			break;
		case 80:
			for (int i = 0; i < size; i++) {
				sum += v.readFloat(i);
			}
			break;
		default:
			throw new IllegalArgumentException("Negative vectors can only wrap number vectors, was" + this.underlying);
		}
		// For an empty vector the loops do nothing, so 0.0 / 0 gives NaN.
		return sum / size();
	}

	@Override
	public AllocationType getAllocation() {
		return this.underlying.getAllocation();
	}

}

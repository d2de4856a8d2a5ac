/*
 * Exposes a number vector through a read-only view whose values are the absolute values of the
 * wrapped one, computed on each read. Each primitive read applies Math.abs to the underlying read.
 * The boxed read returns the original Number when it is not negative and a boxed negation
 * otherwise. Sorting, ranking and quantile operations first copy the absolute values into a fresh
 * heap array vector of the underlying's primitive type and run there, so each such call costs a
 * full copy. Sub-vectors and random-access views wrap the matching view of the underlying, and a
 * binding registered at class load routes plus and minus to the wrapped vector.
 */
package com.selsaren.vector.impl;

import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.binding.impl.GenericVectorBinding;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;

/**
 * Read only vector returning the absolute values of an underlying number vector.
 */
public class AbsVector extends ADelegateReadOnlyVector {

	/** Serial version id */
	private static final long serialVersionUID = 50801L;

	/** reference to this binding id */
	protected static final int BINDING_ID = VectorBindings.addVectorClass(AbsVector.class);

	static {
		// Registers the same binding instance for this class against sixteen storage classes: the
		// array vector, array block, direct block and buffer block for each of double, float, long
		// and int. Static initializers run in textual order, so BINDING_ID is already assigned
		// when this block runs.
		VectorBindings.addVectorBinding(AbsVector.class, ArrayDoubleVector.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, ArrayDoubleVector.ArrayDoubleVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, DirectDoubleVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, BufferDoubleVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, ArrayFloatVector.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, ArrayFloatVector.ArrayFloatVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, DirectFloatVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, BufferFloatVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, ArrayLongVector.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, ArrayLongVector.ArrayLongVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, DirectLongVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, BufferLongVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, ArrayIntegerVector.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, ArrayIntegerVector.ArrayIntegerVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, DirectIntegerVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
		VectorBindings.addVectorBinding(AbsVector.class, BufferIntegerVectorBlock.class, AbsVectorBinding.BINDING_INSTANCE);
	}

	/**
	 * Creates a read only vector out of <code>underlying</code>.
	 *
	 * @param underlying The vector to wrap
	 */
	public AbsVector(final IVector underlying) {
		// The delegate is set before the check, but a rejected vector still makes construction
		// fail with IllegalArgumentException. The four accepted codes are the ones
		// cloneAsTransient maps to int, long, float and double arrays; any other content type is
		// refused here.
		super(underlying);
		switch (Types.getContentType(underlying.getComponentType())) {
		case 48:
		case 64:
		case 80:
		case 96:
			return;
		default:
			throw new IllegalArgumentException("Abs vectors can only wrap number vectors, was "+underlying);
		}
	}

	@Override
	public Object read(final int position) {
		// The sign test uses doubleValue. For example, an Integer -5 fails it and is replaced by
		// its boxed negation, while 7 is returned as the same object.
		final Number n = (Number) underlying.read(position);
		return n.doubleValue() >= 0 ? n : getOppositeObject(n);
	}

	@Override
	public double readDouble(final int position) {
		return Math.abs(underlying.readDouble(position));
	}

	@Override
	public float readFloat(final int position) {
		return Math.abs(underlying.readFloat(position));
	}

	@Override
	public long readLong(final int position) {
		return Math.abs(underlying.readLong(position));
	}

	@Override
	public int readInt(final int position) {
		return Math.abs(underlying.readInt(position));
	}

	/**
	 * Negates n in the primitive type chosen by this vector's component type and autoboxes the
	 * result, so -5 read from an int vector comes back as Integer 5.
	 */
	protected Object getOppositeObject(final Number n) {
		switch (Types.getContentType(getComponentType())) {
		case 48:
			return -n.intValue();
		case 64:
			return -n.longValue();
		case 80:
			return -n.floatValue();
		case 96:
			return -n.doubleValue();
		default:
			throw new IllegalArgumentException("Abs vectors can only wrap number vectors, was "+underlying);
		}
	}

	/**
	 * Builds a new mutable heap array vector of the underlying's primitive type from this view's
	 * own to*Array result. The caller owns it, and later changes to the copy do not reach the
	 * underlying vector.
	 */
	protected ITransientVector cloneAsTransient() {
		switch (Types.getContentType(underlying.getComponentType())) {
		case 48:
			return new ArrayIntegerVector(toIntArray());
		case 64:
			return new ArrayLongVector(toLongArray());
		case 80:
			return new ArrayFloatVector(toFloatArray());
		case 96:
			return new ArrayDoubleVector(toDoubleArray());
		default:
			throw new IllegalStateException("Underlying structures should be a number vector, was "+underlying);
		}
	}

	// Read only methods

	@Override
	public ITransientVector sort() {
		final ITransientVector res = cloneAsTransient();
		// Sorting happens on the private copy, so the underlying stays untouched; underlying [-3,
		// 1, 2] yields [1, 2, 3].
		res.sortInPlace();
		return res;
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		// Ranking is by absolute value on a fresh copy that keeps element order. For [-5, 4, 1]
		// with k = 1, the top value is 5, at index 0.
		return cloneAsTransient().topK(k);
	}

	@Override
	public int[] topKIndices(final int k) {
		return cloneAsTransient().topKIndices(k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		return cloneAsTransient().bottomK(k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		return cloneAsTransient().bottomKIndices(k);
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		// Wraps the underlying's random-access view instead of copying, so absolute values are
		// still computed on each read.
		return new AbsRandomAccessVector(underlying.toRandomAccessVector());
	}

	// Reducers

	@Override
	public double variance() {
		final double average = average();
		// Computes the mean of squares minus the squared mean. Squaring makes the norm of the
		// absolute values equal to the norm of the raw values. For underlying [-1, 3], average
		// gives 2 and the squared norm is 10, so the result is 10/2 - 4 = 1.
		return Vectors.squaredEuclideanNorm(this) / size() - average*average;
	}

	@Override
	public double quantileDouble(final double r) {
		// Every quantile call copies the whole vector before computing, so repeated calls repeat
		// the copy.
		return cloneAsTransient().quantileDouble(r);
	}

	@Override
	public float quantileFloat(final double r) {
		return cloneAsTransient().quantileFloat(r);
	}

	@Override
	public long quantileLong(final double r) {
		return cloneAsTransient().quantileLong(r);
	}

	@Override
	public int quantileInt(final double r) {
		return cloneAsTransient().quantileInt(r);
	}

	@Override
	public int quantileIndex(final double r) {
		return cloneAsTransient().quantileIndex(r);
	}

	// IAccessor methods

	@Override
	public IVector subVector(final int start, final int length) {
		// The sub-range stays a lazy abs view over the same range of the underlying.
		return new AbsVector(underlying.subVector(start, length));
	}

	@Override
	public void copyTo(final double[] dst) {
		// The underlying first fills dst with raw values; then every negative slot of dst is
		// negated in place, so -2.5 becomes 2.5.
		underlying.copyTo(dst);
		for (int i=0;i<dst.length;i++) {
			if (dst[i] < 0) {
				dst[i] = -dst[i];
			}
		}
	}

	@Override
	public void copyTo(final float[] dst) {
		underlying.copyTo(dst);
		for (int i=0;i<dst.length;i++) {
			if (dst[i] < 0) {
				dst[i] = -dst[i];
			}
		}
	}

	@Override
	public void copyTo(final long[] dst) {
		underlying.copyTo(dst);
		for (int i=0;i<dst.length;i++) {
			if (dst[i] < 0) {
				dst[i] = -dst[i];
			}
		}
	}

	@Override
	public void copyTo(final int[] dst) {
		underlying.copyTo(dst);
		for (int i=0;i<dst.length;i++) {
			if (dst[i] < 0) {
				dst[i] = -dst[i];
			}
		}
	}

	@Override
	public int getBindingId() {
		// Returns the id this class received from VectorBindings.addVectorClass when it was
		// loaded.
		return BINDING_ID;
	}

	/**
	 * Random-access variant of the abs view. Its constructor accepts only an IRandomAccessVector,
	 * so the cast in subVector holds.
	 */
	protected static class AbsRandomAccessVector extends AbsVector implements IRandomAccessVector {

		/** Serial version id */
		private static final long serialVersionUID = 50801L;

		public AbsRandomAccessVector(final IRandomAccessVector underlying) {
			super(underlying);
		}

		@Override
		public IRandomAccessVector subVector(final int start, final int length) {
			// Wraps the underlying's random-access sub-range, so chained subVector calls keep
			// random access.
			return new AbsRandomAccessVector(((IRandomAccessVector) underlying).subVector(start, length));
		}

	}

	/**
	 * Casts the right operand to AbsVector and maps plus and minus onto the sign-filtered
	 * operations of left, applied to the wrapped vector.
	 */
	protected static class AbsVectorBinding extends GenericVectorBinding {

		protected static final AbsVectorBinding BINDING_INSTANCE = new AbsVectorBinding();

		@Override
		public void plus(final IVector left, final IVector right) {
			// Adding |u| is split by sign: positive entries of u are added as they are, and
			// subtracting the negative entries adds their magnitude. For u = [2, -3], index 0
			// gains 2 and index 1 gains 3.
			left.plusPositiveValues(((AbsVector) right).underlying);
			left.minusNegativeValues(((AbsVector) right).underlying);
		}

		@Override
		public void plusPositiveValues(final IVector left, final IVector right) {
			// Zeros add nothing, so running the full plus gives the same result as adding only the
			// positive values.
			plus(left, right); // Abs only returns non-negative values
		}

		@Override
		public void plusNegativeValues(final IVector left, final IVector right) {
			// No-op: Abs cannot return negative values
		}

		@Override
		public void minus(final IVector left, final IVector right) {
			// Mirrors plus: positive entries of u are subtracted, and adding the negative entries
			// subtracts their magnitude. For u = [2, -3], index 0 drops by 2 and index 1 drops by
			// 3.
			left.minusPositiveValues(((AbsVector) right).underlying);
			left.plusNegativeValues(((AbsVector) right).underlying);
		}

		@Override
		public void minusPositiveValues(final IVector left, final IVector right) {
			minus(left, right); // Abs only returns non-negative values
		}

		@Override
		public void minusNegativeValues(final IVector left, final IVector right) {
			// No-op: Abs cannot return negative values
		}
	}

}

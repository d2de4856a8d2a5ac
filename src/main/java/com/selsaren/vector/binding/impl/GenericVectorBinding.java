package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorBinding;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * A binding between any two vectors: the values are read and written one by one, with the type
 * of the values of the left vector, the one written.
 */
public class GenericVectorBinding implements IVectorBinding {

	/** The shared instance. */
	public static final GenericVectorBinding INSTANCE = new GenericVectorBinding();

	/**
	 * Which values of the right vector an addition takes.
	 */
	protected enum Sign {
		/** Every value. */
		ALL,
		/** The values above zero. */
		POSITIVE,
		/** The values below zero. */
		NEGATIVE;

		/**
		 * Ints and longs are widened to double here, which keeps their sign. NaN fails both
		 * comparisons, so only ALL takes it; 0 and -0.0 are taken by neither POSITIVE nor
		 * NEGATIVE.
		 */
		boolean accepts(final double value) {
			switch (this) {
			case POSITIVE:
				return value > 0;
			case NEGATIVE:
				return value < 0;
			default:
				return true;
			}
		}
	}

	@Override
	public void plus(final IVector target, final IVector vector) {
		add(target, vector, Sign.ALL, false);
	}

	@Override
	public void plusPositiveValues(final IVector target, final IVector vector) {
		add(target, vector, Sign.POSITIVE, false);
	}

	@Override
	public void plusNegativeValues(final IVector target, final IVector vector) {
		add(target, vector, Sign.NEGATIVE, false);
	}

	@Override
	public void minus(final IVector target, final IVector vector) {
		add(target, vector, Sign.ALL, true);
	}

	@Override
	public void minusPositiveValues(final IVector target, final IVector vector) {
		add(target, vector, Sign.POSITIVE, true);
	}

	@Override
	public void minusNegativeValues(final IVector target, final IVector vector) {
		add(target, vector, Sign.NEGATIVE, true);
	}

	/**
	 * Adds to the target the values of the vector the sign accepts, or subtracts them.
	 */
	protected void add(final IVector target, final IVector vector, final Sign sign, final boolean subtract) {
		// The size is the one of the vector read. Values of a longer target past that size are
		// left untouched.
		final int size = checkSizes(target, vector);
		// The component type of the target picks the read and add methods, so the values of the
		// vector are read as the type of the target.
		switch (Types.getContentType(target.getComponentType())) {
		case Types.CONTENT_INT:
			for (int i = 0; i < size; ++i) {
				final int value = vector.readInt(i);
				if (sign.accepts(value)) {
					target.addInt(i, subtract ? -value : value);
				}
			}
			break;
		case Types.CONTENT_LONG:
			for (int i = 0; i < size; ++i) {
				final long value = vector.readLong(i);
				if (sign.accepts(value)) {
					target.addLong(i, subtract ? -value : value);
				}
			}
			break;
		case Types.CONTENT_FLOAT:
			for (int i = 0; i < size; ++i) {
				final float value = vector.readFloat(i);
				if (sign.accepts(value)) {
					target.addFloat(i, subtract ? -value : value);
				}
			}
			break;
		case Types.CONTENT_DOUBLE:
			for (int i = 0; i < size; ++i) {
				final double value = vector.readDouble(i);
				if (sign.accepts(value)) {
					target.addDouble(i, subtract ? -value : value);
				}
			}
			break;
		default:
			// Vectors of non-numeric types are rejected before any value is written.
			throw new UnsupportedOperationException("Only vectors of numbers can be added: " + target.getClass().getName());
		}
	}

	@Override
	public void copyFrom(final IVector targetImpl, final IVector sourceImpl) {
		final int size = checkSizes(targetImpl, sourceImpl);
		switch (Types.getContentType(targetImpl.getComponentType())) {
		case Types.CONTENT_INT:
			for (int i = 0; i < size; ++i) {
				targetImpl.writeInt(i, sourceImpl.readInt(i));
			}
			break;
		case Types.CONTENT_LONG:
			for (int i = 0; i < size; ++i) {
				targetImpl.writeLong(i, sourceImpl.readLong(i));
			}
			break;
		case Types.CONTENT_FLOAT:
			for (int i = 0; i < size; ++i) {
				targetImpl.writeFloat(i, sourceImpl.readFloat(i));
			}
			break;
		case Types.CONTENT_DOUBLE:
			for (int i = 0; i < size; ++i) {
				targetImpl.writeDouble(i, sourceImpl.readDouble(i));
			}
			break;
		// Any other component type is copied as objects, one value at a time.
		default:
			for (int i = 0; i < size; ++i) {
				targetImpl.write(i, sourceImpl.read(i));
			}
		}
	}

	/**
	 * The result is written back into reference: each value is combined with the value of array at
	 * the same index.
	 */
	@Override
	public void applyAsDouble(final IVector reference, final IVector array, final DoubleBinaryOperator fma) {
		final int size = checkSizes(reference, array);
		for (int i = 0; i < size; ++i) {
			reference.writeDouble(i, fma.applyAsDouble(reference.readDouble(i), array.readDouble(i)));
		}
	}

	@Override
	public void applyAsFloat(final IVector reference, final IVector array, final FloatBinaryOperator fma) {
		final int size = checkSizes(reference, array);
		for (int i = 0; i < size; ++i) {
			reference.writeFloat(i, fma.applyAsFloat(reference.readFloat(i), array.readFloat(i)));
		}
	}

	@Override
	public void applyAsLong(final IVector reference, final IVector array, final LongBinaryOperator fma) {
		final int size = checkSizes(reference, array);
		for (int i = 0; i < size; ++i) {
			reference.writeLong(i, fma.applyAsLong(reference.readLong(i), array.readLong(i)));
		}
	}

	@Override
	public void applyAsInt(final IVector reference, final IVector array, final IntBinaryOperator fma) {
		final int size = checkSizes(reference, array);
		for (int i = 0; i < size; ++i) {
			reference.writeInt(i, fma.applyAsInt(reference.readInt(i), array.readInt(i)));
		}
	}

	/**
	 * Compares the values as doubles, with {@code ==}.
	 */
	@Override
	public boolean equals(final IVector vector1, final IVector vector2) {
		// Unlike the other operations, sizes must match exactly, and a mismatch returns false
		// instead of throwing.
		final int size = vector1.size();
		if (vector2.size() != size) {
			return false;
		}
		for (int i = 0; i < size; ++i) {
			// Values are compared after widening to double, so NaN never equals itself and 0
			// equals -0.0.
			if (vector1.readDouble(i) != vector2.readDouble(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks that length values from the given position lie in the vector.
	 *
	 * @throws IndexOutOfBoundsException if the range goes out of the vector
	 */
	protected void checkIndex(final IVector vector, final int position, final int length) {
		// The range checked is half-open: position is included and position + length is not.
		if (position < 0 || length < 0 || position + length > vector.size()) {
			throw new IndexOutOfBoundsException("Range [" + position + ", " + position + " + " + length + ") out of vector of size " + vector.size());
		}
	}

	/**
	 * Checks that the written vector can hold the values of the read one.
	 *
	 * @return the number of values to process, the size of the read vector
	 */
	protected int checkSizes(final IVector written, final IVector read) {
		// The written vector may be longer than the read one; only the first size values are
		// processed.
		final int size = read.size();
		if (written.size() < size) {
			throw new IndexOutOfBoundsException("A vector of size " + written.size() + " cannot take the " + size + " values of another vector");
		}
		return size;
	}

}

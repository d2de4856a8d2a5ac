package com.selsaren.chunk;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IVector;

/**
 * Read access to an array of values, addressed by position.
 * <p>
 * Only {@link #read(int)} and {@link #isNull(int)} must be written: the typed reads unbox the
 * value {@link #read(int)} returns. The ranged vector operations are offered by vector blocks
 * only.
 */
public interface IArrayReader {

	/**
	 * Reads the value at the given position.
	 *
	 * @param position the position of the value
	 * @return the value, possibly null
	 */
	Object read(int position);

	/**
	 * Whether the value at the given position is null.
	 *
	 * @param position the position of the value
	 * @return true when no value is held at this position
	 */
	boolean isNull(int position);

	/**
	 * Reads the value at the given position as an int.
	 *
	 * @param position the position of the value
	 * @return the value as an int
	 */
	default int readInt(final int position) {
		// The value must be a Number. A null value throws NullPointerException, so check isNull
		// first. Narrowing follows Number: a double 3.9 reads as 3.
		return ((Number) read(position)).intValue();
	}

	/**
	 * Reads the value at the given position as a long.
	 *
	 * @param position the position of the value
	 * @return the value as a long
	 */
	default long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	/**
	 * Reads the value at the given position as a float.
	 *
	 * @param position the position of the value
	 * @return the value as a float
	 */
	default float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}

	/**
	 * Reads the value at the given position as a double.
	 *
	 * @param position the position of the value
	 * @return the value as a double
	 */
	default double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	/**
	 * Reads the value at the given position as a boolean.
	 *
	 * @param position the position of the value
	 * @return the value as a boolean
	 */
	default boolean readBoolean(final int position) {
		// Unboxing a null throws NullPointerException, and a value that is not a Boolean throws
		// ClassCastException.
		return (Boolean) read(position);
	}

	/**
	 * Reads the vector at the given position.
	 *
	 * @param position the position of the value
	 * @return the vector, or null
	 */
	default IVector readVector(final int position) {
		// Unlike the typed reads, a null value is returned as null without any exception.
		return (IVector) read(position);
	}

	/**
	 * Copies the value at the given position into the given cell.
	 *
	 * @param position the position of the value
	 * @param cell the cell written
	 */
	default void copyInto(final int position, final IWritableCell cell) {
		// isNull is asked, rather than comparing read to null, so the cell follows whatever the
		// array reports as null.
		if (isNull(position)) {
			cell.writeNull();
		} else {
			cell.write(read(position));
		}
	}

	/**
	 * The k greatest values among length values from the given offset.
	 */
	default IPrimitiveIterator topK(final int offset, final int length, final int k) {
		// The ranged operations throw unless a vector block overrides them. Callers must not rely
		// on them for other arrays.
		throw unsupported("topK");
	}

	/**
	 * The k smallest values among length values from the given offset.
	 */
	default IPrimitiveIterator bottomK(final int offset, final int length, final int k) {
		throw unsupported("bottomK");
	}

	/**
	 * The indices, relative to offset, of the k greatest values among length values.
	 */
	default int[] topKIndices(final int offset, final int length, final int k) {
		throw unsupported("topKIndices");
	}

	/**
	 * The indices, relative to offset, of the k smallest values among length values.
	 */
	default int[] bottomKIndices(final int offset, final int length, final int k) {
		throw unsupported("bottomKIndices");
	}

	/** The quantile of length values from the given offset, as a double. */
	default double quantileDouble(final int offset, final int length, final double quantile) {
		throw unsupported("quantileDouble");
	}

	/** The quantile of length values from the given offset, as a float. */
	default float quantileFloat(final int offset, final int length, final double quantile) {
		throw unsupported("quantileFloat");
	}

	/** The quantile of length values from the given offset, as a long. */
	default long quantileLong(final int offset, final int length, final double quantile) {
		throw unsupported("quantileLong");
	}

	/** The quantile of length values from the given offset, as an int. */
	default int quantileInt(final int offset, final int length, final double quantile) {
		throw unsupported("quantileInt");
	}

	/** The index, relative to offset, of the quantile of length values from the given offset. */
	default int quantileIndex(final int offset, final int length, final double quantile) {
		throw unsupported("quantileIndex");
	}

	private UnsupportedOperationException unsupported(final String operation) {
		// getClass is that of the implementing object, so the message names the concrete array
		// class, not this interface.
		return new UnsupportedOperationException(operation + " is not supported by " + getClass().getName());
	}

}

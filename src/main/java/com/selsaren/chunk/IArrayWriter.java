package com.selsaren.chunk;

import com.ixdaro.util.cells.IReadableCell;

/**
 * Write access to an array of values, addressed by position.
 * <p>
 * Only {@link #write(int, Object)} must be written: the typed writes box their value. Additions
 * and the arithmetic operations on ranges are offered by the arrays that hold numbers.
 */
public interface IArrayWriter {

	/**
	 * Writes the value at the given position.
	 *
	 * @param position the position of the value
	 * @param value the value, possibly null
	 */
	void write(int position, Object value);

	/**
	 * Writes the value of the given cell at the given position.
	 *
	 * @param position the position of the value
	 * @param cell the cell read
	 */
	default void writeFromCell(final int position, final IReadableCell cell) {
		// A null cell is written as null without calling read, whatever read returns on such a
		// cell.
		write(position, cell.isNull() ? null : cell.read());
	}

	/** Writes an int at the given position. */
	default void writeInt(final int position, final int value) {
		// The int is boxed into an Integer before reaching write. That is one allocation per call
		// outside the Integer cache, unless an implementation overrides this.
		write(position, value);
	}

	/** Writes a long at the given position. */
	default void writeLong(final int position, final long value) {
		write(position, value);
	}

	/** Writes a float at the given position. */
	default void writeFloat(final int position, final float value) {
		// write receives a Float, not a Double, so an array storing doubles has to convert it
		// itself.
		write(position, value);
	}

	/** Writes a double at the given position. */
	default void writeDouble(final int position, final double value) {
		write(position, value);
	}

	/** Writes a boolean at the given position. */
	default void writeBoolean(final int position, final boolean value) {
		write(position, value);
	}

	/** Adds an int to the value at the given position. */
	default void addInt(final int position, final int addedValue) {
		// Additions throw unless overridden. Only arrays holding numbers override them.
		throw unsupported("addInt");
	}

	/** Adds a long to the value at the given position. */
	default void addLong(final int position, final long addedValue) {
		throw unsupported("addLong");
	}

	/** Adds a float to the value at the given position. */
	default void addFloat(final int position, final float addedValue) {
		throw unsupported("addFloat");
	}

	/** Adds a double to the value at the given position. */
	default void addDouble(final int position, final double addedValue) {
		throw unsupported("addDouble");
	}

	/** Writes the value at length positions from start. */
	default void fillDouble(final int start, final int length, final double value) {
		// start + length is an int sum. If it overflows to a negative value the loop writes
		// nothing, and a length of zero or less also writes nothing.
		for (int i = start; i < start + length; ++i) {
			// Each position goes through writeDouble, so an override of writeDouble is used here,
			// and otherwise the value is boxed once per position.
			writeDouble(i, value);
		}
	}

	/** Writes the value at length positions from start. */
	default void fillFloat(final int start, final int length, final float value) {
		for (int i = start; i < start + length; ++i) {
			writeFloat(i, value);
		}
	}

	/** Writes the value at length positions from start. */
	default void fillLong(final int start, final int length, final long value) {
		for (int i = start; i < start + length; ++i) {
			writeLong(i, value);
		}
	}

	/** Writes the value at length positions from start. */
	default void fillInt(final int start, final int length, final int value) {
		for (int i = start; i < start + length; ++i) {
			writeInt(i, value);
		}
	}

	/** Multiplies every value by the factor. */
	default void scale(final double factor) {
		// The whole-array and ranged arithmetic throw UnsupportedOperationException by default.
		// Implementations choose which value types they accept.
		throw unsupported("scale");
	}

	/** Multiplies every value by the factor. */
	default void scale(final float factor) {
		throw unsupported("scale");
	}

	/** Multiplies every value by the factor. */
	default void scale(final long factor) {
		throw unsupported("scale");
	}

	/** Multiplies every value by the factor. */
	default void scale(final int factor) {
		throw unsupported("scale");
	}

	/** Multiplies length values from start by the factor. */
	default void scale(final int start, final int length, final double factor) {
		throw unsupported("scale");
	}

	/** Multiplies length values from start by the factor. */
	default void scale(final int start, final int length, final float factor) {
		throw unsupported("scale");
	}

	/** Multiplies length values from start by the factor. */
	default void scale(final int start, final int length, final long factor) {
		throw unsupported("scale");
	}

	/** Multiplies length values from start by the factor. */
	default void scale(final int start, final int length, final int factor) {
		throw unsupported("scale");
	}

	/** Divides every value by the divisor. */
	default void divide(final long divisor) {
		// Division is offered only with long and int divisors. There is no floating-point
		// overload.
		throw unsupported("divide");
	}

	/** Divides every value by the divisor. */
	default void divide(final int divisor) {
		throw unsupported("divide");
	}

	/** Divides length values from start by the divisor. */
	default void divide(final int start, final int length, final long divisor) {
		throw unsupported("divide");
	}

	/** Divides length values from start by the divisor. */
	default void divide(final int start, final int length, final int divisor) {
		throw unsupported("divide");
	}

	/** Adds the value to every value. */
	default void translate(final double value) {
		throw unsupported("translate");
	}

	/** Adds the value to every value. */
	default void translate(final float value) {
		throw unsupported("translate");
	}

	/** Adds the value to every value. */
	default void translate(final long value) {
		throw unsupported("translate");
	}

	/** Adds the value to every value. */
	default void translate(final int value) {
		throw unsupported("translate");
	}

	/** Adds the value to length values from start. */
	default void translate(final int start, final int length, final double value) {
		throw unsupported("translate");
	}

	/** Adds the value to length values from start. */
	default void translate(final int start, final int length, final float value) {
		throw unsupported("translate");
	}

	/** Adds the value to length values from start. */
	default void translate(final int start, final int length, final long value) {
		throw unsupported("translate");
	}

	/** Adds the value to length values from start. */
	default void translate(final int start, final int length, final int value) {
		throw unsupported("translate");
	}

	private UnsupportedOperationException unsupported(final String operation) {
		// getClass is that of the implementing object, so the message names the concrete array
		// class.
		return new UnsupportedOperationException(operation + " is not supported by " + getClass().getName());
	}

}

package com.ixdaro.util.cells;

/**
 * A cell holding a single value that can be written, either as an object or as a primitive.
 */
public interface IWritableCell {

	/**
	 * Writes an object value.
	 *
	 * @param value the value
	 */
	void write(Object value);

	/**
	 * Writes a {@code boolean} value.
	 *
	 * @param value the value
	 */
	void writeBoolean(boolean value);

	/**
	 * Writes an {@code int} value.
	 *
	 * @param value the value
	 */
	void writeInt(int value);

	/**
	 * Writes a {@code long} value.
	 *
	 * @param value the value
	 */
	void writeLong(long value);

	/**
	 * Writes a {@code float} value.
	 *
	 * @param value the value
	 */
	void writeFloat(float value);

	/**
	 * Writes a {@code double} value.
	 *
	 * @param value the value
	 */
	void writeDouble(double value);

	/**
	 * Writes {@code null}.
	 */
	void writeNull();
}

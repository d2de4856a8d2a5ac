package com.ixdaro.util.cells;

/**
 * A cell holding a single value that can be read, either as an object or as a primitive.
 */
public interface IReadableCell {

	/**
	 * Returns whether the cell holds {@code null}.
	 *
	 * @return {@code true} if the value is {@code null}
	 */
	boolean isNull();

	/**
	 * Reads the value as an object.
	 *
	 * @return the value
	 */
	Object read();

	/**
	 * Reads the value as a {@code boolean}.
	 *
	 * @return the value
	 */
	boolean readBoolean();

	/**
	 * Reads the value as an {@code int}.
	 *
	 * @return the value
	 */
	int readInt();

	/**
	 * Reads the value as a {@code long}.
	 *
	 * @return the value
	 */
	long readLong();

	/**
	 * Reads the value as a {@code float}.
	 *
	 * @return the value
	 */
	float readFloat();

	/**
	 * Reads the value as a {@code double}.
	 *
	 * @return the value
	 */
	double readDouble();

	/**
	 * Copies the value of this cell into another cell.
	 *
	 * @param destination the cell to write into
	 */
	void copyInto(IWritableCell destination);
}

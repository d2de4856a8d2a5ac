package com.selsaren.chunk;

/**
 * An array whose values carry a decoration, read and written apart from the plain values.
 *
 * @param <D> the type of the decorated values
 * @param <K> the type of the plain values
 */
public interface IDecoratedArray<D, K> extends IArray {

	/**
	 * Reads the decorated value at the given position.
	 *
	 * @param position the position of the value
	 * @return the decorated value
	 */
	D getDecoratedValue(int position);

	/**
	 * Writes the decorated value at the given position.
	 *
	 * @param position the position of the value
	 * @param value the decorated value
	 */
	void setDecoratedValue(int position, D value);

}

package com.selsaren.util;

/**
 * A map from int keys to collections of int values.
 *
 * @param <L> the type of the collections of values
 */
public interface IIntIntMultiMap<L> {

	/**
	 * @return <code>true</code> if the map has no key
	 */
	boolean isEmpty();

	/**
	 * @return the keys of the map
	 */
	int[] keys();

	/**
	 * @param key a key
	 * @return <code>true</code> if the map has values for the key
	 */
	boolean containsKey(int key);

	/**
	 * @param key a key
	 * @return the values of the key, or <code>null</code>
	 */
	L get(int key);

	/**
	 * Sets the values of a key.
	 *
	 * @param key the key
	 * @param values its values
	 * @return the previous values of the key, or <code>null</code>
	 */
	L put(int key, L values);

	/**
	 * Removes a key.
	 *
	 * @param key the key
	 * @return its values, or <code>null</code>
	 */
	L remove(int key);

}

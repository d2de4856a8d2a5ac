package com.selsaren.dic;

/**
 * A dictionary of character sequences, that can read a key without creating an object.
 *
 * @param <K> the type of the keys
 */
public interface ICharSequenceDictionary<K extends CharSequence> extends IWritableDictionary<K> {

	/**
	 * @param position a position
	 * @return the key at that position, as a string
	 */
	String readString(int position);

	/**
	 * Copies the characters of a key.
	 *
	 * @param position a position
	 * @param receiver the array receiving the characters
	 * @return the number of characters copied
	 */
	int transfer(int position, char[] receiver);

}

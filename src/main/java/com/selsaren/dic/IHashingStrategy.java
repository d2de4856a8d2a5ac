package com.selsaren.dic;

import java.io.Serializable;

/**
 * How a dictionary hashes and compares its keys.
 *
 * @param <K> the type of the keys
 */
public interface IHashingStrategy<K> extends Serializable {

	/**
	 * @param object a key
	 * @return its hash code
	 */
	int computeHashcode(K object);

	/**
	 * @param object1 a key
	 * @param object2 another key
	 * @return true if they are the same key
	 */
	boolean equals(K object1, K object2);

}

package com.syvirel.fwk.util;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>
 * <b>Overview:</b>
 * <p>
 * A mapped tuple is both a {@link Map} and an array of values which association is defined by an
 * internal {@link IMappedTupleFactory "factory"}.
 * <p>
 * All mapped tuples sharing the same factory have the same number of elements, the elements have
 * the same position within every tuple. The naming of the coordinates can be accessed with the
 * {@link #getKey(int)} and {@link #getKeyPosition(Object)} methods.
 * 
 * <p>
 * This allows very efficient access both by name and with indexes, independently.
 */
public interface IMappedTuple extends Map<String, Object>, IClone<IMappedTuple>, Serializable {

	/**
	 * Value by position.
	 * 
	 * @param position
	 * @return the value
	 */
	Object get(int position);

	/**
	 * Sets the value by position and returns the old one.
	 * 
	 * @param position
	 * @param value
	 * @return the previous value by position
	 */
	Object put(int position, Object value);

	/**
	 * Sets a value by name if there was no value.
	 * 
	 * @param key
	 * @param value
	 * @return the previous value by name, null if there was none
	 */
	@Override
	Object putIfAbsent(String key, Object value);

	/**
	 * @return the size of the tuple
	 */
	int getKeyCount();

	/**
	 * Retrieves the key at the given position.
	 * 
	 * @param position
	 * @return the ith key
	 */
	String getKey(int position);

	/**
	 * Retrieves a position from a key.
	 * 
	 * @param key
	 * @return the position
	 * 
	 */
	int getKeyPosition(Object key);

	/**
	 * @return the factory associating the {@link #size position} and {@link #keySet key set}.
	 */
	IMappedTupleFactory getFactory();

	/**
	 * Creates an enricher from the factory particular of this object, supplies additional keys.
	 * 
	 * @param additionalKeys keys of the enrichment
	 * @return an enriching object
	 * 
	 * @see IMappedTupleEnricher
	 */
	IMappedTupleEnricher getEnricher(List<String> additionalKeys);

}

package com.syvirel.fwk.util;

import java.io.Serializable;
import java.util.List;

/**
 * A mapped tuple factory is a factory of {@link IMappedTuple}.
 * <p>
 * It is required to create the tuples from their {@link #create()} builders, information queries (
 * {@link #getKey(int)}) and as a partition for other cartesian operations.
 * <p>
 * It is constructed from the list of names mapping to the coordinates, which is also its partition.
 * It can produce {@link IMappedTuple} that respects the ordered list of coordinates provided, then
 * it have a {@link #getKeyPosition(Object)} defined value for each {@link IMappedTuple} proposed.
 */
public interface IMappedTupleFactory extends Serializable {

	/**
	 * @return the number of keys
	 */
	int getKeyCount();

	/**
	 * Retrieves the position of a key occurs.
	 * 
	 * @param key
	 * @return the position of the first occurrence if the key is present in the tuple, else -1.
	 */
	int getKeyPosition(Object key);

	/**
	 * Retrieves the ith key.
	 * 
	 * @param position
	 * @return the key
	 */
	String getKey(int position);

	/**
	 * Whether a key is defined in the factory.
	 * 
	 * @param key
	 * @return whether the key is defined
	 */
	boolean containsKey(Object key);

	/**
	 * Creates a new tuple from the partition defined by this factory. The tuple default with the
	 * factory partition.
	 * 
	 * @return the builder
	 */
	IMappedTuple create();

	/**
	 * Creates a new tuple with the provided values and null keys for the not provided values.
	 * 
	 * @param keyValues the {@link Object} coordinates ensuring the same position to the tuples and
	 *            with the same number of coordinates of the original factory
	 * 
	 * @return the new tuple
	 */
	IMappedTuple create(Object... keyValues);

	/**
	 * Creates a new tuple with the provided values and null keys for the not provided values.
	 * 
	 * @param keyValues the {@link Object} coordinates ensuring the same position to the tuples and
	 *            with the same number of coordinates of the original factory
	 * 
	 * @return the new tuple
	 */
	IMappedTuple create(List<?> keyValues);

	/**
	 * Creates a tuple extender from this tuple factory.
	 * 
	 * @param newKeys the new coordinates to add
	 * 
	 * @return the builder of the enriching
	 */
	IMappedTupleEnricher getEnricher(List<String> newKeys);
}

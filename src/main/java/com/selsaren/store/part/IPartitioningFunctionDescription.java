package com.selsaren.store.part;

import java.io.Serializable;
import java.util.Collection;

/**
 * Describes a partitioning function, from which the function is built.
 */
public interface IPartitioningFunctionDescription extends Serializable, Cloneable {

	/**
	 * @return the function described
	 */
	IntIntFunction toFunction();

	/**
	 * @param fields the names of the fields the function applies to
	 * @return a readable form of the function applied to them
	 */
	String toHumanString(Collection<String> fields);

	/**
	 * @return a copy of this description
	 */
	IPartitioningFunctionDescription clone();

}

package com.selsaren.store.part;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import com.syvirel.fwk.IClone;

/**
 * Describes a partitioning function, from which the function is built.
 */
public interface IPartitioningFunctionDescription extends Serializable, IClone<IPartitioningFunctionDescription> {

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
	 * @param fields the names of the fields the function applies to
	 * @return a readable form of the function applied to them
	 */
	default String toHumanString(String... fields) {
		// Arrays.asList gives a fixed-size view of the array, so implementations must not add or
		// remove names; toHumanString("id") matches toHumanString(List.of("id")).
		return toHumanString(Arrays.asList(fields));
	}

	/**
	 * @return a copy of this description
	 */
	@Override
	IPartitioningFunctionDescription clone();

}

package com.selsaren.store.part;

import java.util.function.IntFunction;

/**
 * Gives the name of a field from its index.
 */
@FunctionalInterface
public interface IFieldNameSupplier extends IntFunction<String> {

	/**
	 * @param fieldIndex the index of a field
	 * @return its name
	 */
	@Override
	String apply(int fieldIndex);

}

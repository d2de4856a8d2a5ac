package com.selsaren.store.part;

/**
 * Gives the name of a field from its index.
 */
@FunctionalInterface
public interface IFieldNameSupplier {

	/**
	 * @param fieldIndex the index of a field
	 * @return its name
	 */
	String apply(int fieldIndex);

}

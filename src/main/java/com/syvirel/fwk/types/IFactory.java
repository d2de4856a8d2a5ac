package com.syvirel.fwk.types;

/**
 * Creates instances of a type.
 *
 * @param <T> the created type
 */
public interface IFactory<T> {

	/**
	 * Creates a new instance.
	 *
	 * @param args the arguments of the constructor to call
	 * @return the new instance
	 */
	T create(Object... args);

}

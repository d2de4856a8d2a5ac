package com.selsaren.multiversion;

/**
 * A procedure run on versions.
 *
 * @param <V> the type of the versions
 */
@FunctionalInterface
public interface IVersionProcedure<V> {

	/**
	 * @param version a version
	 * @return true to go on with the next version
	 */
	boolean execute(V version);

}

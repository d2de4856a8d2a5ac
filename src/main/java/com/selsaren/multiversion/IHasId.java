package com.selsaren.multiversion;

/**
 * An object with an identifier.
 */
@FunctionalInterface
public interface IHasId {

	/**
	 * @return the identifier
	 */
	String getId();

}

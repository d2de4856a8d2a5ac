package com.syvirel.fwk;

/**
 * Cloneable interface (avoids to use {@link Cloneable}, which often implies a mandatory cast when you use it).
 * 
 * @param <T> Type of the clone
 */
public interface IClone<T> extends Cloneable {

	/**
	 * Duplicate the current instance.
	 * 
	 * @return the clone
	 */
	T clone();

}

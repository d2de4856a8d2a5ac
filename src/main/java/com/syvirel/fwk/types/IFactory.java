package com.syvirel.fwk.types;

import java.io.Serializable;

/**
 * Creates instances of a type. Serializable, as the {@link com.syvirel.fwk.IRegistry registry} holding it.
 *
 * @param <T> the created type
 */
public interface IFactory<T> extends Serializable {

	/**
	 * Creates a new instance.
	 *
	 * @param args the arguments of the constructor to call
	 * @return the new instance
	 */
	T create(Object... args);

}

package com.syvirel.fwk;

/**
 * A {@link ICompiledProperty} is an {@link IProperty} compiled for a specific target class.
 * 
 * 
 *
 */
public interface ICompiledProperty<T> extends IProperty {

	/**
	 * @return the {@link Class} this {@link ICompiledProperty} is supposed to handle
	 */
	Class<T> getTargetClass();

}

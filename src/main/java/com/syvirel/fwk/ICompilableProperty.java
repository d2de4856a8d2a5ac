package com.syvirel.fwk;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * A {@link ICompilableProperty} is an {@link IProperty} that may be compiled for a specific target class.
 * Compilation is particularly useful when the property is used to extract values from a list of objects.
 * 
 * 
 *
 */
public interface ICompilableProperty extends IProperty {

	/**
	 * Compile the current {@link ICompilableProperty} for the input {@link Class}
	 * 
	 * @param targetClass targeted class of the compilation
	 * @return the matching compiled property for the input {@link Class}
	 */
	<T> ICompiledProperty<T> compileFor(Class<T> targetClass) throws IxdaRoRuntimeException;

}

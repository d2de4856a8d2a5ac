package com.syvirel.fwk.filtering;

import com.syvirel.fwk.IProperty;

/**
 * Accessor for a set of properties.
 * 
 *
 */
public interface IMultipleAccessor extends IAccessor {

	/**
	 * @return the accessed properties.
	 */
	IProperty[] getProperties();
}

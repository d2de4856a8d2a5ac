package com.syvirel.fwk.filtering;

import com.syvirel.fwk.IProperty;

/**
 * Accessor for one property.
 * 
 *
 */
public interface ISingleAccessor extends IAccessor {

	/**
	 * @return the accessed property.
	 */
	IProperty getProperty();
}

package com.syvirel.fwk;

import java.io.Serializable;

/**
 * Description of an {@link IProperty}
 */
public interface IPropertyInfo extends Serializable {

	/**
	 * @return the name of the property.
	 */
	String getName();
	
	/**
	 * @return the expression representing the property.
	 */
	String getExpression();
	
	/**
	 * @return another {@link IPropertyInfo} type as key.
	 */
	String getPluginKey();
	
}

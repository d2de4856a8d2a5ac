package com.ixdaro.properties;

/**
 * Definition of a IxdaRo property.
 */
public interface IIxdaRoProperty {
	/**
	 * @return The key that uniquely identifies this property.
	 */
	String getKey();
}

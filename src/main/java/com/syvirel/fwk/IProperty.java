package com.syvirel.fwk;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;

/**
 * A {@link IProperty} is one detail of a given object.
 * A property may be viewed globally (extracted value) or in details (object property name, property name). 
 */
public interface IProperty extends IClone<IProperty> {

	/**
	 * @return the name of the property in the object.
	 */
	String getName();
	
	/**
	 * @return the expression leading to the property.
	 */
	String getExpression();

	/**
	 * Extract the property value in the input object
	 * 
	 * @param object of extraction
	 * @return the extract value
	 * 
	 */
	Object getValue(Object object) throws IxdaRoRuntimeException;
	
	/**
	 * Set the property value in the input object
	 * 
	 * @param object in which the property must be set
	 * @param value to set
	 * @throws IxdaRoRuntimeException
	 */
	void setValue(Object object, Object value) throws IxdaRoRuntimeException;

	/**
	 * Get the address of the property in the object. In full details the @see IProperty is a combination of a {@link Field}
	 * and an optional {@link Method} for calling and storing the value.
	 * 
	 * @return the address of the property in the object.
	 */
	List<IProperty> getPropertyChain();
	
}

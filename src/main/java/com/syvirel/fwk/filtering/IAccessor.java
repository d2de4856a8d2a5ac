package com.syvirel.fwk.filtering;

import com.ixdaro.fwk.IxdaRoException;

import java.io.Serializable;

/**
 * Object accessor definition.
 * <p>
 * An accessor is in charge of extracting a value out of an object.
 * <p>
 * A given accessor is specific to a given type of object.
 * <p>
 * The actual extraction logic depends on the target object:
 * <ul>
 * <li>An accessor can be a {@link java.util.List}/{@link java.util.Map} accessor for
 * <code>java.util.List</code> or <code>java.util.Map</code> objects.</li>
 * <li>An accessor can extract a field or call a getter method for POJOs.</li>
 * </ul>
 */
public interface IAccessor extends Serializable {

	/**
	 * Extract a value out of an object.
	 * @param o the object to extract a value from
	 * @return the value
	 * @throws IxdaRoException in case the extraction cannot be performed (exception details in message).
	 */
	Object getValue(Object o) throws IxdaRoException;
}

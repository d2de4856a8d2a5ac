package com.syvirel.fwk.format;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.io.Serializable;

/**
 * Formats values into strings; registered in the formatter extended plugin under its type.
 */
public interface IFormatter extends IExtendedPluginValue, Serializable {

	/**
	 * Formats a value.
	 *
	 * @param object the value, may be <code>null</code>
	 * @return the formatted value
	 */
	String format(Object object);

}

package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.format.IFormatter;

/**
 *
 * Uses the Object.toString() method to format a value.
 *
 * WARNING: this can compromise the security model of the Plugin platform, so
 * this implementation should only be used internally.
 *
 *
 */
public class ToStringFormatter implements IFormatter {


	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -6864779507279650696L;

	/**
	 * Singleton instance.
	 */
	public final static IFormatter INSTANCE = new ToStringFormatter();
	
	
	/**
	 * Type.
	 */
	public static final String TYPE = "TO_STRING";
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public String format(Object object) {
		// Null formats as an empty string rather than "null".
		if (null == object) {
			return "";
		}
		return object.toString();
	}


}

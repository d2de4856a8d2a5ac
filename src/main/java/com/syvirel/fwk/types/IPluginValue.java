package com.syvirel.fwk.types;

/**
 * A value registered in an {@link IPlugin}, under its {@link #key() key}.
 */
public interface IPluginValue {

	/**
	 * @return the key under which this value is registered in its plugin
	 */
	Object key();

	/**
	 * @return a description of this value
	 */
	String description();

}

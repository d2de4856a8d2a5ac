package com.syvirel.fwk.types;

/**
 * An object created by the factory an {@link IExtendedPlugin} registers under its {@link #getType() type}.
 */
public interface IExtendedPluginValue {

	/**
	 * @return the plugin key of this object's type
	 */
	String getType();

}

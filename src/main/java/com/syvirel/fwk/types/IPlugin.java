package com.syvirel.fwk.types;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * A set of {@link IPluginValue plugin values} sharing one interface, each one retrieved by its key.
 * <p>
 * Serializable, as the {@link com.syvirel.fwk.IRegistry registry} holding it.
 *
 * @param <T> the type of the plugin values
 */
public interface IPlugin<T extends IPluginValue> extends Serializable {

	/**
	 * @return the interface of the plugin values, under which this plugin is registered
	 */
	Class<?> getDefiningInterface();

	/**
	 * Sets the interface of the plugin values, under which this plugin is registered.
	 *
	 * @param intf the interface
	 */
	void setDefiningInterface(Class<?> intf);

	/**
	 * Registers a value under its key.
	 *
	 * @param value the value to register
	 * @return the value that was registered under the same key before, or {@code null}
	 */
	T add(T value);

	/**
	 * @param key a key
	 * @return the value registered under the key, or {@code null} if there is none
	 */
	T valueOf(Object key);

	/**
	 * @param key a key
	 * @return {@code true} if {@link #valueOf(Object)} gives a value for the key
	 */
	boolean isValid(Object key);

	/**
	 * @return the keys of the registered values
	 */
	Set<Object> keys();

	/**
	 * @return the registered values
	 */
	Collection<T> values();

}

/*
 * A named, serializable source of plugins, extended plugins and type factories, each looked up by
 * its value interface; create builds an instance of a registered type from constructor arguments.
 * The Registry facade forwards its calls here.
 */
package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactory;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;

import java.io.Serializable;

public interface IRegistry extends Serializable {

	String getName();

	void setName(String name);

	<T, U extends T> U create(Class<T> intf, Object... args);

	<T extends IPluginValue, U extends T> IPlugin<U> getPlugin(Class<T> intf);

	<T extends IExtendedPluginValue, U extends T> IExtendedPlugin<U> getExtendedPlugin(Class<T> intf);
	
	<T, U extends T> IFactory<U> getTypeFactory(Class<T> intf);

	Class<?> getTypeInterface(Class<?> type);

}

package com.syvirel.fwk.types;

/**
 * A plugin whose values are the factories of the {@link IExtendedPluginValue extended plugin values}, each one
 * registered under the type of the values it creates.
 *
 * @param <T> the type of the created values
 */
public interface IExtendedPlugin<T extends IExtendedPluginValue> extends IPlugin<IFactoryValue<T>> {

	/**
	 * Registers a factory of the given implementation class under the key.
	 *
	 * @param key the key
	 * @param description the description of the factory
	 * @param implementation the class of the created values
	 * @return the factory that was registered under the key before, or {@code null}
	 */
	IFactoryValue<T> add(String key, String description, Class<? extends T> implementation);

}

package com.syvirel.fwk;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.tech.internal.registry.IRegistryCreator;
import com.syvirel.fwk.contributions.IContributionProvider;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;

import java.lang.reflect.InvocationTargetException;

/**
 * Utility facade to obtain a {@link IRegistry} instance and perform operations on it.
 */
public final class Registry {

	private Registry() {
	}

	/**
	 * Created lazily and replaced by setContributionProvider; both access paths are synchronized
	 * on the class.
	 */
	private static IRegistry instance = null;

	/**
	 * If not already created, create a new {@link IRegistry} and return it.
	 * 
	 * @return the created registry
	 */
	public static synchronized IRegistry getRegistry() {
		// Only the first call creates the registry; later calls return the same instance until a
		// provider is set.
		if (instance == null) {
			instance = getCreator().create();
		}
		return instance;
	}

	private static IRegistryCreator getCreator() {
		try {
			final Class<IRegistryCreator> creatorClass;
			// The creator is loaded by name, so it must be present on the classpath at runtime.
			creatorClass = (Class<IRegistryCreator>) Class.forName("com.ixdaro.tech.composer.internal.registry.QfsRegistryCreator");
			return creatorClass.getConstructor().newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
			// Every reflection failure is wrapped in one runtime exception, so callers see a
			// single failure type.
			throw new IxdaRoRuntimeException("Failed to create the registry", e);
		}
	}

	/**
	 * Create an instance of the type described by the input interface with the args parameters.
	 * 
	 * @param intf the QuartetType interface
	 * @param args the constructor parameters
	 * @return the created instance
	 *
	 * @see {@link IRegistry#create(Class, Object...)}
	 */
	public static <T, U extends T> U create(final Class<T> intf, Object... args) {
		return getRegistry().create(intf, args);
	}

	/**
	 * Get the {@link IPlugin} associated with the input interface
	 * 
	 * @param intf interface of the plugin
	 * 
	 * @return the plugin
	 */
	public static <T extends IPluginValue, U extends T> IPlugin<U> getPlugin(final Class<T> intf) {
		return getRegistry().getPlugin(intf);
	}

	/**
	 * Return the plugin value for the key and the plugin interface.
	 * 
	 * @param <T> the {@link IPluginValue}
	 * @param <U> the factory
	 * @param intf the interface of the plugin
	 * @param key the unique id of the plugin configuration
	 * @return the plugin
	 * @throws IllegalArgumentException 
	 */
	public static <T extends IPluginValue, U extends T> U getPluginValue(final Class<T> intf, final Object key)
			throws IllegalArgumentException {
		U result;

		final IPlugin<U> plugin = getPlugin(intf);

		// A null value means the key is unknown and leads to the exception below.
		result = plugin.valueOf(key);

		if (result != null) {
			return result;
		}

		// The message lists the available keys so a wrong key can be corrected from the log.
		throw new IllegalArgumentException("No plugin value for key " + key
				+ ". Available ones are :" + plugin.keys());
	}

	/**
	 * Get the {@link IExtendedPlugin} associated with the input interface
	 * 
	 * @param intf interface of the plugin
	 * 
	 * @return the plugin
	 */
	public static <T extends IExtendedPluginValue, U extends T> IExtendedPlugin<U> getExtendedPlugin(final Class<T> intf) {
		return getRegistry().getExtendedPlugin(intf);
	}

	/**
	 * Return the extended plugin value for the key and the extended plugin interface.
	 * 
	 * @param <T> the {@link IPluginValue}
	 * @param <U> the factory
	 * @param intf the interface of the plugin
	 * @param key the unique id of the plugin configuration
	 * @return the plugin
	 */
	public static <T extends IExtendedPluginValue, U extends T> IFactoryValue<U> getExtendedPluginValue(final Class<T> intf,
			final Object key) {
		IFactoryValue<U> result;

		final IExtendedPlugin<U> plugin = getExtendedPlugin(intf);

		// Raw cast because the extended plugin values are factories for U.
		result = (IFactoryValue) plugin.valueOf(key);

		if (result != null) {
			return result;
		}

		throw new IllegalArgumentException("No extended plugin value for key " + key
				+ ". Available ones are :" + plugin.keys());
	}


	/**
	 * Return a plugin value  for the key and the extended plugin interface and creates a new instance of it.
	 *
	 * @param intf the interface of the plugin
	 * @param pluginKey the unique id of the plugin configuration
	 * @param args provided arguments of the plugin
	 *
	 * @return the instance of the plugin value
	 */
	public static <T extends IExtendedPluginValue, U extends T> U createExtendedPluginValue(
			final Class<T> intf,
			final Object pluginKey,
			final Object... args
	) throws IxdaRoRuntimeException {

		IExtendedPlugin<U> plugin;
		plugin = getExtendedPlugin(intf);

		// An absent or empty plugin fails before lookup so the error names the interface instead
		// of the key.
		if ((plugin == null) || (plugin.keys() == null) || plugin.keys().isEmpty()) {
			throw new IxdaRoRuntimeException(
					"The extended plugin associated with {0} does not exist " + "or is empty.", intf);
		}

		IFactoryValue<U> factoryValue;
		factoryValue = (IFactoryValue) plugin.valueOf(pluginKey);

		if (factoryValue == null) {
			// The placeholders are filled with the key, the interface and the known keys in that
			// order.
			throw new IxdaRoRuntimeException("Unknown plugin type: {0}."
					+ " The plugin types associated to {1} are: {2}.", pluginKey, intf, plugin.keys());
		}

		// Arguments go straight to the factory, so they must match what that plugin value's
		// factory expects.
		return factoryValue.create(args);
	}


	/**
	 * To define a custom {@link IContributionProvider} to create the registry from.
	 * A {@code null} provider recreates the default registry.
	 *
	 * @param provider the custom new provider of contributions
	 */
	public static synchronized void setContributionProvider(final IContributionProvider provider) {
		// A null provider rebuilds the default registry instead of clearing it, so getRegistry
		// never returns null afterwards.
		if (provider == null) {
			instance = getCreator().create();
		} else {
			instance = getCreator().createFromProvider(provider);
		}
	}
}

package com.syvirel.fwk.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.IRegistry;
import com.syvirel.fwk.contributions.IContributionProvider;
import com.syvirel.fwk.contributions.IExtendedPluginContribution;
import com.syvirel.fwk.contributions.IExtendedPluginValueContribution;
import com.syvirel.fwk.contributions.IPluginContribution;
import com.syvirel.fwk.contributions.IPluginValueContribution;
import com.syvirel.fwk.contributions.ITypeContribution;
import com.syvirel.fwk.contributions.impl.ContributionProviderChain;
import com.syvirel.fwk.contributions.impl.DefaultContributionProvider;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactory;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;
import com.syvirel.fwk.types.impl.Factory;
import com.syvirel.fwk.types.impl.FactoryValue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lazily builds and caches type factories, plugins and extended plugins from a contribution
 * provider; the caches are concurrent maps so first lookups may race, and putIfAbsent keeps
 * whichever instance was stored first.
 */
public class QFSRegistry implements IRegistry {

	private static final long serialVersionUID = -497822170574252445L;

	/** Logger */
	static final Logger logger = MessagesComposer.getLogger(BeanPropertyCompiler.class);

	/**
	 * Name of the registry.
	 */
	protected String name = "Default Registry";

	/**
	 * Provider associated with this registry.
	 */
	protected IContributionProvider provider;

	/**
	 * Cache for the type factories extracted from the provider.
	 */
	protected ConcurrentMap<Class, IFactory> typeFactories = new ConcurrentHashMap<Class, IFactory>();

	/**
	 * Collections of inverse mappings from implementation classes to interfaces.
	 */
	protected ConcurrentMap<Class, Class> typeInterfaces = new ConcurrentHashMap<Class, Class>();

	/**
	 * Cache for the plugins extracted from the providers.
	 */
	protected ConcurrentMap<Class, IPlugin> plugins = new ConcurrentHashMap<Class, IPlugin>();

	/**
	 * Cache for the extended plugins extracted from the providers.
	 */
	protected ConcurrentMap<Class, IExtendedPlugin> extendedPlugins = new ConcurrentHashMap<Class, IExtendedPlugin>();

	/**
	 * Default constructor
	 */
	public QFSRegistry() {
		this(null);
	}

	/**
	 * Constructor
	 */
	public QFSRegistry(IContributionProvider provider) {
		if (provider == null) {
			// Without a caller provider, only the default contributions are visible.
			this.provider = new DefaultContributionProvider();
		} else {
			// The caller's provider is chained ahead of the default one, so its contributions are
			// consulted first.
			this.provider = new ContributionProviderChain(provider, new DefaultContributionProvider());
		}
	}

	/**
	 *
	 * @see IRegistry#getTypeFactory(java.lang.Class)
	 */
	@Override
	public <T, U extends T> IFactory<U> getTypeFactory(Class<T> intf) {
		// Returns null when the provider has no type contribution for the interface; that miss is
		// not cached, so the provider is asked again on each call.
		IFactory<U> factory = typeFactories.get(intf);
		if (factory == null) {
			ITypeContribution c = provider.getTypeContribution(intf);
			if (c != null) {
				factory = new Factory<U>(c.getImplementationClass());
				IFactory previousFactory = typeFactories.putIfAbsent(intf, factory);
				// Two threads may build factories concurrently; returning the stored one keeps
				// every caller on a single cached instance.
				factory = previousFactory != null ? previousFactory : factory;

				// Also index the inverse mapping from implementation class to
				// interface
				typeInterfaces.put(c.getImplementationClass(), intf);
			}

		}

		return factory;
	}

	/**
	 *
	 * @see IRegistry#create(java.lang.Class, java.lang.Object[])
	 */
	@Override
	public <T, U extends T> U create(Class<T> intf, Object... initParams) {
		// Throws rather than returning null when no type contribution exists.
		IFactory<U> factory = getTypeFactory(intf);
		if (factory == null)
				throw new IxdaRoRuntimeException("Missing Type contribution for " + intf);
			else
				return factory.create(initParams);
	}

	/**
	 *
	 * @see IRegistry#getPlugin(java.lang.Class)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IPluginValue, U extends T> IPlugin<U> getPlugin(Class<T> intf) {
		// Reflection failures and bad casts are rethrown as IxdaRoRuntimeException; a missing
		// contribution returns null instead.
		try {

			// Is the plugin in cache?
			IPlugin plugin = plugins.get(intf);
			if (plugin != null) {
				return plugin;
			}

			// No, so get the plugin contribution associated with the plugin
			IPluginContribution c = provider.getPluginContribution(intf);

			if (c != null) {
				// Yes, instantiate the plugin
				plugin = (IPlugin) c.getImplementationClass().getDeclaredConstructor().newInstance();
				// Associate it with the plugin interface
				plugin.setDefiningInterface(intf);

				// Load the plugin values associated with the plugin.
				List<IPluginValueContribution> values = provider.getPluginValueContributions(intf);
				if (values != null) {
					// Values are added from last to first, so when two contributions share a key
					// the one earlier in the list is added last and replaces the later one.
					for (int i = values.size() - 1;i >= 0;i--) {
						IPluginValueContribution value = values.get(i);
						try {
							// Create a new plugin value from the contribution
							IPluginValue pv = (IPluginValue) value.getImplementationClass().getDeclaredConstructor().newInstance();

							// Register the plugin value in the plugin, check
							// for duplicates
							IPluginValue previous = plugin.add(pv);
							if (previous != null) {
								// An equal replacement logs at FINER; a different one is logged at
								// INFO because it changes which value the key resolves to.
								logger.log(previous.equals(pv) ? Level.FINER : Level.INFO, "In {0}, replaced {1} by {2}", new Object[]{plugin, previous, pv});
							}

						} catch (InstantiationException ie) {
							// Failed to instantiate the plugin, re-publish the exception.
							throw new IxdaRoRuntimeException("Could not instantiate plugin value for " + value, ie);
						}
					}
				}

				// An empty plugin is still cached and returned; only a warning is logged.
				if (plugin.keys().isEmpty()) {
					logger.log(Level.WARNING, "After initialization " + plugin + " does not contain any plugin value.");
				}

				// Put the result in cache
				IPlugin<T> previousPlugin = plugins.putIfAbsent(intf, plugin);

				// We might have been raced by an other thread.
				plugin = previousPlugin != null ? previousPlugin : plugin;

				// The plugin is fully populated before being published to the cache, so no thread
				// sees it half filled; a losing thread discards its own copy.
				return plugin;
			} else {
				// No plugin contribution registered for the provided interface
				return null;
			}
		} catch (IllegalAccessException | InstantiationException | ClassCastException | NoSuchMethodException | InvocationTargetException e) {
			// Republish exceptions
			throw new IxdaRoRuntimeException(e);
		}

	}

	/**
	 *
	 * @see IRegistry#getExtendedPlugin(java.lang.Class)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IExtendedPluginValue, U extends T> IExtendedPlugin<U> getExtendedPlugin(Class<T> intf) {
		// Same caching and ordering rules as getPlugin, but values are factory values rather than
		// plugin values.
		try {

			// Is the plugin in cache?
			IExtendedPlugin plugin = extendedPlugins.get(intf);
			if (plugin != null) {
				return plugin;
			}

			// No, so get the plugin contribution associated with the plugin
			IExtendedPluginContribution c = provider.getExtendedPluginContribution(intf);

			if (c != null) {
				// Yes, instantiate the plugin
				plugin = (IExtendedPlugin) c.getImplementationClass().getDeclaredConstructor().newInstance();
				// Associate it with the plugin interface
				plugin.setDefiningInterface(intf);

				// Load the plugin values associated with the plugin.
				List<IExtendedPluginValueContribution> values = provider.getExtendedPluginValueContributions(intf);
				if (values != null) {
					// Reverse order, as in getPlugin: the earliest contribution for a key wins.
					for (int i = values.size() - 1;i >= 0;i--) {
						IExtendedPluginValueContribution value = values.get(i);
						IFactoryValue<?> pv;
						// Classes that are already factory values are instantiated directly; any
						// other class is wrapped in a FactoryValue built from the contribution
						// key, description and class.
						if (IFactoryValue.class.isAssignableFrom(value.getImplementationClass())) {
							pv = (IFactoryValue<?>) value.getImplementationClass().getDeclaredConstructor().newInstance();
						} else {
							pv = new FactoryValue<>(value.getKey(), value.getDescription(), value.getImplementationClass());
						}

						IFactoryValue previous = (IFactoryValue) plugin.add(pv);
						if (previous != null) {
							logger.log(previous.equals(pv) ? Level.FINER : Level.INFO, "In {0}, replaced {1} by {2}", new Object[]{plugin, previous, pv});
						}
					}
				}

				if (plugin.keys().isEmpty()) {
					logger.log(Level.WARNING, "After initialization " + plugin + " does not contain any plugin value.");
				}

				// Put the result in cache
				IExtendedPlugin<T> previousPlugin = extendedPlugins.putIfAbsent(intf, plugin);

				// We might have been raced by an other thread.
				plugin = previousPlugin != null ? previousPlugin : plugin;

				return plugin;
			} else {
				// No plugin contribution registered for the provided interface
				return null;
			}
		} catch (IllegalAccessException | InstantiationException | ClassCastException | NoSuchMethodException | InvocationTargetException e) {
			// Republish exceptions
			throw new IxdaRoRuntimeException(e);
		}

	}

	/**
	 *
	 * @see IRegistry#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Class<?> getTypeInterface(Class<?> impl) {
		// Only filled for interfaces already resolved through getTypeFactory; returns null
		// otherwise.
		return typeInterfaces.get(impl);
	}

}

package com.selsaren.pool.impl;

import com.selsaren.pool.IPoolFactory;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.impl.Plugin;

/**
 * <p>
 * Implementation of {@link Plugin} for instances of {@link IPoolFactory}.
 * </p>
 *
 */
public class PoolFactoryPlugin extends Plugin<IPoolFactory> {

	/**
	 * Constructor of {@link PoolFactoryPlugin}.
	 * Add a default plugin by default.
	 */
	public PoolFactoryPlugin() {
		// The default factory is always registered, so the fallback in getFactory has an entry to
		// return.
		this.add(new DefaultPoolFactory());
	}

	/**
	 * Helper method to get a pool factory.
	 * @param key The factory plugin key.
	 * @return A factory plugin.
	 */
	static public IPoolFactory getFactory(final String key) {
		IPlugin<IPoolFactory> plugin = Registry.getPlugin(IPoolFactory.class);

		// Return the Factory corresponding to the given key - if it exists -, and returns the DEFAULT factory
		// if the key does not match any factory
		return plugin.keys().contains(key) ? plugin.valueOf(key) : plugin.valueOf(IPoolFactory.DEFAULT_POOL_FACTORY_PLUGIN_KEY);
	}
}

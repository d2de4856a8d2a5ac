/*
 * Stand-in for the host analytics server's plug-in registry: a map of the registered plug-ins by name.
 */
package io.vallarel.plugins;

import io.vallarel.directquery.plugin.DirectQueryPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the plug-ins of the host server (stand-in).
 */
public final class CorePluginRegistry {

	private static final Map<String, DirectQueryPlugin> PLUGINS = new ConcurrentHashMap<>();

	private CorePluginRegistry() {
	}

	/**
	 * Registers a plug-in under its name; registering it again replaces it.
	 *
	 * @param plugin the plug-in
	 */
	public static void register(final DirectQueryPlugin plugin) {
		PLUGINS.put(plugin.getName(), plugin);
	}

	/**
	 * @param name the name of a plug-in
	 * @return the plug-in registered under that name, or null
	 */
	public static DirectQueryPlugin get(final String name) {
		return PLUGINS.get(name);
	}

}

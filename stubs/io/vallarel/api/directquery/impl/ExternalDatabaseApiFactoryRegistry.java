/*
 * Stand-in for the host analytics server's registry of external database APIs: a map from a database key (such as
 * "SYNAPSE") to the factory creating that database's API for a data manager.
 */
package io.vallarel.api.directquery.impl;

import io.vallarel.DataManager;
import io.vallarel.directquery.sql.ASqlDatabaseApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Registry of the factories of external database APIs (stand-in).
 */
public final class ExternalDatabaseApiFactoryRegistry {

	private static final Map<String, Function<DataManager, ? extends ASqlDatabaseApi<?>>> FACTORIES =
			new ConcurrentHashMap<>();

	private ExternalDatabaseApiFactoryRegistry() {
	}

	/**
	 * @param key a database key
	 * @return whether a factory is registered under that key
	 */
	public static boolean containsKey(final String key) {
		return FACTORIES.containsKey(key);
	}

	/**
	 * Registers the factory of a database API.
	 *
	 * @param key the database key
	 * @param factory the factory creating the database API of a data manager
	 */
	public static void registerApiFactory(
			final String key,
			final Function<DataManager, ? extends ASqlDatabaseApi<?>> factory) {
		FACTORIES.put(key, factory);
	}

	/**
	 * @param key a database key
	 * @return the factory registered under that key, or null
	 */
	public static Function<DataManager, ? extends ASqlDatabaseApi<?>> getApiFactory(final String key) {
		return FACTORIES.get(key);
	}

}

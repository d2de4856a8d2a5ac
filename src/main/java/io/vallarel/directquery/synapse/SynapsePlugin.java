package io.vallarel.directquery.synapse;

import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.plugins.CorePluginRegistry;

/**
 * Only INSTANCE exists because the constructor is private.
 */
public class SynapsePlugin extends DirectQueryPlugin {

	private static final String NAME = "DirectQuery Synapse";

	/**
	 * The unique instance of this plugin class.
	 */
	public static final SynapsePlugin INSTANCE = new SynapsePlugin();

	/**
	 * Private constructor.
	 *
	 * <p>This plugin should only be registered once, using method {@link #init()}.
	 */
	private SynapsePlugin() {
		super();
	}

	/**
	 * Register this plugin into the Vallarel platform. This method must be called in order to be able to use all the
	 * Synapse Vallarel DirectQuery features.
	 */
	public static void init() {
		// The key check makes repeated init() calls keep the first factory, but INSTANCE is passed
		// to CorePluginRegistry on every call.
		if (!ExternalDatabaseApiFactoryRegistry.containsKey(SynapseDatabaseApi.SYNAPSE_KEY)) {
			ExternalDatabaseApiFactoryRegistry.registerApiFactory(
					SynapseDatabaseApi.SYNAPSE_KEY,
					SynapseDatabaseApi::new);
		}
		CorePluginRegistry.register(INSTANCE);
	}

	@Override
	public String getName() {
		return NAME;
	}
}

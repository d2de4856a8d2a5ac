/*
 * Checks that SynapsePlugin.init registers an API factory under "SYNAPSE" and the plug-in instance
 * under "DirectQuery Synapse", and that calling it twice is harmless. It also checks that the
 * Synapse API keeps no cache of its own.
 */
package io.vallarel.directquery.synapse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.vallarel.DataManager;
import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import io.vallarel.plugins.CorePluginRegistry;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

class SynapsePluginTest {

	@Test
	void initRegistersTheApiFactoryAndThePluginAndCanBeRepeated() {
		SynapsePlugin.init();
		final Function<DataManager, ? extends ASqlDatabaseApi<?>> factory =
				ExternalDatabaseApiFactoryRegistry.getApiFactory("SYNAPSE");
		// The repeated init must not replace the factory, which the following assertSame checks.
		SynapsePlugin.init();

		assertSame(factory, ExternalDatabaseApiFactoryRegistry.getApiFactory("SYNAPSE"));
		assertSame(SynapsePlugin.INSTANCE, CorePluginRegistry.get("DirectQuery Synapse"));
		// The registered factory builds a SynapseDatabaseApi whose key matches the one it was
		// registered under.
		final ASqlDatabaseApi<?> api = factory.apply(new DataManager());
		assertInstanceOf(SynapseDatabaseApi.class, api);
		assertEquals("SYNAPSE", api.getKey());
	}

	@Test
	void theCacheIsLeftToTheDatabase() {
		final SynapseDatabaseApi api = new SynapseDatabaseApi(new DataManager());
		// The API has no cache, and turning one on is refused with UnsupportedOperationException.
		assertNull(api.getCache());
		assertThrows(UnsupportedOperationException.class, () -> api.setCache(true));
	}

}

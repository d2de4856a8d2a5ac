/*
 * Runs a SynapseStandIn server for the whole class, built from the script synapse-start.sql. The
 * tests connect a SynapseDatabaseApi to it with an option map. They check that the options reach
 * the settings, that the pool takes its size from the processor count, that tables can be listed
 * and that stop makes later calls fail. They also check that bad options are refused before any
 * manager exists.
 */
package io.vallarel.directquery.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings.GetByKeyBehavior;
import com.ixdaro.database.transactsql.internal.ITransactSqlDirectQuerySettings;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.platform.IPlatform;

import io.vallarel.DataManager;
import io.vallarel.directquery.synapse.SynapseDatabaseApi;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import synapse.standin.SynapseStandIn;

class SynapseConnectionTest {

	/**
	 * Shared by both tests; started once before them and closed once after them.
	 */
	private static SynapseStandIn server;

	@BeforeAll
	static void startServer() throws Exception {
		server = SynapseStandIn.start(0, Path.of("src/test/resources/synapse-start.sql"));
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void connectsWithTheOptionsAndStopClosesThePool() {
		final SynapseDatabaseApi api = new SynapseDatabaseApi(new DataManager());
		// The given options override their defaults, FORBIDDEN and 20 seconds, while the absent
		// sub-query limit keeps its default of 500.
		api.connectToDatabase(server.getUrl(), "secret",
				Map.of("GET_BY_KEY_BEHAVIOR", "FORBIDDEN", "EXTERNAL_DATABASE_QUERY_TIMEOUT", "20"));

		final ITransactSqlDirectQuerySettings settings =
				((TransactSqlConfiguration) api.getManager().config()).getSettings();
		assertEquals(GetByKeyBehavior.FORBIDDEN, settings.getByKeyBehavior());
		assertEquals(Duration.ofSeconds(20), settings.externalDatabaseQueryTimeout());
		assertEquals(500, settings.maxSubQueriesAllowedInMultiStepsQuery());
		// The pool holds the size the connector asks for, a hundred connections a processor.
		assertEquals(IPlatform.CURRENT_PLATFORM.getProcessorCount() * 100,
				((TransactSqlConfiguration) api.getManager().config()).getMaximumPoolSize());
		// The lists of names sit two maps deep, so the check searches every inner list for the two
		// tables the start script is expected to create.
		final Map<String, Map<String, List<String>>> tables = api.getManager().listTables();
		assertTrue(tables.values().stream().flatMap(schemas -> schemas.values().stream())
				.anyMatch(names -> names.containsAll(List.of("TRADES", "BOOKS"))), tables::toString);

		// After stop, listing tables fails with IxdaRoRuntimeException, showing the pool is
		// closed.
		api.getManager().stop();
		assertThrows(IxdaRoRuntimeException.class, () -> api.getManager().listTables());
	}

	@Test
	void badOptionsAreRefusedBeforeAnythingIsBuilt() {
		final SynapseDatabaseApi api = new SynapseDatabaseApi(new DataManager());
		// An unknown key and a non-numeric value are both refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> api.connectToDatabase(server.getUrl(), "secret", Map.of("UNKNOWN_OPTION", "1")));
		assertThrows(IllegalArgumentException.class, () -> api.connectToDatabase(
				server.getUrl(), "secret", Map.of("MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEPS_QUERY", "all")));
		// Still null after both failures, so refused options leave no manager behind.
		assertNull(api.getManager());
	}

}

package io.vallarel.directquery.synapse;

import com.ixdaro.database.synapse.api.SynapseDirectQuerySettings;

import io.vallarel.DataManager;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils.BaseOptions;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils.EmulatedVectorsOptions;

import java.util.Map;

/**
 * Implementation of {@link ASqlDatabaseApi} for Synapse DBs.
 *
 */
public class SynapseDatabaseApi extends ASqlDatabaseApi<SynapseManager> {

	/** Key for the Synapse database interface. */
	public static final String SYNAPSE_KEY = "SYNAPSE";

	@Override
	public String getKey() {
		return SYNAPSE_KEY;
	}

	/**
	 * Synapse-specific options.
	 */
	public enum SynapseSpecificOptions {
		/**
		 * It has no constants, so it adds no Synapse-only keys to the option classes passed to
		 * validation.
		 */
		;
	}

	@Override
	public void connectToDatabase(String url, String password, Map<String, String> options) {
		// Options are validated first, before any setting is parsed or a manager is built.
		DirectQueryOptionsUtils.validateOptions(
				options, BaseOptions.class, EmulatedVectorsOptions.class, SynapseSpecificOptions.class);
		final SynapseDirectQuerySettings settings =  SynapseDirectQuerySettings.builder()
				.externalDatabaseQueryTimeout(BaseOptions.parseExternalDatabaseQueryTimeout(options))
				.maxSubQueriesAllowedInMultiStepsQuery(BaseOptions.parseMaxSubQueriesAllowedInMultiStepsQuery(options))
				.getByKeyBehavior(BaseOptions.parseGetByKeyBehavior(options))
				.useAutoVectorizer(EmulatedVectorsOptions.parseUseAutoVectorizer(options))
				.autoVectorizerDelimiter(EmulatedVectorsOptions.parseAutoVectorizerDelimiter(options))
				.minThresholdForAutoVectorizer(EmulatedVectorsOptions.parseMinThresholdForAutoVectorizer(options))
				.build();
		// The manager has to exist here because the next line reaches it through getManager().
		buildManager(() -> new SynapseManager(dataManager));
		getManager().connectSynapse(url, password, settings);
	}

	/**
	 * Returns null rather than a boolean because caching is left to the database.
	 */
	@Override
	public Boolean getCache() {
		// A null value indicates that caching is not handled by Vallarel but by the database
		return null;
	}

	@Override
	public void setCache(boolean value) {
		// Always throws, since caching is configured in the database, which also makes getCache
		// return null.
		throw new UnsupportedOperationException(
				"Cannot set cache for Synapse database, it must be configured directly in the database.");
	}

	/**
	 * Create a new Synapse database interface.
	 *
	 * @param dataManager The {@link DataManager} to which the new database API will be associated.
	 */
	public SynapseDatabaseApi(DataManager dataManager) {
		super(dataManager);
	}
}

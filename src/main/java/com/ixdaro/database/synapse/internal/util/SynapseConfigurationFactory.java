package com.ixdaro.database.synapse.internal.util;

import com.ixdaro.database.synapse.api.SynapseDirectQuerySettings;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.database.transactsql.internal.TransactSqlSupportedFeatures;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

/**
 * Configuration factory for the Azure Synapse DataBasePlugin
 * 
 */
public class SynapseConfigurationFactory {

	private SynapseConfigurationFactory() {
		// not used
	}

	/**
	 * Creates a {@link TransactSqlConfiguration}
	 * 
	 * @param dataSource the {@link SQLServerDataSource}
	 * @param settings the {@link SynapseDirectQuerySettings}
	 * @return the corresponding {@link TransactSqlConfiguration}
	 */
	public static TransactSqlConfiguration create(final SQLServerDataSource dataSource,
			final SynapseDirectQuerySettings settings) {
		// All three optional T-SQL features are enabled here, so the dialect emits
		// APPROX_COUNT_DISTINCT, GREATEST/LEAST and IS NOT DISTINCT FROM directly instead of using
		// its fallbacks.
		final TransactSqlSupportedFeatures supportedFeatures =	TransactSqlSupportedFeatures.builder()
				.supportsApproxDistinctCount(true)
				.supportsGreatestAndLeast(true)
				.supportsIsNotDistinctFrom(true)
				.build();

		// The "synapse" qualifier becomes the pool's database qualifier and therefore the
		// DatabaseId of this configuration.
		final TransactSqlConfiguration conf =
				new TransactSqlConfiguration(dataSource, "synapse", settings, supportedFeatures);
		return conf;
	}
}

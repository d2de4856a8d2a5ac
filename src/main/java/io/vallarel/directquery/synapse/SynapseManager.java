package io.vallarel.directquery.synapse;

import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.database.synapse.api.SynapseDirectQuerySettings;
import com.ixdaro.database.synapse.internal.util.SynapseConfigurationFactory;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import io.vallarel.DataManager;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.directquery.sql.agg.SingleValueSqlAggregationFunction;
import io.vallarel.directquery.transactsql.TransactSqlManager;

/**
 * Manager for Synapse databases.
 */
public class SynapseManager extends TransactSqlManager {

	/**
	 * Create a new {@link SynapseManager} object.
	 *
	 * @param dataManager The {@link DataManager} to which the new manager will be associated.
	 */
	public SynapseManager(DataManager dataManager) {
		super(dataManager);
	}

	/**
	 * No user name is set on the data source, so the connection gets one only if the URL carries
	 * it.
	 */
	public void connectSynapse(String url, String password, SynapseDirectQuerySettings settings) {
		final SQLServerDataSource datasource = new SQLServerDataSource();
		datasource.setURL(url);
		datasource.setPassword(password);

		// The extra aggregation functions are added between creating the configuration and
		// setConnection, so the configuration already holds them when it is handed over.
		final TransactSqlConfiguration config = SynapseConfigurationFactory.create(datasource, settings);
		// Register the aggregation functions required to perform sum products in SQL
		DirectQueryPlugin.VALLAREL_SUM_PRODUCT_KEYS
				.forEach(key -> config.addAggregationFunction(new SqlSumProductAggregationFunction(key)));
		// Register the aggregation function used to support SINGLE_VALUE
		config.addAggregationFunction(new SingleValueSqlAggregationFunction());
		// All aggregation functions are registered by this point.
		setConnection(config);
	}

}

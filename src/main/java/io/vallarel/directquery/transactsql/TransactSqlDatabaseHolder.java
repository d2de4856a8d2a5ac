/*
 * Builds a JDBC-backed external database from a T-SQL configuration for the composite holder, and
 * closes that configuration when the holder stops.
 */
package io.vallarel.directquery.transactsql;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;

import io.vallarel.directquery.ASqlCompositeDatabaseHolder;

public class TransactSqlDatabaseHolder extends ASqlCompositeDatabaseHolder {

	private final TransactSqlConfiguration configuration;

	public TransactSqlDatabaseHolder(TransactSqlConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	protected ISqlDatabase createEmptyExternalDatabase(CreationContext creationContext) {
		// Only the connectivity, no need to give the real dataSchema
		return new JdbcDatabase(
				this.configuration,
				SqlDataSchema.builder().build(),
				creationContext);
	}

	/**
	 * Synchronized, so concurrent stop calls run one at a time.
	 */
	@Override
	public synchronized void stop() {
		// The configuration passed to the constructor is closed here, before the parent's own stop
		// runs.
		this.configuration.close();
		super.stop();
	}

}

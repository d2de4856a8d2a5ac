/*
 * Specializes the SQL database manager for T-SQL configurations. Each configuration is wrapped in
 * a TransactSqlDatabaseHolder, and JDBC discovery on the current configuration both describes a
 * single table and lists the available tables.
 */
package io.vallarel.directquery.transactsql;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;

import io.vallarel.DataManager;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.directquery.sql.ASqlDatabaseManager;

import java.util.List;
import java.util.Map;

public class TransactSqlManager extends ASqlDatabaseManager<TransactSqlConfiguration> {

	public TransactSqlManager(DataManager dataManager) {
		super(dataManager);
	}

	@Override
	protected ASqlCompositeDatabaseHolder createDatabaseHolder(TransactSqlConfiguration config) {
		return new TransactSqlDatabaseHolder(config);
	}

	@Override
	protected SqlDataTable discover(final SqlTableId tableId) {
		// The current configuration is cast to IJdbcConfiguration because the discoverer works on
		// that JDBC view.
		return new JdbcDiscoverer((IJdbcConfiguration) config()).fromTableId(tableId);
	}

	@Override
	public Map<String, Map<String, List<String>>> listTables() {
		// toTableNames reshapes the discovered listing into the nested map returned here.
		return toTableNames(JdbcDiscoverer.listTables((IJdbcConfiguration) this.config()));
	}

}

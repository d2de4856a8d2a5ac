package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import lombok.Data;

/**
 * External table name.
 *
 */
@Data
public class NamedExternalTable implements IExternalTable {

	/** Fully qualified name (FQN) */
	private final String fqName;

	/** the catalog name */
	private final String catalogName;

	/** the schema name */
	private final String schemaName;

	/** the table name */
	private final String tableName;

	@Override
	public String resolveQueryExpression() {
		// The query expression is the dialect-quoted fully qualified name computed at creation;
		// the separate catalog, schema and table parts are not used here.
		return fqName;
	}

	public static NamedExternalTable of(SqlTableId sqlTableId, ISqlDialect sqlDialect) {
		// The dialect decides quoting and separators, so the same table id can give different
		// names under different dialects.
		return new NamedExternalTable(sqlDialect.fullyQualifiedTableName(sqlTableId),
			sqlTableId.getCatalog(), sqlTableId.getSchema(), sqlTableId.getTableName());
	}
}

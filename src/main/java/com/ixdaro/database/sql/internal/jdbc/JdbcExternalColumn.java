package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;

import lombok.Value;

/**
 * Column of an external database discovered through JDBC.
 */
@Value
public class JdbcExternalColumn implements IExternalColumn {

	/** Name of the column in the database. */
	String name;

	/** JDBC description of the column. */
	ExternalFieldDescriptor fieldDescriptor;

	@Override
	public boolean isNullable() {
		// Nullability is whatever the JDBC descriptor reports, not something derived from the
		// column name.
		return fieldDescriptor.isNullable();
	}
}

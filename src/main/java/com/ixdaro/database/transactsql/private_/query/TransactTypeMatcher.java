/*
 * Maps JDBC column descriptions to field types. It overrides only JDBC TIMESTAMP columns, choosing
 * by the SQL Server type name and nullability, and leaves every other JDBC type to the generic
 * inference.
 */
package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcTypeMatcher;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.tech.jdbc.internal.types.TypeMatcher;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;

import java.sql.JDBCType;

/**
 * Transact SQL specific type matching strategies.
 *
 */
public class TransactTypeMatcher extends GenericJdbcTypeMatcher {

	/**
	 * Shared by every TransactSqlFlavor.
	 */
	public static final TransactTypeMatcher INSTANCE = new TransactTypeMatcher();

	/** Private constructor */
	private TransactTypeMatcher() {
		// prevents instantiation
		super(null);
	}

	// SQL Server timestamp types all report JDBCType.TIMESTAMP, so they are told apart by their type name
	@Override
	protected IFieldType matchScalarType(final ExternalFieldDescriptor externalFieldDesc) {
		if (externalFieldDesc.getJdbcType().equals(JDBCType.TIMESTAMP)) {
			final String typeName = externalFieldDesc.getTypeName();
			final boolean isNull = externalFieldDesc.isNullable();
			// Names are compared exactly and case-sensitively against the dialect constants; a
			// null type name makes the switch throw.
			switch (typeName) {
				case TransactSqlDialect.DATETIME_TYPE:
				case TransactSqlDialect.SMALLDATETIME_TYPE:
					// datetime and smalldatetime hold no offset, so they become local date-times,
					// nullable when the column is.
					return isNull ? StandardTypes.NULLABLE_LOCAL_DATE_TIME : StandardTypes.LOCAL_DATE_TIME;
				case TransactSqlDialect.DATETIME2_TYPE:
					// datetime2 becomes the timestamp type, nullable when the column is.
					return isNull ? StandardTypes.NULLABLE_TIMESTAMP : StandardTypes.TIMESTAMP;
				default:
					// Any other type name reporting TIMESTAMP fails here rather than falling back
					// to the generic inference.
					throw new IllegalArgumentException("Invalid Timestamp type: " + typeName);
			}
		}
		return TypeMatcher.inferScalarType(externalFieldDesc);
	}
}

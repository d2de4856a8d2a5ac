package com.ixdaro.tech.jdbc.internal.types;

import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.TypeValues;
import com.selsaren.store.Types;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Infers the local {@link IFieldType type} of a column of an external database from its JDBC
 * description.
 */
public class TypeMatcher {

	private TypeMatcher() {
		// static class
	}

	/**
	 * Infers the type of a scalar column: booleans, integers, longs, floats, doubles (decimals
	 * included), strings, dates, times and timestamps each get their own type, any other column is
	 * read as an object. The type is nullable when the column is.
	 *
	 * @param externalFieldDesc the JDBC description of the column
	 * @return the local type of the column
	 */
	public static IFieldType inferScalarType(final ExternalFieldDescriptor externalFieldDesc) {
		final boolean nullable = externalFieldDesc.isNullable();
		switch (externalFieldDesc.getJdbcType()) {
			case BIT:
			case BOOLEAN:
				return primitive(Types.TYPE_BOOLEAN, boolean.class, TypeValues.GLOBAL_DEFAULT_BOOLEAN, nullable);
			case TINYINT:
			case SMALLINT:
			case INTEGER:
				return primitive(Types.TYPE_INT, int.class, TypeValues.GLOBAL_DEFAULT_INT, nullable);
			case BIGINT:
				return primitive(Types.TYPE_LONG, long.class, TypeValues.GLOBAL_DEFAULT_LONG, nullable);
			case REAL:
				return primitive(Types.TYPE_FLOAT, float.class, TypeValues.GLOBAL_DEFAULT_FLOAT, nullable);
			case FLOAT:
			case DOUBLE:
			case DECIMAL:
			case NUMERIC:
				return primitive(Types.TYPE_DOUBLE, double.class, TypeValues.GLOBAL_DEFAULT_DOUBLE, nullable);
			case CHAR:
			case NCHAR:
			case VARCHAR:
			case NVARCHAR:
			case LONGVARCHAR:
			case LONGNVARCHAR:
				return nullable
						? FieldType.nullable(Types.TYPE_STRING, String.class)
						: FieldType.of(Types.TYPE_STRING, String.class, TypeValues.GLOBAL_DEFAULT_STRING);
			case DATE:
				return object(LocalDate.class, TypeValues.GLOBAL_DEFAULT_LOCAL_DATE, nullable);
			case TIME:
				return object(LocalTime.class, TypeValues.GLOBAL_DEFAULT_LOCAL_TIME, nullable);
			case TIMESTAMP:
				return object(LocalDateTime.class, TypeValues.GLOBAL_DEFAULT_LOCAL_DATETIME, nullable);
			case TIMESTAMP_WITH_TIMEZONE:
				return object(Instant.class, TypeValues.GLOBAL_DEFAULT_TIMESTAMP, nullable);
			default:
				return object(Object.class, TypeValues.GLOBAL_DEFAULT_OBJECT, nullable);
		}
	}

	private static IFieldType primitive(final int dataType, final Class<?> dataClass, final Object defaultValue, final boolean nullable) {
		return nullable ? FieldType.nullable(dataType, dataClass) : FieldType.of(dataType, dataClass, defaultValue);
	}

	private static IFieldType object(final Class<?> dataClass, final Object defaultValue, final boolean nullable) {
		return nullable
				? FieldType.nullable(Types.TYPE_OBJECT, dataClass)
				: FieldType.of(Types.TYPE_OBJECT_NOT_NULLABLE, dataClass, defaultValue);
	}
}

package com.ixdaro.tech.jdbc.internal.types;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lombok.Value;

/**
 * JDBC description of a column of an external database: its JDBC type, its database type name, its
 * precision and scale, and whether it may hold nulls.
 */
@Value
public class ExternalFieldDescriptor {

	/** JDBC type of the column. */
	JDBCType jdbcType;

	/** Name of the type of the column in the database. */
	String typeName;

	/** Precision (size) of the column. */
	int precision;

	/** Scale (decimal digits) of the column. */
	int scale;

	/** Whether the column may hold nulls. */
	boolean nullable;

	/**
	 * Describes a column of a query result. A column whose nullability is unknown counts as
	 * nullable.
	 *
	 * @param metaData the metadata of the result
	 * @param index the 1-based JDBC index of the column
	 * @return the description of the column
	 */
	public static ExternalFieldDescriptor fromQueryMetadata(final ResultSetMetaData metaData, final int index) {
		try {
			// isNullable answers columnNoNulls, columnNullable or columnNullableUnknown. Only
			// columnNoNulls makes the column non-nullable.
			return new ExternalFieldDescriptor(
					toJdbcType(metaData.getColumnType(index)),
					metaData.getColumnTypeName(index),
					metaData.getPrecision(index),
					metaData.getScale(index),
					metaData.isNullable(index) != ResultSetMetaData.columnNoNulls);
		} catch (final SQLException e) {
			// A failure on any of the five metadata reads aborts the whole description and names
			// the column index.
			throw new IxdaRoRuntimeException("Cannot read the metadata of the result column " + index, e);
		}
	}

	/**
	 * Vendor type codes have no {@link JDBCType}: the datetimeoffset code of the SQL Server driver
	 * stands for {@link JDBCType#TIMESTAMP_WITH_TIMEZONE}, any other is {@link JDBCType#OTHER}.
	 */
	private static JDBCType toJdbcType(final int typeCode) {
		// The vendor code is checked first: JDBCType.valueOf does not know it, so the code would
		// otherwise fall to OTHER.
		if (typeCode == microsoft.sql.Types.DATETIMEOFFSET) {
			return JDBCType.TIMESTAMP_WITH_TIMEZONE;
		}
		try {
			// valueOf throws IllegalArgumentException for codes outside java.sql.Types.
			return JDBCType.valueOf(typeCode);
		} catch (final IllegalArgumentException e) {
			return JDBCType.OTHER;
		}
	}
}

package synapse.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synapse.standin.TdsColumn.Kind;

/**
 * Part of the stand-in for an Azure Synapse server (TDS over an embedded H2 database): the catalog stored
 * procedures the driver calls for {@code DatabaseMetaData} ({@code sp_tables}, {@code sp_columns_170} and
 * {@code sp_columns_100}, {@code sp_pkeys}), answered from H2's {@code INFORMATION_SCHEMA} with the result
 * columns SQL Server gives them.
 * <p>
 * Name patterns are T-SQL {@code LIKE} patterns, in which the driver writes {@code [_]} for a literal
 * {@code _}. Tables of H2's {@code INFORMATION_SCHEMA} are listed as system tables.
 */
final class CatalogProcedures {

	/** A result set built by a procedure. */
	static final class Result {

		final List<TdsColumn> columns = new ArrayList<>();
		final List<Object[]> rows = new ArrayList<>();

		private Result column(final String name, final Kind kind, final int precision) {
			this.columns.add(new TdsColumn(name, kind, precision, 0, true));
			return this;
		}

	}

	/** The SQL Server error number for a qualifier naming another database. */
	static final int WRONG_QUALIFIER = 15250;

	private static final int SYSNAME = 128;
	private static final Pattern QUOTED_WORD = Pattern.compile("[A-Za-z][A-Za-z ]*[A-Za-z]");

	private CatalogProcedures() {
	}

	/**
	 * Tells whether a procedure is one of the catalog procedures.
	 *
	 * @param name the procedure name, without schema
	 * @return true when {@link #call} answers it
	 */
	static boolean isCatalogProcedure(final String name) {
		switch (name.toLowerCase(Locale.ROOT)) {
		case "sp_tables":
		case "sp_columns":
		case "sp_columns_100":
		case "sp_columns_170":
		case "sp_pkeys":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Runs a catalog procedure.
	 *
	 * @param h2 the session's H2 connection
	 * @param name the procedure name, without schema
	 * @param arguments the positional arguments, missing ones taken as null
	 * @return its result set
	 * @throws SQLException when H2 fails
	 */
	static Result call(final Connection h2, final String name, final List<Object> arguments) throws SQLException {
		final String qualifier = text(arguments, 2);
		if (qualifier != null && !qualifier.equalsIgnoreCase(h2.getCatalog())) {
			throw new SQLException("The database name component of the object qualifier must be the name of the"
					+ " current database.", "42000", WRONG_QUALIFIER);
		}
		switch (name.toLowerCase(Locale.ROOT)) {
		case "sp_tables":
			return tables(h2, text(arguments, 0), text(arguments, 1), text(arguments, 2), text(arguments, 3));
		case "sp_pkeys":
			return primaryKeys(h2, text(arguments, 0), text(arguments, 1), text(arguments, 2));
		default:
			// Plain sp_columns lands here too and gets all 29 columns, unlike SQL Server, whose
			// sp_columns returns 19. Arguments past the fourth, @ODBCVer among them, are ignored,
			// so codes are always ODBC 3, where SQL Server defaults to ODBC 2.
			return columns(h2, text(arguments, 0), text(arguments, 1), text(arguments, 2), text(arguments, 3));
		}
	}

	private static String text(final List<Object> arguments, final int index) {
		return index < arguments.size() && arguments.get(index) != null ? arguments.get(index).toString() : null;
	}

	/**
	 * {@code sp_tables @table_name, @table_owner, @table_qualifier, @table_type}: the tables and views whose
	 * names match the patterns, of the listed types ({@code 'TABLE','VIEW'}...; all when null).
	 */
	private static Result tables(final Connection h2, final String table, final String owner, final String qualifier,
			final String types) throws SQLException {
		final Result result = new Result()
				.column("TABLE_QUALIFIER", Kind.NVARCHAR, SYSNAME)
				.column("TABLE_OWNER", Kind.NVARCHAR, SYSNAME)
				.column("TABLE_NAME", Kind.NVARCHAR, SYSNAME)
				.column("TABLE_TYPE", Kind.NVARCHAR, 32)
				.column("REMARKS", Kind.NVARCHAR, 254);
		final List<String> wanted = new ArrayList<>();
		if (types != null) {
			final Matcher matcher = QUOTED_WORD.matcher(types);
			while (matcher.find()) {
				wanted.add(matcher.group().toUpperCase(Locale.ROOT));
			}
		}
		final String sql = "SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, CASE WHEN TABLE_SCHEMA = 'INFORMATION_SCHEMA'"
				+ " THEN 'SYSTEM TABLE' WHEN TABLE_TYPE = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS TABLE_TYPE, REMARKS"
				+ " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_CATALOG LIKE ? ESCAPE '\\'"
				+ " AND TABLE_SCHEMA LIKE ? ESCAPE '\\' AND TABLE_NAME LIKE ? ESCAPE '\\' ORDER BY 4, 1, 2, 3";
		try (PreparedStatement statement = h2.prepareStatement(sql)) {
			statement.setString(1, likePattern(qualifier));
			statement.setString(2, likePattern(owner));
			statement.setString(3, likePattern(table));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					if (wanted.isEmpty() || wanted.contains(rows.getString(4))) {
						// REMARKS passes on H2's remarks, here and in sp_columns, unlike SQL
						// Server, whose sp_tables and sp_columns always leave REMARKS null.
						result.rows.add(new Object[] {
								rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
								emptyToNull(rows.getString(5)) });
					}
				}
			}
		}
		return result;
	}

	/**
	 * {@code sp_columns_170 @table_name, @table_owner, @table_qualifier, @column_name, @NameScope, @ODBCVer}:
	 * the columns whose table and column names match the patterns, with ODBC 3 type codes, in the 29 columns
	 * of {@code sp_columns_100}.
	 */
	private static Result columns(final Connection h2, final String table, final String owner, final String qualifier,
			final String column) throws SQLException {
		final Result result = new Result()
				.column("TABLE_QUALIFIER", Kind.NVARCHAR, SYSNAME)
				.column("TABLE_OWNER", Kind.NVARCHAR, SYSNAME)
				.column("TABLE_NAME", Kind.NVARCHAR, SYSNAME)
				.column("COLUMN_NAME", Kind.NVARCHAR, SYSNAME)
				.column("DATA_TYPE", Kind.SMALLINT, 0)
				.column("TYPE_NAME", Kind.NVARCHAR, SYSNAME)
				.column("PRECISION", Kind.INT, 0)
				.column("LENGTH", Kind.INT, 0)
				.column("SCALE", Kind.SMALLINT, 0)
				.column("RADIX", Kind.SMALLINT, 0)
				.column("NULLABLE", Kind.SMALLINT, 0)
				.column("REMARKS", Kind.NVARCHAR, 254)
				.column("COLUMN_DEF", Kind.NVARCHAR, 4000)
				.column("SQL_DATA_TYPE", Kind.SMALLINT, 0)
				.column("SQL_DATETIME_SUB", Kind.SMALLINT, 0)
				.column("CHAR_OCTET_LENGTH", Kind.INT, 0)
				.column("ORDINAL_POSITION", Kind.INT, 0)
				.column("IS_NULLABLE", Kind.NVARCHAR, 254)
				.column("SS_IS_SPARSE", Kind.SMALLINT, 0)
				.column("SS_IS_COLUMN_SET", Kind.SMALLINT, 0)
				.column("SS_IS_COMPUTED", Kind.SMALLINT, 0)
				.column("SS_IS_IDENTITY", Kind.SMALLINT, 0)
				.column("SS_UDT_CATALOG_NAME", Kind.NVARCHAR, SYSNAME)
				.column("SS_UDT_SCHEMA_NAME", Kind.NVARCHAR, SYSNAME)
				.column("SS_UDT_ASSEMBLY_TYPE_NAME", Kind.NVARCHAR, 0)
				.column("SS_XML_SCHEMACOLLECTION_CATALOG_NAME", Kind.NVARCHAR, SYSNAME)
				.column("SS_XML_SCHEMACOLLECTION_SCHEMA_NAME", Kind.NVARCHAR, SYSNAME)
				.column("SS_XML_SCHEMACOLLECTION_NAME", Kind.NVARCHAR, SYSNAME)
				.column("SS_DATA_TYPE", Kind.TINYINT, 0);
		final String sql = "SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, DATA_TYPE,"
				+ " CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, DATETIME_PRECISION, IS_NULLABLE,"
				+ " COLUMN_DEFAULT, ORDINAL_POSITION, IS_IDENTITY, REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_CATALOG LIKE ? ESCAPE '\\' AND TABLE_SCHEMA LIKE ? ESCAPE '\\'"
				+ " AND TABLE_NAME LIKE ? ESCAPE '\\' AND COLUMN_NAME LIKE ? ESCAPE '\\'"
				+ " ORDER BY TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION";
		try (PreparedStatement statement = h2.prepareStatement(sql)) {
			statement.setString(1, likePattern(qualifier));
			statement.setString(2, likePattern(owner));
			statement.setString(3, likePattern(table));
			statement.setString(4, likePattern(column));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					result.rows.add(columnRow(rows));
				}
			}
		}
		return result;
	}

	/** Builds one row of {@code sp_columns} from a row of {@code INFORMATION_SCHEMA.COLUMNS}. */
	private static Object[] columnRow(final ResultSet rows) throws SQLException {
		final String h2Type = rows.getString(5);
		final long characters = rows.getLong(6);
		final int precision = rows.getInt(7);
		final int scale = rows.getInt(8);
		final int fraction = rows.getInt(9);
		final boolean nullable = "YES".equalsIgnoreCase(rows.getString(10));
		final boolean identity = "YES".equalsIgnoreCase(rows.getString(13));
		// type name, ODBC 3 type code, precision, length in bytes, scale, radix, SQL type, date-time subcode,
		// octet length, legacy SQL Server type code
		final Object[] type;
		switch (h2Type) {
		case "INTEGER":
			type = new Object[] { "int", 4, 10, 4, 0, 10, 4, null, null, nullable ? 38 : 56 };
			break;
		case "BIGINT":
			type = new Object[] { "bigint", -5, 19, 8, 0, 10, -5, null, null, 108 };
			break;
		case "SMALLINT":
			type = new Object[] { "smallint", 5, 5, 2, 0, 10, 5, null, null, nullable ? 38 : 52 };
			break;
		case "TINYINT":
			type = new Object[] { "tinyint", -6, 3, 1, 0, 10, -6, null, null, nullable ? 38 : 48 };
			break;
		case "BOOLEAN":
			type = new Object[] { "bit", -7, 1, 1, null, null, -7, null, null, 50 };
			break;
		case "REAL":
			type = new Object[] { "real", 7, 24, 4, null, 2, 7, null, null, nullable ? 109 : 59 };
			break;
		case "DOUBLE PRECISION":
			type = new Object[] { "float", 6, 53, 8, null, 2, 6, null, null, nullable ? 109 : 62 };
			break;
		case "NUMERIC":
		case "DECIMAL":
			type = new Object[] { "decimal", 3, precision, precision + 2, scale, 10, 3, null, null, nullable ? 106 : 55 };
			break;
		case "CHARACTER VARYING":
		case "VARCHAR_IGNORECASE":
			type = characters <= TdsColumn.MAX_NVARCHAR
					? new Object[] { "nvarchar", -9, (int) characters, (int) characters * 2, null, null, -9, null,
							(int) characters * 2, 39 }
					: new Object[] { "nvarchar", -10, 0, 0, null, null, -10, null, 0, 39 };
			break;
		case "CHARACTER":
			type = new Object[] { "nchar", -8, (int) characters, (int) characters * 2, null, null, -8, null,
					(int) characters * 2, 39 };
			break;
		case "DATE":
			type = new Object[] { "date", 91, 10, 6, null, null, 9, 1, null, 0 };
			break;
		case "TIME":
			type = new Object[] { "time", -154, 8 + (fraction > 0 ? fraction + 1 : 0), 16, fraction, null, -154, null,
					null, 0 };
			break;
		case "TIMESTAMP":
			type = fraction == 3
					? new Object[] { "datetime", 93, 23, 16, 3, null, 9, 3, null, 111 }
					: new Object[] { "datetime2", 93, 19 + (fraction > 0 ? fraction + 1 : 0), 16, fraction, null, 9, 3,
							null, 0 };
			break;
		case "TIMESTAMP WITH TIME ZONE":
			type = new Object[] { "datetimeoffset", -155, 26 + (fraction > 0 ? fraction + 1 : 0), 20, fraction, null,
					-155, null, null, 0 };
			break;
		case "BINARY VARYING":
			type = characters <= 8000
					? new Object[] { "varbinary", -3, (int) characters, (int) characters, null, null, -3, null,
							(int) characters, 37 }
					: new Object[] { "varbinary", -4, 0, 0, null, null, -4, null, 0, 37 };
			break;
		default:
			type = new Object[] { h2Type.toLowerCase(Locale.ROOT), 1111, 0, 0, null, null, 1111, null, null, 0 };
		}
		return new Object[] {
				rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
				type[1], identity ? type[0] + " identity" : type[0], type[2], type[3], type[4], type[5],
				nullable ? 1 : 0, emptyToNull(rows.getString(14)), rows.getString(11), type[6], type[7], type[8],
				rows.getInt(12), nullable ? "YES" : "NO", 0, 0, 0, identity ? 1 : 0,
				null, null, null, null, null, null, type[9] };
	}

	/**
	 * {@code sp_pkeys @table_name, @table_owner, @table_qualifier}: the primary key columns of a table, named
	 * exactly, in key order.
	 */
	private static Result primaryKeys(final Connection h2, final String table, final String owner,
			final String qualifier) throws SQLException {
		final Result result = new Result()
				.column("TABLE_QUALIFIER", Kind.NVARCHAR, SYSNAME)
				.column("TABLE_OWNER", Kind.NVARCHAR, SYSNAME)
				.column("TABLE_NAME", Kind.NVARCHAR, SYSNAME)
				.column("COLUMN_NAME", Kind.NVARCHAR, SYSNAME)
				.column("KEY_SEQ", Kind.SMALLINT, 0)
				.column("PK_NAME", Kind.NVARCHAR, SYSNAME);
		final String sql = "SELECT c.TABLE_CATALOG, c.TABLE_SCHEMA, c.TABLE_NAME, k.COLUMN_NAME, k.ORDINAL_POSITION,"
				+ " c.CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c"
				+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_CATALOG = c.CONSTRAINT_CATALOG"
				+ " AND k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = c.CONSTRAINT_NAME"
				+ " WHERE c.CONSTRAINT_TYPE = 'PRIMARY KEY' AND c.TABLE_NAME = ?"
				+ " AND (CAST(? AS VARCHAR) IS NULL OR c.TABLE_SCHEMA = ?)"
				+ " AND (CAST(? AS VARCHAR) IS NULL OR c.TABLE_CATALOG = ?)"
				+ " ORDER BY c.TABLE_CATALOG, c.TABLE_SCHEMA, c.TABLE_NAME, k.ORDINAL_POSITION";
		try (PreparedStatement statement = h2.prepareStatement(sql)) {
			statement.setString(1, table);
			statement.setString(2, owner);
			statement.setString(3, owner);
			statement.setString(4, qualifier);
			statement.setString(5, qualifier);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					result.rows.add(new Object[] {
							rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4), rows.getInt(5),
							rows.getString(6) });
				}
			}
		}
		return result;
	}

	/**
	 * Turns a T-SQL {@code LIKE} pattern into an H2 one with the escape character {@code \}: a bracketed
	 * single character is that character taken literally; null matches everything.
	 */
	static String likePattern(final String pattern) {
		if (pattern == null) {
			return "%";
		}
		final StringBuilder h2 = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			final char c = pattern.charAt(i);
			// Only a one-character bracket is read; a longer one such as [a-c] or [^x] is kept as
			// literal text, unlike T-SQL, where it matches one character of a set.
			if (c == '[' && i + 2 < pattern.length() && pattern.charAt(i + 2) == ']') {
				final char literal = pattern.charAt(i + 1);
				if (literal == '%' || literal == '_' || literal == '\\') {
					h2.append('\\');
				}
				h2.append(literal);
				i += 3;
			} else {
				if (c == '\\') {
					h2.append('\\');
				}
				h2.append(c);
				i++;
			}
		}
		return h2.toString();
	}

	private static String emptyToNull(final String text) {
		return text == null || text.isEmpty() ? null : text;
	}

}

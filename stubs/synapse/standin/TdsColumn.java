package synapse.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Part of the stand-in for an Azure Synapse server (TDS over an embedded H2 database): one column of a
 * result set, with the SQL Server type it is sent as, its COLMETADATA entry and the encoding of its values.
 * <p>
 * H2's types map to SQL Server's: a TIMESTAMP with 3 fractional digits is a {@code datetime} (what the
 * stand-in turns a declared {@code datetime} into), any other TIMESTAMP a {@code datetime2}; strings are
 * {@code nvarchar}, {@code nvarchar(max)} above 4000 characters.
 */
final class TdsColumn {

	/** The SQL Server types the stand-in sends. */
	enum Kind {
		TINYINT, SMALLINT, INT, BIGINT, BIT, REAL, FLOAT, DECIMAL, NVARCHAR, VARBINARY, DATE, TIME, DATETIME,
		DATETIME2, DATETIMEOFFSET
	}

	/** Characters above which a string column is sent as {@code nvarchar(max)}. */
	static final int MAX_NVARCHAR = 4000;

	private static final long DAYS_FROM_0001 = LocalDate.of(1, 1, 1).toEpochDay();
	private static final long DAYS_FROM_1900 = LocalDate.of(1900, 1, 1).toEpochDay();
	private static final long PLP_NULL = -1L;

	final String name;
	final Kind kind;
	/** Characters for strings, bytes for binaries (0 = max), digits for decimals. */
	final int precision;
	/** Digits after the point for decimals, fractional second digits for times. */
	final int scale;
	final boolean nullable;

	TdsColumn(final String name, final Kind kind, final int precision, final int scale, final boolean nullable) {
		this.name = name;
		this.kind = kind;
		this.precision = precision;
		this.scale = scale;
		this.nullable = nullable;
	}

	/**
	 * Gives the column that sends an H2 result column.
	 *
	 * @param metaData the H2 result metadata
	 * @param index the column index, from 1
	 * @param outerJoin whether the query has an outer join, after which H2 reports the columns of the outer side
	 *        with their declared nullability: the column is then sent as nullable
	 * @return the column
	 * @throws SQLException when the metadata cannot be read
	 */
	static TdsColumn of(final ResultSetMetaData metaData, final int index, final boolean outerJoin)
			throws SQLException {
		final String name = metaData.getColumnLabel(index);
		final boolean nullable = outerJoin || metaData.isNullable(index) != ResultSetMetaData.columnNoNulls;
		final int precision = metaData.getPrecision(index);
		final int scale = metaData.getScale(index);
		switch (metaData.getColumnType(index)) {
		case Types.TINYINT:
			return new TdsColumn(name, Kind.TINYINT, 0, 0, nullable);
		case Types.SMALLINT:
			return new TdsColumn(name, Kind.SMALLINT, 0, 0, nullable);
		case Types.INTEGER:
		case Types.NULL:
			return new TdsColumn(name, Kind.INT, 0, 0, nullable);
		case Types.BIGINT:
			return new TdsColumn(name, Kind.BIGINT, 0, 0, nullable);
		case Types.BOOLEAN:
		case Types.BIT:
			return new TdsColumn(name, Kind.BIT, 0, 0, nullable);
		case Types.REAL:
			return new TdsColumn(name, Kind.REAL, 0, 0, nullable);
		case Types.FLOAT:
		case Types.DOUBLE:
			return new TdsColumn(name, Kind.FLOAT, 0, 0, nullable);
		case Types.DECIMAL:
		case Types.NUMERIC:
			if ("DECFLOAT".equals(metaData.getColumnTypeName(index))) {
				// H2 computes in DECFLOAT what SQL Server computes in float (float times decimal, for one).
				return new TdsColumn(name, Kind.FLOAT, 0, 0, nullable);
			}
			final int digits = Math.max(1, Math.min(38, precision));
			return new TdsColumn(name, Kind.DECIMAL, digits, Math.max(0, Math.min(scale, digits)), nullable);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			// Fixed-length binary columns are sent as varbinary, where SQL Server sends them as
			// binary.
			return new TdsColumn(name, Kind.VARBINARY, precision > 0 && precision <= 8000 ? precision : 0, 0, nullable);
		case Types.DATE:
			return new TdsColumn(name, Kind.DATE, 0, 0, nullable);
		case Types.TIME:
			return new TdsColumn(name, Kind.TIME, 0, Math.min(7, scale), nullable);
		case Types.TIMESTAMP:
			// Any TIMESTAMP with 3 fractional digits is sent as datetime, so a datetime2(3) that
			// H2 holds this way reaches the client as datetime, where SQL Server keeps it as
			// datetime2(3).
			return scale == 3
					? new TdsColumn(name, Kind.DATETIME, 0, 3, nullable)
					: new TdsColumn(name, Kind.DATETIME2, 0, Math.min(7, scale), nullable);
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return new TdsColumn(name, Kind.DATETIMEOFFSET, 0, Math.min(7, scale), nullable);
		case Types.ARRAY:
		case Types.JAVA_OBJECT:
		case Types.OTHER:
		case Types.STRUCT:
			throw new SQLException("Result column " + name + " has a type that SQL Server does not have: "
					+ metaData.getColumnTypeName(index));
		default:
			// char, varchar and every type not matched above are sent as nvarchar, where SQL
			// Server sends char and varchar columns as their own types.
			return new TdsColumn(name, Kind.NVARCHAR, precision > 0 && precision <= MAX_NVARCHAR ? precision : 0, 0,
					nullable);
		}
	}

	/**
	 * Reads this column's value from an H2 row, as the Java value {@link #writeValue} takes.
	 */
	Object read(final ResultSet resultSet, final int index) throws SQLException {
		switch (this.kind) {
		case TINYINT:
		case SMALLINT:
		case INT:
			return resultSet.getObject(index, Integer.class);
		case BIGINT:
			return resultSet.getObject(index, Long.class);
		case BIT:
			return resultSet.getObject(index, Boolean.class);
		case REAL:
			return resultSet.getObject(index, Float.class);
		case FLOAT:
			return resultSet.getObject(index, Double.class);
		case DECIMAL:
			return resultSet.getBigDecimal(index);
		case VARBINARY:
			return resultSet.getBytes(index);
		case DATE:
			return resultSet.getObject(index, LocalDate.class);
		case TIME:
			return resultSet.getObject(index, LocalTime.class);
		case DATETIME:
		case DATETIME2:
			return resultSet.getObject(index, LocalDateTime.class);
		case DATETIMEOFFSET:
			return resultSet.getObject(index, OffsetDateTime.class);
		default:
			return resultSet.getString(index);
		}
	}

	/** Writes the COLMETADATA entry of this column. */
	void writeMetadata(final TdsResponse response) throws IOException {
		response.writeInt(0);
		// Only the nullable flag is set; SQL Server also sets flags such as identity and
		// updatable.
		response.writeShort(this.nullable ? 0x0001 : 0x0000);
		switch (this.kind) {
		case TINYINT:
			intType(response, 1);
			break;
		case SMALLINT:
			intType(response, 2);
			break;
		case INT:
			intType(response, 4);
			break;
		case BIGINT:
			intType(response, 8);
			break;
		case BIT:
			response.writeByte(0x68);
			response.writeByte(1);
			break;
		case REAL:
			response.writeByte(0x6D);
			response.writeByte(4);
			break;
		case FLOAT:
			response.writeByte(0x6D);
			response.writeByte(8);
			break;
		case DECIMAL:
			response.writeByte(0x6A);
			response.writeByte(decimalLength());
			response.writeByte(this.precision);
			response.writeByte(this.scale);
			break;
		case NVARCHAR:
			response.writeByte(0xE7);
			response.writeShort(this.precision == 0 ? 0xFFFF : this.precision * 2);
			// Every string column carries this one collation, where SQL Server sends each column's
			// own collation.
			response.writeBytes(TdsResponse.COLLATION);
			break;
		case VARBINARY:
			response.writeByte(0xA5);
			response.writeShort(this.precision == 0 ? 0xFFFF : this.precision);
			break;
		case DATE:
			response.writeByte(0x28);
			break;
		case TIME:
			response.writeByte(0x29);
			response.writeByte(this.scale);
			break;
		case DATETIME:
			response.writeByte(0x6F);
			response.writeByte(8);
			break;
		case DATETIME2:
			response.writeByte(0x2A);
			response.writeByte(this.scale);
			break;
		case DATETIMEOFFSET:
			response.writeByte(0x2B);
			response.writeByte(this.scale);
			break;
		default:
			throw new IllegalStateException(this.kind.name());
		}
		response.writeBVarchar(this.name);
	}

	private static void intType(final TdsResponse response, final int length) throws IOException {
		response.writeByte(0x26);
		response.writeByte(length);
	}

	private int decimalLength() {
		return this.precision <= 9 ? 5 : this.precision <= 19 ? 9 : this.precision <= 28 ? 13 : 17;
	}

	/** Writes one value of this column in a ROW token. */
	void writeValue(final TdsResponse response, final Object value) throws IOException {
		if (this.kind == Kind.NVARCHAR) {
			writeVariable(response, value == null ? null : value.toString().getBytes(StandardCharsets.UTF_16LE));
			return;
		}
		if (this.kind == Kind.VARBINARY) {
			writeVariable(response, (byte[]) value);
			return;
		}
		if (value == null) {
			response.writeByte(0);
			return;
		}
		switch (this.kind) {
		case TINYINT:
			response.writeByte(1);
			response.writeByte(((Number) value).intValue());
			break;
		case SMALLINT:
			response.writeByte(2);
			response.writeShort(((Number) value).intValue());
			break;
		case INT:
			response.writeByte(4);
			response.writeInt(((Number) value).intValue());
			break;
		case BIGINT:
			response.writeByte(8);
			response.writeLong(((Number) value).longValue());
			break;
		case BIT:
			response.writeByte(1);
			response.writeByte(Boolean.TRUE.equals(value) ? 1 : 0);
			break;
		case REAL:
			response.writeByte(4);
			response.writeInt(Float.floatToIntBits(((Number) value).floatValue()));
			break;
		case FLOAT:
			response.writeByte(8);
			response.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
			break;
		case DECIMAL:
			final BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
			final BigInteger unscaled = decimal.setScale(this.scale, RoundingMode.HALF_UP).unscaledValue();
			final int length = decimalLength();
			response.writeByte(length);
			response.writeByte(unscaled.signum() < 0 ? 0 : 1);
			final byte[] magnitude = unscaled.abs().toByteArray();
			for (int i = 0; i < length - 1; i++) {
				response.writeByte(i < magnitude.length ? magnitude[magnitude.length - 1 - i] : 0);
			}
			break;
		case DATE:
			response.writeByte(3);
			response.writeUnsigned(((LocalDate) value).toEpochDay() - DAYS_FROM_0001, 3);
			break;
		case TIME:
			response.writeByte(timeLength());
			writeTime(response, (LocalTime) value);
			break;
		case DATETIME:
			final LocalDateTime dateTime = (LocalDateTime) value;
			long days = dateTime.toLocalDate().toEpochDay() - DAYS_FROM_1900;
			long ticks = Math.round(dateTime.toLocalTime().toNanoOfDay() * 300.0 / 1_000_000_000L);
			if (ticks == 300L * 86_400) {
				days++;
				ticks = 0;
			}
			response.writeByte(8);
			response.writeInt((int) days);
			response.writeInt((int) ticks);
			break;
		case DATETIME2:
			final LocalDateTime timestamp = (LocalDateTime) value;
			response.writeByte(timeLength() + 3);
			writeTime(response, timestamp.toLocalTime());
			response.writeUnsigned(timestamp.toLocalDate().toEpochDay() - DAYS_FROM_0001, 3);
			break;
		case DATETIMEOFFSET:
			final OffsetDateTime offsetDateTime = (OffsetDateTime) value;
			final LocalDateTime utc = offsetDateTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
			response.writeByte(timeLength() + 5);
			writeTime(response, utc.toLocalTime());
			response.writeUnsigned(utc.toLocalDate().toEpochDay() - DAYS_FROM_0001, 3);
			response.writeShort(offsetDateTime.getOffset().getTotalSeconds() / 60);
			break;
		default:
			throw new IllegalStateException(this.kind.name());
		}
	}

	private int timeLength() {
		return this.scale <= 2 ? 3 : this.scale <= 4 ? 4 : 5;
	}

	private void writeTime(final TdsResponse response, final LocalTime time) throws IOException {
		long unit = 1;
		for (int i = this.scale; i < 9; i++) {
			unit *= 10;
		}
		response.writeUnsigned(time.toNanoOfDay() / unit, timeLength());
	}

	/** Writes a value of a variable-length type: a two-byte length, or a PLP value for the max types. */
	private void writeVariable(final TdsResponse response, final byte[] bytes) throws IOException {
		if (this.precision != 0) {
			if (bytes == null) {
				response.writeShort(0xFFFF);
			} else {
				response.writeShort(bytes.length);
				response.writeBytes(bytes);
			}
		} else if (bytes == null) {
			response.writeLong(PLP_NULL);
		} else {
			response.writeLong(bytes.length);
			if (bytes.length > 0) {
				response.writeInt(bytes.length);
				response.writeBytes(bytes);
			}
			response.writeInt(0);
		}
	}

}

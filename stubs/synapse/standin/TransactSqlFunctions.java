package synapse.standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.h2.api.AggregateFunction;

/**
 * Part of the stand-in for an Azure Synapse server (TDS over an embedded H2 database): the T-SQL functions
 * that the driver and the connector call and that H2 lacks, defined in H2 with {@code CREATE ALIAS} and
 * {@code CREATE AGGREGATE}. ({@code VARP} H2 has.)
 */
public final class TransactSqlFunctions {

	/** The engine edition of an Azure Synapse Analytics (SQL data warehouse) database. */
	static final int ENGINE_EDITION_SYNAPSE = 6;

	private TransactSqlFunctions() {
	}

	/**
	 * Defines the functions in an H2 database.
	 *
	 * @param connection a connection to the database
	 * @throws SQLException when a definition fails
	 */
	static void define(final Connection connection) throws SQLException {
		final String self = TransactSqlFunctions.class.getName();
		try (Statement statement = connection.createStatement()) {
			statement.execute("CREATE ALIAS IF NOT EXISTS SERVERPROPERTY FOR '" + self + ".serverProperty'");
			statement.execute("CREATE ALIAS IF NOT EXISTS " + TransactSqlTranslator.CONVERT_WITH_STYLE + " FOR '" + self
					+ ".convertWithStyle'");
			statement.execute("CREATE AGGREGATE IF NOT EXISTS APPROX_COUNT_DISTINCT FOR '" + self + "$ApproxCountDistinct'");
		}
	}

	/**
	 * T-SQL {@code SERVERPROPERTY}: the properties of this server that clients ask for.
	 *
	 * @param property the property name
	 * @return its value, null for an unknown property
	 */
	public static String serverProperty(final String property) {
		switch (property.toLowerCase(Locale.ROOT)) {
		case "engineedition":
			return Integer.toString(ENGINE_EDITION_SYNAPSE);
		case "edition":
			return "SQL Data Warehouse";
		case "productversion":
			return SynapseStandIn.VERSION;
		case "productmajorversion":
			return SynapseStandIn.VERSION.substring(0, SynapseStandIn.VERSION.indexOf('.'));
		case "servername":
			return SynapseStandIn.SERVER_NAME;
		default:
			return null;
		}
	}

	/**
	 * T-SQL {@code CONVERT(type, value, style)} of a float to a string: the styles 1, 2 and 3 write 8, 16
	 * and 17 significant digits in scientific notation with a three-digit exponent, other styles the plain
	 * value.
	 *
	 * @param value the value to convert
	 * @param style the style
	 * @return the text, null for a null value
	 */
	public static String convertWithStyle(final Double value, final Integer style) {
		if (value == null) {
			return null;
		}
		if (style == null || style < 1 || style > 3) {
			return value.toString();
		}
		final int digits = style == 1 ? 8 : style == 2 ? 16 : 17;
		final String text = String.format(Locale.ROOT, "%." + (digits - 1) + "E", value);
		final int e = text.indexOf('E');
		final int exponent = Integer.parseInt(text.substring(e + 1));
		return text.substring(0, e + 1) + (exponent < 0 ? '-' : '+')
				+ String.format(Locale.ROOT, "%03d", Math.abs(exponent));
	}

	/** T-SQL {@code APPROX_COUNT_DISTINCT}: the number of distinct non-null values, counted exactly. */
	public static final class ApproxCountDistinct implements AggregateFunction {

		/**
		 * Every distinct non-null value is kept here, so the count is exact and memory grows with
		 * the number of values, unlike Synapse, whose APPROX_COUNT_DISTINCT returns an estimate
		 * that may differ by a few percent.
		 */
		private final Set<Object> values = new HashSet<>();

		@Override
		public int getType(final int[] inputTypes) {
			return Types.BIGINT;
		}

		@Override
		public void add(final Object value) {
			if (value != null) {
				this.values.add(value);
			}
		}

		@Override
		public Object getResult() {
			return (long) this.values.size();
		}

	}

}

package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.selsaren.fwk.services.NotImplementedException;
import com.selsaren.store.ExtendedContentType;
import com.syvirel.fwk.IPair;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * This interface contains various SQL dialect specific information. REMARK : all functions of this
 * interface should be used when writing (or generating) a query, to preserve compliance between
 * dialects. Some optional function can be overridden, but by default they use the
 * {@link ISqlDialect#DEFAULT_INSTANCE}.
 */
public interface ISqlDialect {

	// ---------------------------------------------------------------------------------------------
	//                                             DEFAULTS
	// ---------------------------------------------------------------------------------------------

	String DEFAULT_WHITE_SPACE = " ";
	/**
	 * Keywords and operators that carry their own leading or trailing spaces are meant to be
	 * concatenated directly; those without spaces rely on the caller to add whiteSpace() around
	 * them.
	 */
	String DEFAULT_TRUE_KEYWORD = "TRUE";
	String DEFAULT_FALSE_KEYWORD = "FALSE";
	String DEFAULT_SELECT_KEYWORD = "SELECT ";
	String DEFAULT_DISTINCT_KEYWORD = "DISTINCT";
	String DEFAULT_FROM_KEYWORD = "FROM ";
	String DEFAULT_WHERE_KEYWORD = " WHERE ";
	String DEFAULT_GROUP_BY_KEYWORD = "GROUP BY";
	String DEFAULT_LIMIT_KEYWORD = "LIMIT";
	String DEFAULT_IN_KEYWORD = " IN ";
	String DEFAULT_NOT_KEYWORD = "NOT ";
	String DEFAULT_AND_KEYWORD = " AND ";
	String DEFAULT_VALUES_KEYWORD = " VALUES ";
	String DEFAULT_HAVING_KEYWORD = "HAVING";
	String DEFAULT_OR_KEYWORD = " OR ";
	String DEFAULT_AS_KEYWORD = " AS ";
	String DEFAULT_CROSS_JOIN = "CROSS JOIN";
	String DEFAULT_INNER_JOIN = "INNER JOIN";
	String DEFAULT_OUTER_JOIN = "FULL OUTER JOIN";
	String DEFAULT_LEFT_OUTER_JOIN = "LEFT OUTER JOIN";
	String DEFAULT_ON_KEYWORD = " ON ";
	String DEFAULT_CLONE_KEYWORD = " CLONE ";
	String DEFAULT_NULL_KEYWORD = "null";
	String DEFAULT_WILDCARD = "*";
	String DEFAULT_EMPTY_ARRAY = "ARRAY()";
	String DEFAULT_ESCAPING_CHARACTER = "\\";
	String DEFAULT_PERCENT_CHARACTER_IN_LIKE = "%";
	String DEFAULT_START_GROUP_SEPARATOR = "(";
	String DEFAULT_END_GROUP_SEPARATOR = ")";
	String DEFAULT_STATEMENT_SEPARATOR = ";";
	String DEFAULT_ARGUMENT_SEPARATOR = ", ";
	String DEFAULT_EQUAL_OPERATOR = " = ";
	String DEFAULT_GREATER_THAN_OPERATOR = " > ";
	String DEFAULT_GREATER_THAN_OR_EQUAL_OPERATOR = " >= ";
	String DEFAULT_LOWER_THAN_OPERATOR = " < ";
	String DEFAULT_LOWER_THAN_OR_EQUAL_OPERATOR = " <= ";
	String DEFAULT_IS_NOT_DISTINCT_FROM_OPERATOR = " IS NOT DISTINCT FROM ";
	String DEFAULT_PRODUCT_OPERATOR = " * ";
	String DEFAULT_UNEQUAL_OPERATOR = " <> ";
	String DEFAULT_LIKE_OPERATOR = " LIKE ";
	String DEFAULT_IS_NULL_PREDICATE = " IS NULL";
	String DEFAULT_IS_NOT_NULL_PREDICATE = " IS NOT NULL";
	String DEFAULT_IF_FUNCTION = "IF(";
	String DEFAULT_IF_NULL_FUNCTION = "IFNULL";
	String DEFAULT_NULL_IF_FUNCTION = "NULLIF(";
	String DEFAULT_UPPER_FUNCTION = "UPPER";
	String DEFAULT_CAST_FUNCTION = "CAST(";
	String DEFAULT_COALESCE_FUNCTION = "COALESCE(";
	String DEFAULT_GREATEST_FUNCTION = "GREATEST(";
	String DEFAULT_LEAST_FUNCTION = "LEAST(";
	String DEFAULT_ABS_FUNCTION = "ABS(";
	String DEFAULT_LOG_FUNCTION = "LN(";
	String DEFAULT_SUM_FUNCTION = "SUM(";
	String DEFAULT_MIN_FUNCTION = "MIN(";
	String DEFAULT_MAX_FUNCTION = "MAX(";
	String DEFAULT_COUNT_FUNCTION = "COUNT(";
	String DEFAULT_COUNT_ROWS_FUNCTION = "COUNT(*)";
	String DEFAULT_APPROX_COUNT_DISTINCT_FUNCTION = "APPROX_COUNT_DISTINCT(";
	String DEFAULT_DISTINCT_VALUES_FUNCTION = "ARRAY_AGG(DISTINCT ";
	String DEFAULT_COUNT_DISTINCT_VALUES_FUNCTION = "COUNT(DISTINCT ";
	String DEFAULT_VAR_POP_FUNCTION = "VAR_POP(";
	String DEFAULT_CREATE_TABLE_STATEMENT = "CREATE TABLE ";
	String DEFAULT_SAFE_DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS ";
	String DEFAULT_INSERT_INTO_STATEMENT = "INSERT INTO ";
	String DEFAULT_DELETE_FROM_STATEMENT = "DELETE FROM ";
	String DEFAULT_UPDATE_STATEMENT = "UPDATE ";
	String DEFAULT_UPDATE_STATEMENT_FIELD_SECTION_DELIMITER = "SET ";
	String DEFAULT_STRING_TYPE = "String";
	String DEFAULT_INTEGER_TYPE = "Int";
	String DEFAULT_LONG_TYPE = "BigInt";
	String DEFAULT_FLOAT_TYPE = "Float";
	String DEFAULT_DOUBLE_TYPE = "Double";
	String DEFAULT_BOOLEAN_TYPE = "Boolean";
	String DEFAULT_LOCAL_DATE_TYPE = "Date";
	String DEFAULT_LOCAL_DATE_TIME_TYPE = "Datetime";
	String DEFAULT_ZONED_DATE_TIME_TYPE = "DatetimeOffset";
	String DEFAULT_INSTANT_TYPE = "Datetime";
	String DEFAULT_LOCAL_TIME_TYPE = "Time";
	String DEFAULT_ARRAY_TYPE = "ARRAY";
	String DEFAULT_NOT_NULL_TYPE = "NOT NULL";
	String DEFAULT_LITERAL_QUOTE = "'";
	String DEFAULT_IDENTIFIER_QUOTE = "\"";
	String DEFAULT_TABLE_AND_FIELD_SEPARATOR = ".";
	String DEFAULT_POSITIONAL_PARAMETER_NAME = "?";
	/**
	 * Every entry is prefixed with escapingCharacter() in escapeOperandForLikeOperator, so each
	 * one is matched literally in a LIKE pattern.
	 */
	List<String> DEFAULT_WILDCARD_CHARACTERS = List.of("%", "_", "[", "]", "^", "-", "'", "\"");

	// ---------------------------------------------------------------------------------------------
	//                                             TOOLING
	// ---------------------------------------------------------------------------------------------

	/**
	 * The SQL formatter of the dialect. It can be handy for testing that the queries produced are
	 * consistent.
	 *
	 * @return (optional)
	 */
	@Nullable
	default SqlFormatter.Formatter sqlFormatter() {
		// Null means the dialect has no formatter, so callers must check before formatting.
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	//                                             KEYWORDS
	// ---------------------------------------------------------------------------------------------

	/**
	 * Value of {@link ISqlDialect#DEFAULT_TRUE_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String trueKeyword() {
		return DEFAULT_TRUE_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_FALSE_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String falseKeyword() {
		return DEFAULT_FALSE_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_WHITE_SPACE}
	 *
	 * @return (optional)
	 */
	default String whiteSpace() {
		return DEFAULT_WHITE_SPACE;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_WILDCARD}
	 *
	 * @return (optional)
	 */
	default String wildcard() {
		return DEFAULT_WILDCARD;
	}

	/**
	 * @return The character to escape a wildcard.
	 */
	default String escapingCharacter() {
		return DEFAULT_ESCAPING_CHARACTER;
	}

	/**
	 * @return The wildcard to use instead of % in a <code>LIKE</code> pattern.
	 */
	default String percentInLikePattern() {
		return DEFAULT_PERCENT_CHARACTER_IN_LIKE;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_ARGUMENT_SEPARATOR}
	 */
	default String argumentSeparator() {
		return DEFAULT_ARGUMENT_SEPARATOR;
	}

	// ---------------------------------------------------------------------------------------------
	//                                         COMMANDS KEYWORDS
	// ---------------------------------------------------------------------------------------------

	/**
	 * Value of {@link ISqlDialect#DEFAULT_SELECT_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String selectKeyword() {
		return DEFAULT_SELECT_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_DISTINCT_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String distinctKeyword() {
		return DEFAULT_DISTINCT_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_FROM_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String fromKeyword() {
		return DEFAULT_FROM_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_WHERE_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String whereKeyword() {
		return DEFAULT_WHERE_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_GROUP_BY_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String groupByKeyword() {
		return DEFAULT_GROUP_BY_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_IN_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String inKeyword() {
		return DEFAULT_IN_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_AND_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String andKeyword() {
		return DEFAULT_AND_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_OR_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String orKeyword() {
		return DEFAULT_OR_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_AS_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String asKeyword() {
		return DEFAULT_AS_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_CROSS_JOIN}
	 *
	 * @return (optional)
	 */
	default String crossJoinKeyword() {
		return DEFAULT_CROSS_JOIN;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_INNER_JOIN}
	 *
	 * @return (optional)
	 */
	default String innerJoinKeyword() {
		return DEFAULT_INNER_JOIN;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_OUTER_JOIN}
	 *
	 * @return (optional)
	 */
	default String outerJoinKeyword() {
		return DEFAULT_OUTER_JOIN;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_LEFT_OUTER_JOIN}
	 *
	 * @return (optional)
	 */
	default String leftOuterJoinKeyword() {
		return DEFAULT_LEFT_OUTER_JOIN;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_ON_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String onKeyword() {
		return DEFAULT_ON_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_NOT_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String notKeyword() {
		return DEFAULT_NOT_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_VALUES_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String valuesKeyword() {
		return DEFAULT_VALUES_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_HAVING_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String havingKeyword() {
		return DEFAULT_HAVING_KEYWORD;
	}

	// ---------------------------------------------------------------------------------------------
	//                                             OPERATORS
	// ---------------------------------------------------------------------------------------------

	/**
	 * Value of {@link ISqlDialect#DEFAULT_EQUAL_OPERATOR}
	 *
	 * @return (optional)
	 */
	default String equalOperator() {
		return DEFAULT_EQUAL_OPERATOR;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_UNEQUAL_OPERATOR}
	 *
	 * @return (optional)
	 */
	default String unequalOperator() {
		return DEFAULT_UNEQUAL_OPERATOR;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_GREATER_THAN_OPERATOR}
	 *
	 * @return (optional)
	 */
	default String greaterThanOperator() {
		return DEFAULT_GREATER_THAN_OPERATOR;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_GREATER_THAN_OR_EQUAL_OPERATOR}
	 *
	 * @return (optional)
	 */
	default String greaterThanOrEqualOperator() {
		return DEFAULT_GREATER_THAN_OR_EQUAL_OPERATOR;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_LOWER_THAN_OPERATOR}
	 *
	 * @return (optional)
	 */
	default String lowerThanOperator() {
		return DEFAULT_LOWER_THAN_OPERATOR;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_LOWER_THAN_OR_EQUAL_OPERATOR}
	 *
	 * @return (optional)
	 */
	default String lowerThanOrEqualOperator() {
		return DEFAULT_LOWER_THAN_OR_EQUAL_OPERATOR;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_LIKE_OPERATOR}
	 *
	 * @return (optional)
	 */
	default String likeOperator() {
		return DEFAULT_LIKE_OPERATOR;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_START_GROUP_SEPARATOR}
	 *
	 * @return (optional)
	 */
	default String startGroupSeparator() {
		return DEFAULT_START_GROUP_SEPARATOR;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_END_GROUP_SEPARATOR}
	 *
	 * @return (optional)
	 */
	default String endGroupSeparator() {
		return DEFAULT_END_GROUP_SEPARATOR;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_STATEMENT_SEPARATOR}
	 *
	 * @return (optional)
	 */
	default String statementSeparator() {
		return DEFAULT_STATEMENT_SEPARATOR;
	}

	// ---------------------------------------------------------------------------------------------
	//                                             FUNCTIONS
	// ---------------------------------------------------------------------------------------------

	/**
	 * Value of {@link ISqlDialect#DEFAULT_IF_FUNCTION}
	 *
	 * @return (optional)
	 */
	default String ifFunction() {
		return DEFAULT_IF_FUNCTION;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_IF_NULL_FUNCTION}
	 *
	 * @return (optional)
	 */
	default String ifNullFunction() {
		return DEFAULT_IF_NULL_FUNCTION;
	}

	/**
	 * @param column
	 *            placeholder to be replaced by a column, or value.
	 * @param alt
	 *            value for which null is returned instead of the column.
	 * @return an sql expression that evaluates a column into a value or null.
	 */
	default List<ISqlPart> nullIfFunction(final SqlPartPlaceholder column,
			final SqlPartPlaceholder alt) {
		// NULLIF( comes from the constant, not from an overridable getter, so a dialect that needs
		// another spelling must override this whole method.
		return List.of(
				new SqlPartString(DEFAULT_NULL_IF_FUNCTION),
				column,
				new SqlPartString(argumentSeparator()),
				alt,
				new SqlPartString(endGroupSeparator()));
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_UPPER_FUNCTION}
	 *
	 * @return (optional)
	 */
	default String upperFunction() {
		return DEFAULT_UPPER_FUNCTION;
	}

	/**
	 * @param column
	 *            placeholder to be replaced by a column, or value.
	 * @param type
	 *            new type name.
	 * @return an sql expression that cast a column or value into a specific type
	 */
	default List<ISqlPart> castFunction(final SqlPartPlaceholder column, final String type) {
		// The type is inserted as is, with no quoting, so it must already be a valid type name for
		// the dialect. Example: column x and type Int give CAST(x AS Int).
		return List.of(
				new SqlPartString(DEFAULT_CAST_FUNCTION),
				column,
				new SqlPartString(asKeyword() + type + endGroupSeparator()));
	}

	/**
	 * @param column1
	 *            placeholder to be replaced by a column, or a value.
	 * @param column2
	 *            placeholder to be replaced by a column, or a value.
	 * @return an sql expression that evaluates the equality of column1 and column2.
	 */
	default List<ISqlPart> isNotDistinctFrom(final SqlPartPlaceholder column1,
			final SqlPartPlaceholder column2) {
		// Unlike the equality operator, this also counts two nulls as equal, which is why it is
		// used for null-aware comparisons.
		return List.of(
				column1,
				new SqlPartString(DEFAULT_IS_NOT_DISTINCT_FROM_OPERATOR),
				column2);
	}

	/**
	 * @param columns
	 *            SqlPartPlaceholder to be replaced by columns, or values.
	 * @return an sql expression that returns the first non-null value.
	 */
	default List<ISqlPart> coalesceFunction(final SqlPartPlaceholder... columns) {
		// An empty argument list still yields COALESCE(), which has no argument.
		final List<ISqlPart> sqlParts = new ArrayList<>();
		sqlParts.add(new SqlPartString(DEFAULT_COALESCE_FUNCTION));
		// The separator goes before every column except the first, so three columns give
		// COALESCE(a, b, c) with no trailing comma.
		boolean isFirst = true;
		for (SqlPartPlaceholder column : columns) {
			if (!isFirst) {
				sqlParts.add(new SqlPartString(argumentSeparator()));
			}
			sqlParts.add(column);
			isFirst = false;
		}
		sqlParts.add(new SqlPartString(")"));
		// The result is copied into an unmodifiable list, so callers cannot append to it.
		return sqlParts.stream().toList();
	}

	/**
	 * @param column
	 *            the policy changes according to the SGBD used.
	 * @return an sql expression that returns the positive part of the column.
	 */
	default List<ISqlPart> positivePartFunction(final SqlPartPlaceholder column) {
		// Example: GREATEST(-5, 0) is 0 and GREATEST(3, 0) is 3, so only the positive part is
		// kept.
		return List.of(
				new SqlPartString(DEFAULT_GREATEST_FUNCTION),
				column,
				new SqlPartString(", 0)"));
	}

	/**
	 * @param column
	 *            the policy changes according to the SGBD used.
	 * @return an sql expression that returns the negative part of the column.
	 */
	default List<ISqlPart> negativePartFunction(final SqlPartPlaceholder column) {
		// Example: LEAST(-5, 0) is -5 and LEAST(3, 0) is 0, so only the negative part is kept.
		return List.of(
				new SqlPartString(DEFAULT_LEAST_FUNCTION),
				column,
				new SqlPartString(", 0)"));
	}

	/**
	 * @param column
	 *            a number.
	 * @return an sql expression that returns the absolute value of the column.
	 */
	default List<ISqlPart> absFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_ABS_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	/**
	 * @param column
	 *            a number
	 * @return an sql expression returning the square value of this number
	 */
	default List<ISqlPart> squareFunction(final SqlPartPlaceholder column) {
		// The same placeholder appears twice, so whatever replaces it is written and evaluated
		// twice in the SQL.
		return List.of(
				column,
				new SqlPartString(DEFAULT_PRODUCT_OPERATOR),
				column);
	}

	/**
	 * @param column
	 *            a number.
	 * @return an sql expression that returns the natural logarithm value.
	 */
	default List<ISqlPart> logFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_LOG_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	/**
	 * @param column
	 *            a number or a list of numbers for each row.
	 * @return an sql expression that returns the sum of the numbers.
	 */
	default List<ISqlPart> sumFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_SUM_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	/**
	 * @param column
	 *            a column with rows contain a vector of numbers (a list of numbers of each row). For
	 *            each row, this list of numbers must either be all equal to zero, or all non-zero.
	 */
	default List<ISqlPart> sumNativeArrayFunction(final SqlPartPlaceholder column) {
		// These array aggregations throw by default; a dialect must override them to support
		// vector columns.
		throw new FeatureNotSupportedBySqlDialectException("This dialect does not support aggregations on arrays");
	}

	/**
	 * @param columns
	 *            a list of columns.
	 * @return an sql expression that returns the sum of the product between given columns
	 */
	default List<ISqlPart> sumProductFunction(final List<SqlPartPlaceholder> columns) {
		final List<ISqlPart> result = new ArrayList<>();
		result.add(new SqlPartString(DEFAULT_SUM_FUNCTION));
		// A product operator goes between columns, never before the first. Example: [a, b, c]
		// gives SUM(a * b * c); one column gives SUM(a), and an empty list gives SUM().
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				result.add(new SqlPartString(DEFAULT_PRODUCT_OPERATOR));
			}
			result.add(columns.get(i));
		}
		result.add(new SqlPartString(")"));
		// Unlike most builders here, this returns a mutable list.
		return result;
	}

	/**
	 * @param arrayColumn
	 *            a column with rows contain a vector of numbers (a list of numbers of each row).
	 *            For each row, this list of numbers must either be all equal to zero, or all
	 *            non-zero.
	 * @param scalarColumns
	 *            a list of columns
	 * @return an sql expression that returns the sum of the product between the given
	 *         <code>arrayColumn</code> and the non-null element-wise product between the given
	 *         <code>scalarColumns</code>.
	 */
	default List<ISqlPart> sumProductWithNativeArrayFunction(
			final SqlPartPlaceholder arrayColumn,
			final List<SqlPartPlaceholder> scalarColumns) {
		throw new FeatureNotSupportedBySqlDialectException("This dialect does not support aggregations on arrays");
	}

	/**
	 * @param column
	 *            a column with rows contain a vector of numbers (a list of numbers of each row). For
	 *            each row, this list of numbers must either be all equal to zero, or all non-zero.
	 */
	default List<ISqlPart> longNativeArrayFunction(final SqlPartPlaceholder column) {
		throw new FeatureNotSupportedBySqlDialectException("This dialect does not support aggregations on arrays");
	}

	/**
	 * @param column
	 *            a column with rows contain a vector of numbers (a list of numbers of each row). For
	 *            each row, this list of numbers must either be all equal to zero, or all non-zero.
	 */
	default List<ISqlPart> shortNativeArrayFunction(final SqlPartPlaceholder column) {
		throw new FeatureNotSupportedBySqlDialectException("This dialect does not support aggregations on arrays");
	}

	/**
	 * @param column
	 *            a column with rows contain a vector of numbers (a list of numbers of each row). For
	 *            each row, this list of numbers must either be all equal to zero, or all non-zero.
	 */
	default List<ISqlPart> grossNativeArrayFunction(final SqlPartPlaceholder column) {
		throw new FeatureNotSupportedBySqlDialectException("This dialect does not support aggregations on arrays");
	}

	/**
	 * @param column
	 *            a number or a list of numbers for each row.
	 * @return an sql expression that returns the product of the numbers. <strong>WARNING:</strong>
	 *         The value is computed as the exponential of the sum of the logarithms of the absolute
	 *         values of each row, with its sign derived from the negative values and zero returned
	 *         if any value is zero.
	 */
	default List<ISqlPart> productFunction(final SqlPartPlaceholder column) {
		// The placeholder is a marker for the LN argument, so logFunction can be reused and the
		// argument swapped in afterwards.
		final SqlPartPlaceholder lnArgumentPlaceholder = new SqlPartPlaceholder();
		// NULLIF turns zeros into null, so LN never receives 0 and SUM skips those rows; ABS keeps
		// LN away from negative values, whose sign is handled separately.
		final List<ISqlPart> lnArgument = List.of(
				new SqlPartString("ABS(NULLIF("),
				column,
				new SqlPartString(", 0))"));

		// This gives LN(ABS(NULLIF(column, 0))) for a dialect that keeps the default logFunction.
		final List<ISqlPart> lnParts =
				SqlGenerationUtil.replacePlaceholder(
						logFunction(lnArgumentPlaceholder),
						lnArgumentPlaceholder,
						lnArgument);

		final SqlPartPlaceholder lnPlaceholder = new SqlPartPlaceholder();

		// Three steps: any zero row makes the result 0; otherwise the sign is -1 when the number
		// of negative rows is odd; the magnitude is EXP of the sum of the logarithms. Example:
		// rows 2, -3, -4 have no zero and two negatives, so SUM(-1) is -2 and -2 % 2 is 0, giving
		// sign 1 and EXP(ln 2 + ln 3 + ln 4) = 24. With rows 2 and -3, SUM(-1) is -1 and -1 % 2 is
		// -1 in SQL engines where % keeps the dividend's sign, giving -6. When no row is negative,
		// that SUM is null, the test is not true, and the sign falls to 1.
		return SqlGenerationUtil.replacePlaceholder(
				List.of(
						new SqlPartString("CASE WHEN SUM (CASE WHEN "),
						column,
						new SqlPartString(" = 0 THEN 1 END) > 0 THEN 0 WHEN SUM (CASE WHEN "),
						column,
						new SqlPartString(" < 0 THEN -1 END) % 2 < 0 THEN -1 ELSE 1 END * EXP(SUM("),
						lnPlaceholder,
						new SqlPartString("))")
				),
				lnPlaceholder,
				lnParts);

	}

	/**
	 * @param column
	 *            a number or a list of numbers of each row.
	 * @return an sql expression that returns the min of a list of numbers.
	 */
	default List<ISqlPart> minFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_MIN_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	/**
	 * @param column
	 *            a number or a list of numbers of each row.
	 * @return an sql expression that returns the max of a list of numbers.
	 */
	default List<ISqlPart> maxFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_MAX_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	/**
	 * @return an sql expression counting the amount of rows.
	 */
	default List<ISqlPart> countRowsFunction() {
		return List.of(new SqlPartString(DEFAULT_COUNT_ROWS_FUNCTION));
	}

	/**
	 * @param column
	 *            a number or a list of values.
	 * @return an sql expression that counts the amount of number or of values in a list.
	 */
	default List<ISqlPart> countFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_COUNT_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	/**
	 * @param column
	 *            a number or a list of values.
	 * @return an sql expression that approximates the count of distinct values.
	 */
	default List<ISqlPart> approxCountDistinctFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_APPROX_COUNT_DISTINCT_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	/**
	 * @param column
	 *            a number or a list of values.
	 * @return an sql expression that returns the list of distinct element in a columns.
	 */
	default List<ISqlPart> distinctValuesFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_DISTINCT_VALUES_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	/**
	 * @param column
	 *            a number or a list of values.
	 * @return an sql expression that counts the amount of distinct element in a columns.
	 */
	default List<ISqlPart> countDistinctValuesFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_COUNT_DISTINCT_VALUES_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	/**
	 * @param column
	 *            a number or a list of values.
	 * @return an sql expression that returns the distinct element in a columns if there is only one
	 *         or null otherwise.
	 */
	default List<ISqlPart> singleValueFunction(final SqlPartPlaceholder column) {
		// The list is copied because countDistinctValuesFunction may return an unmodifiable list
		// and the equality test is appended to it.
		final List<ISqlPart> condition = new ArrayList<>(countDistinctValuesFunction(column));
		// Example: COUNT(DISTINCT x) = 1 is true only when every non-null value in the group is
		// the same.
		condition.add(new SqlPartString(equalOperator() + "1"));
		// When only one distinct value exists, MIN returns that value, so MIN is used to pick it.
		final List<ISqlPart> trueBranch = minFunction(column);
		final List<ISqlPart> falseBranch = List.of(new SqlPartString(nullKeyword()));

		// The result goes through ifExpression, so a dialect that overrides ifExpression changes
		// this output too.
		return ifExpression(condition, trueBranch, falseBranch);
	}

	/**
	 * @param column
	 *            a number or a list of numbers of each row.
	 * @return an sql expression that returns the variance of a list of numbers.
	 */
	default List<ISqlPart> varPopFunction(final SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(DEFAULT_VAR_POP_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	// ---------------------------------------------------------------------------------------------
	//                                         TABLE UPDATES
	// ---------------------------------------------------------------------------------------------

	/**
	 * @param sqlTableId
	 *            table name.
	 * @param columnsAndTypes
	 *            list of pair : columnName, columnType.
	 * @return A formatted SQL query that creates a table with the given name whose columns are given
	 *         by the provided columns and types.
	 */
	default String createTableQuery(final SqlTableId sqlTableId,
			final List<IPair<String, String>> columnsAndTypes) {

		// Example: table c.s.t with columns (id, Int) and (name, String) gives CREATE TABLE
		// "c"."s"."t" ("id" Int, "name" String). An empty list gives an empty pair of parentheses.
		final StringBuilder builder = new StringBuilder();
		builder
				.append(DEFAULT_CREATE_TABLE_STATEMENT)
				.append(fullyQualifiedTableName(sqlTableId))
				.append(whiteSpace())
				.append(startGroupSeparator());

		for (int i = 0; i < columnsAndTypes.size(); i++) {
			final IPair<String, String> columnAndType = columnsAndTypes.get(i);
			// Column names are quoted and escaped, but the type string is appended as given.
			builder
					.append(quoteIdentifier(columnAndType.getLeft()))
					.append(whiteSpace())
					.append(columnAndType.getRight());

			// The separator is added after every column but the last, so the list has no trailing
			// comma.
			if (i < columnsAndTypes.size() - 1) {
				builder.append(argumentSeparator());
			}
		}

		builder.append(endGroupSeparator());

		return builder.toString();
	}

	/**
	 * Creates a SQL query that clones a {@code sourceTableId} to a new table {@code targetTableId}.
	 *
	 * @param sourceTableId
	 * @param targetTableId
	 *
	 * @return formatted SQL that clones a table in another, the params should be sanitized
	 */
	default String cloneTableQuery(final SqlTableId sourceTableId, final SqlTableId targetTableId) {
		// Both table ids are fully qualified and quoted, so each part of every name is escaped.
		return DEFAULT_CREATE_TABLE_STATEMENT
				+ fullyQualifiedTableName(targetTableId)
				+ DEFAULT_CLONE_KEYWORD
				+ fullyQualifiedTableName(sourceTableId);
	}

	/**
	 * @param tableId
	 * @return formatted SQL that drops the given table (if exists), the param should be sanitized
	 */
	default String safeDropTableQuery(final SqlTableId tableId) {
		return DEFAULT_SAFE_DROP_TABLE_STATEMENT + fullyQualifiedTableName(tableId);
	}

	/**
	 * @param tableId
	 * @param selectQuery
	 * @return formatted SQL that insert data (comes from a select query)
	 *         in a table. Parameter should be sanitized.
	 */
	default String insertSelectQueryInto(final SqlTableId tableId, final String selectQuery) {
		// The select query is appended as raw text after a single space; it is not quoted or
		// checked here.
		return DEFAULT_INSERT_INTO_STATEMENT +
				fullyQualifiedTableName(tableId) +
				whiteSpace() +
				selectQuery;
	}

	/**
	 * @param tableId
	 * @param values
	 * @return formatted SQL that insert the data in a table.
	 *         Parameter should be sanitized.
	 */
	default String insertValuesInto(final SqlTableId tableId, final List<Object> values) {

		// Each value goes through serializeLiteral, so a null becomes the null keyword and an
		// unsupported type throws IllegalArgumentException. Example: [1, "a"] gives (1, 'a').
		final String dataAsSql = values.stream()
				.map(this::serializeLiteral)
				.collect(Collectors.joining(
						argumentSeparator(),
						startGroupSeparator(),
						endGroupSeparator()));

		return DEFAULT_INSERT_INTO_STATEMENT +
				fullyQualifiedTableName(tableId) +
				DEFAULT_VALUES_KEYWORD +
				dataAsSql;

	}

	/**
	 * @param sqlTableId
	 * @param rowFilter
	 * @return formatted SQL that deletes rows in a table that matches the filter.
	 *         Parameters should be sanitized.
	 */
	default String deleteRowsWhere(
			final SqlTableId sqlTableId,
			final String rowFilter) {

		// The filter is raw SQL placed after WHERE; an empty filter leaves a WHERE with nothing
		// after it.
		return DEFAULT_DELETE_FROM_STATEMENT
				+ fullyQualifiedTableName(sqlTableId)
				+ whereKeyword()
				+ rowFilter;
	}

	/**
	 * @param sqlTableId
	 * @param updates
	 * @param rowFilter
	 * @return formatted SQL that update rows in a table that matches the filter.
	 *         Parameter should be sanitized.
	 */
	default String updateRowsWhere(
			final SqlTableId sqlTableId,
			final String updates,
			final String rowFilter) {

		// updates and rowFilter are raw SQL; only the table name is quoted here.
		return updateStatement()
				+ fullyQualifiedTableName(sqlTableId)
				+ updateStatementFieldSectionDelimiter()
				+ updates
				+ whereKeyword()
				+ rowFilter;
	}

	/**
	 * @return Update statement (optional).
	 */
	default String updateStatement() {
		return DEFAULT_UPDATE_STATEMENT;
	}

	/**
	 * @return Update statement field section delimiter (optional).
	 */
	default String updateStatementFieldSectionDelimiter() {
		return DEFAULT_UPDATE_STATEMENT_FIELD_SECTION_DELIMITER;
	}

	// ---------------------------------------------------------------------------------------------
	//                                         TYPES
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return Type associated to String classes. Can be reused for other tests
	 */
	default String stringType() {
		return DEFAULT_STRING_TYPE;
	}

	/**
	 * @return Type associated to int classes. Can be reused for other tests
	 */
	default String integerType() {
		return DEFAULT_INTEGER_TYPE;
	}

	/**
	 * @return Type associated to long classes. Can be reused for other tests
	 */
	default String longType() {
		return DEFAULT_LONG_TYPE;
	}

	/**
	 * @return Type associated to float classes. Can be reused for other tests
	 */
	default String floatType() {
		return DEFAULT_FLOAT_TYPE;
	}

	/**
	 * @return Type associated to double classes. Can be reused for other tests
	 */
	default String doubleType() {
		return DEFAULT_DOUBLE_TYPE;
	}

	/**
	 * @return Type associated to boolean classes. Can be reused for other tests
	 */
	default String booleanType() {
		return DEFAULT_BOOLEAN_TYPE;
	}

	/**
	 * @return Type associated to {@link LocalDate} classes. Can be reused for other tests.
	 * @throws TypeNotSupportedBySqlDialectException
	 *             type is not supported
	 */
	default String localDateType()
			throws TypeNotSupportedBySqlDialectException {
		return DEFAULT_LOCAL_DATE_TYPE;
	}

	/**
	 * @return Type associated to {@link Instant} classes. Can be reused for other tests.
	 * @throws TypeNotSupportedBySqlDialectException
	 *             type is not supported
	 */
	default String instantType() throws TypeNotSupportedBySqlDialectException {
		return DEFAULT_INSTANT_TYPE;
	}

	/**
	 * @return Type associated to {@link java.time.LocalDateTime} classes. Can be reused for other
	 *         tests.
	 * @throws TypeNotSupportedBySqlDialectException
	 *             type is not supported
	 */
	default String localDateTimeType() throws TypeNotSupportedBySqlDialectException {
		return DEFAULT_LOCAL_DATE_TIME_TYPE;
	}

	/**
	 * @return Type associated to {@link java.time.ZonedDateTime} classes. Can be reused for other
	 *         tests.
	 * @throws TypeNotSupportedBySqlDialectException
	 *             type is not supported
	 */
	default String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
		return DEFAULT_ZONED_DATE_TIME_TYPE;
	}

	/**
	 * @return Type associated to {@link LocalTime} classes. Can be reused for other tests.
	 * @throws TypeNotSupportedBySqlDialectException
	 *             type is not supported
	 */
	default String localTimeType() throws TypeNotSupportedBySqlDialectException {
		return DEFAULT_LOCAL_TIME_TYPE;
	}

	// ---------------------------------------------------------------------------------------------
	//                                         CONDITIONS
	// ---------------------------------------------------------------------------------------------

	/**
	 * @param column
	 *            placeholder to be replaced by a column, or a value.
	 * @return a condition testing whether the column is null.
	 */
	default List<ISqlPart> isNull(final SqlPartPlaceholder column) {
		// IS NULL is used because "= null" never evaluates to true in SQL.
		return List.of(
				column,
				new SqlPartString(DEFAULT_IS_NULL_PREDICATE));
	}

	/**
	 * @param column
	 *            placeholder to be replaced by a column, or a value.
	 * @return a condition testing whether the column is not null.
	 */
	default List<ISqlPart> isNotNull(final SqlPartPlaceholder column) {
		return List.of(
				column,
				new SqlPartString(DEFAULT_IS_NOT_NULL_PREDICATE));
	}

	/**
	 * @return <code>true</code> is identifiers are case sensitive, <code>false</code> otherwise
	 */
	default boolean caseSensitiveIdentifier() {
		return true;
	}

	/**
	 * Returns the function that maps a String to the same String but makes it case sensitive. It is
	 * used only if {@link ISqlDialect#caseSensitiveIdentifier()} is <code>false</code>.
	 *
	 * @return the function that maps a String to the same String but makes it case sensitive
	 */
	@Nullable
	default String makeIdentifierCaseSensitive() {
		return null;
	}

	/**
	 * @param operand
	 * @return an escaped and wrapped pattern to check if a column contains an operand.
	 */
	default String buildLikePatternToContainOperand(@NonNull final Object operand) {
		// Example: operand 50% gives %50\%% with the default escape, matching any text containing
		// 50%.
		return this.percentInLikePattern() + escapeOperandForLikeOperator(operand) + this.percentInLikePattern();
	}

	/**
	 * Mean the type of parameter in requests.
	 */
	enum LiteralParameterType {
		/** Parameters are positional and must be replaced by the positional wildcard character */
		POSITIONAL,
		/** Parameters should be prefixed with the name, followed by the value */
		NAMED,
		/** Literal parameters are not supported by the Dialect */
		NOT_SUPPORTED
	}

	/**
	 * Default instance of SqlDialect, sanitization functions from this class return
	 * {@link LiteralParameterType#POSITIONAL} as parameter type.
	 */
	ISqlDialect DEFAULT_INSTANCE = new ISqlDialect() {
	};

	/**
	 * @return the parameter type to use in request
	 */
	default LiteralParameterType literalParameterType() {
		// With POSITIONAL, each parameter appears in the SQL as positionalParameterName().
		return LiteralParameterType.POSITIONAL;
	}

	/**
	 * Some sql dialects have to use a sub-query to compute accurate nullability in the result of a
	 * query, this information is not available in the jdbc metadata generated at the end of a query
	 * response.
	 *
	 * @return true if we want to get table nullability or storages fields
	 */
	default boolean accurateFieldNullabilityInQueryResult() {
		return true;
	}

	/**
	 * @param operand
	 * @return a LIKE operand with escaping characters if required
	 */
	default String escapeOperandForLikeOperator(Object operand) {
		// Each wildcard is replaced in turn, prefixing every occurrence with the escape string.
		// Example: 5_% becomes 5\_\%.
		final String escapingCharacter = escapingCharacter();
		// toString() is called right away, so a null operand throws NullPointerException.
		String operandAsString = operand.toString();
		for (final String c : getLikeWildcardCharacters()) {
			operandAsString = operandAsString.replace(c, escapingCharacter + c);
		}
		return operandAsString;
	}

	/**
	 * @return Wildcard characters which must be escaped in a LIKE pattern.
	 */
	default List<String> getLikeWildcardCharacters() {
		return DEFAULT_WILDCARD_CHARACTERS;
	}

	/**
	 * Caution: do not forget to serialize literal Parameters if you activate this functionality or
	 * the request will produce a syntax error
	 *
	 * @return set to true if your implementation supports literal collection parameters (create a
	 *         join with parameters)
	 */
	default boolean canSerializeCollectionParameter() {
		return false;
	}

	/**
	 * @return position of the limit clause for the dialect
	 */
	default ResultLimitPosition resultLimitPosition() {
		return ResultLimitPosition.QUERY_END;
	}

	/**
	 * The position where the limit will be put in the query.
	 */
	enum ResultLimitPosition {
		/** Limit clause will be at the end of the query */
		QUERY_END,
		/**
		 * Limit clause will be put after the select clause, and before the from clause, it would be
		 * {@code SELECT LIMIT 10 Q.f, Q.g, Q.h FROM (...)}
		 */
		BEFORE_FROM
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_LIMIT_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String limitKeyword() {
		return DEFAULT_LIMIT_KEYWORD;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_NULL_KEYWORD}
	 *
	 * @return (optional)
	 */
	default String nullKeyword() {
		return DEFAULT_NULL_KEYWORD;
	}

	/**
	 * The quote character used for string literals.
	 *
	 * @return (optional)
	 */
	default String literalQuote() {
		return DEFAULT_LITERAL_QUOTE;
	}

	/**
	 * The quote character used for SQL identifiers.
	 *
	 * @return (optional)
	 */
	default String identifierQuote() {
		return DEFAULT_IDENTIFIER_QUOTE;
	}

	/**
	 * The separator character to distinguish the table name from the field name.
	 *
	 * @return (optional)
	 */
	default String tableAndFieldSeparator() {
		return DEFAULT_TABLE_AND_FIELD_SEPARATOR;
	}

	/**
	 * The wildcard character to display as a placeholder when a positional parameter is needed.
	 *
	 * @return (optional)
	 */
	default String positionalParameterName() {
		return DEFAULT_POSITIONAL_PARAMETER_NAME;
	}

	/**
	 * The prefix to add as a named literal parameter.
	 *
	 * @return (optional)
	 */
	default String namedParameterPrefix() {
		// This throws by default; it may be called only when literalParameterType() is NAMED and
		// the dialect overrides it.
		throw new FeatureNotSupportedBySqlDialectException("This dialect does not support named parameters");
	}

	/**
	 * @param literal
	 *            object
	 * @return sql literal value
	 */
	default String serializeLiteral(@Nullable final Object literal) {
		// Null goes first so it becomes the null keyword before any instanceof test.
		if (literal == null) {
			return nullKeyword();
		} else if (literal instanceof Number) {
			// Numbers use Java's toString(), so a Double may come out in exponent form such as
			// 1.0E10.
			return literal.toString();
		} else if (literal instanceof LocalDate) {
			// Dates and times are written as quoted ISO-8601 text.
			return literalQuote()
					+ ((LocalDate) literal).format(DateTimeFormatter.ISO_LOCAL_DATE)
					+ literalQuote();
		} else if (literal instanceof LocalTime) {
			return literalQuote()
					+ ((LocalTime) literal).format(DateTimeFormatter.ISO_LOCAL_TIME)
					+ literalQuote();
		} else if (literal instanceof String) {
			// Each quote inside the string is doubled so it cannot end the literal. Example: it's
			// becomes 'it''s'.
			return literalQuote()
					+ ((String) literal).replace(literalQuote(), literalQuote() + literalQuote())
					+ literalQuote();
		} else {
			// Any other type, including Boolean and Instant, is rejected here.
			throw new IllegalArgumentException("Object not supported: " + literal);
		}
	}

	/**
	 * @param rawType
	 *            String type of the field to be serialized
	 * @param nullable
	 *            define if the field is nullable
	 * @return the raw type if it is nullable or rawType with NOT NULL string by default
	 */
	default String addNullabilityToType(final String rawType, final boolean nullable) {
		// Example: Int that is not nullable gives Int NOT NULL; nullable gives just Int.
		return nullable ? rawType : (rawType + whiteSpace() + DEFAULT_NOT_NULL_TYPE);
	}

	/**
	 * Use this function if your SQL dialect allows you to have arrays as values in a field of a
	 * table.
	 *
	 * @param rawType
	 *            String type of the field to be serialized
	 * @param nullable
	 *            define if the arrays can be null
	 * @return arrayType
	 */
	default String arrayType(final String rawType, final boolean nullable) {
		// The default ignores rawType and writes only ARRAY, plus NOT NULL when the array is not
		// nullable.
		return addNullabilityToType(DEFAULT_ARRAY_TYPE, nullable);
	}

	/**
	 * Function to log if this database supports Multi Rows Vector Records or not
	 *
	 * @return true if supports multi rows vectors
	 */
	default boolean supportsMultiRowsVectors() {
		return true;
	}

	/**
	 * Function to log if this database supports approximate distinct count
	 *
	 * @return true if supports approximate distinct count
	 */
	default boolean supportsApproxDistinctCount() {
		return true;
	}

	/**
	 * Value of {@link ISqlDialect#DEFAULT_EMPTY_ARRAY}
	 *
	 * @return (optional)
	 */
	default String emptyArray() {
		return DEFAULT_EMPTY_ARRAY;
	}

	/**
	 * Returns a list of SQL parts that define an if statement. The call to certain functions
	 * available in the ISqlDialect interface goes through this if statement. If such functions are
	 * dialect-dependent, then they should be overridden where this function is used.
	 * <p>
	 * <u>IF(condition, valueIfTrue, valueIfFalse)</u>
	 *
	 * @param condition
	 *            List of SqlPart that represent the condition whose result is evaluated as a boolean.
	 * @param valueIfTrue
	 *            List of SqlPart that represent the value returned by the function if the condition
	 *            is true.
	 * @param valueIfFalse
	 *            List of SqlPart that represent the value returned by the function if the condition
	 *            is false.
	 * @return an ISqPart list of an if expression.
	 */
	default List<ISqlPart> ifExpression(
			final List<ISqlPart> condition,
			final List<ISqlPart> valueIfTrue,
			final List<ISqlPart> valueIfFalse) {

		// Parts are appended in order IF(condition, valueIfTrue, valueIfFalse); each branch is
		// added whole, so branches may span several parts.
		final List<ISqlPart> result = new ArrayList<>();
		result.add(new SqlPartString(ifFunction()));
		result.addAll(condition);
		result.add(new SqlPartString(argumentSeparator()));
		result.addAll(valueIfTrue);
		result.add(new SqlPartString(argumentSeparator()));
		result.addAll(valueIfFalse);
		result.add(new SqlPartString(endGroupSeparator()));

		return result;
	}

	/**
	 * <p>
	 * Result = NULLIF(input_array, empty_array)
	 * </p>
	 *
	 * @param inputArray
	 *            either a column either an array.
	 * @return an sql expression that returns an array if it's not empty or null otherwise.
	 */
	default List<ISqlPart> changeEmptyArrayToNull(final SqlPartPlaceholder inputArray) {
		// A new placeholder stands for the empty array, and it is then replaced by emptyArray().
		// Example: NULLIF(col, ARRAY()).
		final SqlPartPlaceholder emptyArrayPlaceholder = new SqlPartPlaceholder();

		return SqlGenerationUtil.replacePlaceholder(
				nullIfFunction(inputArray, emptyArrayPlaceholder),
				emptyArrayPlaceholder,
				emptyArray());
	}

	/**
	 * <p>
	 * Return an List of {@link SqlPartPlaceholder} that would be translated to a query such as :
	 * 'SELECT ARRAY_AGG(indexCol, valueCol) FROM table GROUP BY CODE ORDER BY indexCol'
	 * </p>
	 * <p>
	 * The resultVectorType is needed for some dialects to cast the array into an list of numbers
	 * e.g. : 'ARRAY<int>' for an array of ints.
	 * </p>
	 *
	 * @param indexColumn
	 *            the column containing the indices of the values
	 * @param valueColumn
	 *            the column containing the values
	 * @param resultVectorType
	 *            the type of the resulting vector
	 * @return a list of SqlPartPlaceholder with an SqlPartPlaceholder for each column to replace in
	 *         the frontiers of this method.
	 *
	 * @throws FeatureNotSupportedBySqlDialectException
	 *             if the feature is not supported
	 */
	default List<ISqlPart> generateArrayAgg(
			final SqlPartPlaceholder indexColumn,
			final SqlPartPlaceholder valueColumn,
			@Nullable final ExtendedContentType resultVectorType)
			throws FeatureNotSupportedBySqlDialectException {
		// This throws NotImplementedException, not the dialect exception named in the throws
		// clause.
		throw new NotImplementedException(
				"You should implement this function for your dialect, if you use multi-rows vectors");
	}

	/**
	 * Allow to select a table to a specific versionId at a given LocalDateTime.
	 * <span>SELECT * FROM {[table_name] VERSION AS OF [version_number] } | { TIMESTAMP AS OF
	 * [timestamp_string] }</span>
	 *
	 * USE THE TABLE ONLY ONCE IN YOUR QUERY (IT CAN BE " schema.table TIMESTAMP AS OF xx" or " catalog.schema.table
	 * VERSION AS OF xx ")
	 * @param tableQueryExpression
	 *            the table name (fully qualified) to be filtered, it will be used only once in the query
	 *            so if versioning is not supported just return the table name without a filter
	 * @param timestamp
	 *            the date forced to this value of the query will only work in history or not throw
	 *            exception if it's not working.
	 *
	 * @return a formatted table so we can retrieve the result of a query in a table at this
	 *         LocalDateTime, no exception thrown
	 */
	default String tableNameWithTimestampAndAlias(final String tableQueryExpression, final String aliasClause, final Instant timestamp)
			throws FeatureNotSupportedBySqlDialectException {
		// Versioned reads throw by default; a dialect must override this to support them.
		throw new FeatureNotSupportedBySqlDialectException(
				"This dialect does not support time-travel with timestamp versioning.");
	}

	/**
	 * Allow to select a table to a specific versionId at a given versionId.
	 * <span>SELECT * FROM {[table_name] VERSION AS OF [version_number] } | { TIMESTAMP AS OF
	 * [timestamp_string] }</span>
	 *
	 * USE THE TABLE ONLY ONCE IN YOUR QUERY (IT CAN BE " schema.table TIMESTAMP AS OF xx" or " catalog.schema.table
	 * VERSION AS OF xx ")
	 * 
	 * @param tableQueryExpression
	 *            the table name (fully qualified) to be filtered, it will be used only once in the query
	 *            so if versioning is not supported just return the table name without a filter
	 * @param versionId
	 *            the version forced to this value of the query, will only work in history or not throw
	 *            exception if it's not working.
	 *
	 * @return a formatted table so we can retrieve the result of a query in a table at this versionId,
	 *         no exception thrown.
	 */
	default String tableNameWithVersionAndAlias(final String tableQueryExpression, final String aliasClause, final Integer versionId)
			throws FeatureNotSupportedBySqlDialectException {
		throw new FeatureNotSupportedBySqlDialectException(
				"This dialect does not support time-travel with timestamp versioning.");
	}

	// ---------------------------------------------------------------------------------------------
	//                                         HELPER
	// ---------------------------------------------------------------------------------------------

	/**
	 * Sanitize the identifier in order to prevent injection.
	 *
	 * @param identifier
	 *            the identifier to sanitize
	 * @return the sanitized identifier
	 */
	default String sanitizeIdentifier(final String identifier) {
		// Doubling a double quote keeps it literal inside a double-quoted identifier. Example: a"b
		// becomes a""b.
		return identifier.replace("\"", "\"\"");
	}

	/**
	 * Quote the identifier with {@link ISqlDialect#identifierQuote()} and replace the double quotes
	 * occurrences in the identifier by 2 double quotes.
	 *
	 * @param identifier
	 *            the identifier to quote
	 * @return the quoted identifier
	 */
	default String quoteIdentifier(final String identifier) {
		// Quoting is applied after the name is escaped. This relies on identifierQuote() matching
		// the double quote that sanitizeIdentifier escapes.
		return identifierQuote() + sanitizeIdentifier(identifier) + identifierQuote();
	}

	/**
	 * Quote and format the table and the field names to create the corresponding identifier association.
	 *
	 * @param table
	 *            the name of the table
	 * @param field
	 *            the name of the field
	 * @return the quoted concatenation
	 */
	default String quoteIdentifier(final String table, final String field) {
		return quoteIdentifier(table) + tableAndFieldSeparator() + quoteIdentifier(field);
	}

	/**
	 * Return the fully qualified table name from a case-sensitive table name without any forbidden
	 * character.
	 *
	 * @param sqlTableId
	 *            the name of the table
	 * @return the table name formatted
	 */
	default String fullyQualifiedTableName(final SqlTableId sqlTableId) {
		// All three parts are always quoted. Example: catalog c, schema s, table t gives
		// "c"."s"."t".
		return quoteIdentifier(sqlTableId.getCatalog())
				+ tableAndFieldSeparator()
				+ quoteIdentifier(sqlTableId.getSchema())
				+ tableAndFieldSeparator()
				+ quoteIdentifier(sqlTableId.getTableName());
	}

	/**
	 * Prepares an identifier to be used as a pattern.
	 *
	 * @param value
	 *            to be used as a pattern
	 * @return the pattern without special char
	 */
	default String identifierAsPattern(String value) {
		// Each _, % or backslash gets a backslash in front of it. In the replacement string, the
		// four backslashes are one literal backslash and $1 is the matched character. Example:
		// a_b%c becomes a\_b\%c.
		return value.replaceAll("([_%\\\\])", "\\\\$1");
	}

	// ---------------------------------------------------------------------------------------------
}

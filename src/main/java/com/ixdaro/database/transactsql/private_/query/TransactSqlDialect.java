/*
 * Supplies the T-SQL wording used by the generic SQL generator: keywords, function names, type
 * names, and fragment lists mixing strings with column placeholders. Three methods depend on the
 * feature flags: when a flag is set, the interface default is kept; otherwise null-safe equality
 * is spelled out with null checks, and positive and negative parts are built with IIF. Vectors are
 * aggregated into bracketed, comma-separated text with STRING_AGG, and every array column uses one
 * text type. The timestamp type names are shared with the type matcher.
 */
package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.sql.internal.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.ixdaro.database.transactsql.internal.TransactSqlSupportedFeatures;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;
import com.selsaren.store.ExtendedContentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class TransactSqlDialect implements ISqlDialect {

	/**
	 * One formatter, built for the T-SQL dialect, is shared by all instances.
	 */
	private static final SqlFormatter.Formatter SQL_FORMATTER = SqlFormatter.of(Dialect.TSql);

	private final TransactSqlSupportedFeatures supportedFeatures;

	@Override
	public SqlFormatter.Formatter sqlFormatter() {
		return SQL_FORMATTER;
	}

	@Override
	public String trueKeyword() {
		// T-SQL has no boolean literal usable as a predicate, so a tautology stands in for true.
		return "(1=1)";
	}

	@Override
	public String falseKeyword() {
		return "(1=0)";
	}

	@Override
	public String ifFunction() {
		// The opening parenthesis is part of the name; callers append the arguments and the
		// closing parenthesis.
		return "IIF(";
	}

	@Override
	public String ifNullFunction() {
		return "ISNULL";
	}

	@Override
	public List<ISqlPart> isNotDistinctFrom(
			SqlPartPlaceholder column1,
			SqlPartPlaceholder column2) {
		if (supportedFeatures.supportsIsNotDistinctFrom()) {
			return ISqlDialect.super.isNotDistinctFrom(column1, column2);
		}
		// Fallback shape: column1, the equality operator, column2, then OR and a group holding
		// both null checks joined by AND. Two NULLs therefore match, as the default would.
		final List<ISqlPart> result = new ArrayList<>();
		result.add(column1);
		result.add(new SqlPartString(equalOperator()));
		result.add(column2);
		result.add(new SqlPartString(orKeyword() + startGroupSeparator()));
		result.addAll(isNull(column1));
		result.add(new SqlPartString(andKeyword()));
		result.addAll(isNull(column2));
		result.add(new SqlPartString(endGroupSeparator()));
		return result;
	}

	@Override
	public List<ISqlPart> positivePartFunction(SqlPartPlaceholder column) {
		if (supportedFeatures.supportsGreatestAndLeast()) {
			return ISqlDialect.super.positivePartFunction(column);
		}
		// Builds IIF(column > 0, column, 0), so -3 gives 0 and 5 gives 5.
		return List.of(
				new SqlPartString(IF_FUNCTION),
				column,
				new SqlPartString(" > 0, "),
				column,
				new SqlPartString(", 0)"));

	}

	@Override
	public List<ISqlPart> negativePartFunction(SqlPartPlaceholder column) {
		if (supportedFeatures.supportsGreatestAndLeast()) {
			return ISqlDialect.super.negativePartFunction(column);
		}
		// Builds IIF(column < 0, column, 0), so -3 gives -3 and 5 gives 0.
		return List.of(
				new SqlPartString(IF_FUNCTION),
				column,
				new SqlPartString(" < 0, "),
				column,
				new SqlPartString(", 0)"));
	}

	@Override
	public List<ISqlPart> varPopFunction(SqlPartPlaceholder column) {
		// VARP is the T-SQL population variance function.
		return List.of(
				new SqlPartString(VAR_POP_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	@Override
	public List<ISqlPart> logFunction(SqlPartPlaceholder column) {
		return List.of(
				new SqlPartString(LOG_FUNCTION),
				column,
				new SqlPartString(")"));
	}

	@Override
	public ISqlDialect.ResultLimitPosition resultLimitPosition() {
		// Together with limitKeyword, this puts the row limit right after SELECT, as in SELECT TOP
		// n ... FROM.
		return ISqlDialect.ResultLimitPosition.BEFORE_FROM;
	}

	@Override
	public String limitKeyword() {
		return TOP_KEYWORD;
	}

	@Override
	public String stringType() {
		return STRING_TYPE;
	}

	@Override
	public String doubleType() {
		return FLOAT_TYPE;
	}

	@Override
	public String booleanType() {
		return BIT_TYPE;
	}

	@Override
	public String instantType() throws TypeNotSupportedBySqlDialectException {
		// There is no way to directly store an instant so it is represented as a datetimeoffset
		return DATETIME_OFFSET_TYPE;
	}

	@Override
	public String arrayType(final String rawType, final boolean nullable) {
		// The raw element type is not used: every array is stored as the same text type, differing
		// only in nullability.
		return addNullabilityToType(ARRAY_TYPE, nullable);
	}

	@Override
	public boolean supportsApproxDistinctCount() {
		return this.supportedFeatures.supportsApproxDistinctCount();
	}

	@Override
	public String emptyArray() {
		// Matches the bracketed text produced by the aggregation when there are no elements.
		return EMPTY_ARRAY;
	}

	@Override
	public List<ISqlPart> generateArrayAgg(
			SqlPartPlaceholder indexColumn,
			SqlPartPlaceholder valueColumn,
			@Nullable ExtendedContentType resultVectorType) throws FeatureNotSupportedBySqlDialectException {
		// A null vector type takes the plain path.
		if (resultVectorType != null && FLOAT_TYPES.contains(resultVectorType)) {
			return buildFloatVectorWithStringAgg(indexColumn, valueColumn);
		} else {
			return buildVectorWithStringAgg(indexColumn, valueColumn);
		}
	}

	private static List<ISqlPart> buildVectorWithStringAgg(
			SqlPartPlaceholder indexColumn,
			SqlPartPlaceholder valueColumn) {
		return doBuildVectorWithStringAgg(indexColumn, valueColumn);
	}

	private static List<ISqlPart> buildFloatVectorWithStringAgg(
			SqlPartPlaceholder indexColumn,
			SqlPartPlaceholder valueColumn) {
		// The vector is built around a fresh placeholder, which is then replaced by the convert
		// expression. This puts the value column inside CONVERT without duplicating the fragment
		// layout.
		final SqlPartPlaceholder convertedValue = new SqlPartPlaceholder();
		return SqlGenerationUtil.replacePlaceholder(
				doBuildVectorWithStringAgg(indexColumn, convertedValue),
				convertedValue,
				wrapFieldInExplicitConvertFunction(valueColumn));
	}

	/**
	 * Builds array aggregation using STRING_AGG on the provided field.
	 *
	 * produces : `CONCAT('[', STRING_AGG(valueColumn, ',') WITHIN GROUP (ORDER BY indexColumn ASC), ']')`
	 * @param indexColumn the column to use for sorting the values
	 * @param valueColumn the column to use as values of the vector
	 * @return the corresponding SQL
	 */
	private static List<ISqlPart> doBuildVectorWithStringAgg(
			SqlPartPlaceholder indexColumn,
			SqlPartPlaceholder valueColumn) {
		// With rows (index 1, value 7) and (index 0, value 4), the result is the text [4,7],
		// ordered by index.
		return List.of(
				new SqlPartString(ARRAY_AGG_PREFIX),
				valueColumn,
				new SqlPartString(ARRAY_AGG_MID),
				indexColumn,
				new SqlPartString(ARRAY_AGG_SUFFIX));
	}

	/**
	 * Converts the provided column to a string before the concat operation.
	 */
	private static List<ISqlPart> wrapFieldInExplicitConvertFunction(SqlPartPlaceholder valueColumn) {
		// The outer conversion to NVARCHAR(MAX) makes STRING_AGG return an nvarchar(MAX) result,
		// so a long vector is not held to the 4000-character string type.
		return List.of(
				new SqlPartString("CONVERT(NVARCHAR(MAX), CONVERT(NVARCHAR(4000), "),
				valueColumn,
				new SqlPartString(", 3))"));
	}

	private static final String ARRAY_AGG_PREFIX = "CONCAT('[', STRING_AGG(";
	private static final String ARRAY_AGG_MID = ", ',') WITHIN GROUP (ORDER BY ";
	private static final String ARRAY_AGG_SUFFIX = " ASC), ']')";

	private static final String BIT_TYPE = "bit";
	private static final String FLOAT_TYPE = "float";
	private static final String STRING_TYPE = "nvarchar(4000)";
	/**
	 * Wider than the string type, since a whole vector is stored as one text value.
	 */
	private static final String ARRAY_TYPE = "nvarchar(MAX)";

	private static final String DATETIME_OFFSET_TYPE = "datetimeoffset";
	/**
	 * Package-private so the type matcher can use these names as switch case labels.
	 */
	static final String SMALLDATETIME_TYPE = "smalldatetime";
	static final String DATETIME_TYPE = "datetime";
	static final String DATETIME2_TYPE = "datetime2";

	private static final String IF_FUNCTION = "IIF(";
	private static final String IS_NULL_FUNCTION = "ISNULL";

	private static final String VAR_POP_FUNCTION = "VARP(";
	private static final String LOG_FUNCTION = "LOG(";

	/**
	 * Number of results limit override keyword
	 * <p>
	 * Takes the place of LIMIT.
	 */
	private static final String TOP_KEYWORD = "TOP";

	/** Empty array expressed as a string in a Synapse query.*/
	private static final String EMPTY_ARRAY = "'[]'";

	/** Java vectors of float types */
	private static final Set<ExtendedContentType> FLOAT_TYPES = Set.of(
			ExtendedContentType.DOUBLE_ARRAY,
			ExtendedContentType.FLOAT_ARRAY);

	/**
	 * The flags are read on every call to the feature-dependent methods.
	 */
	public TransactSqlDialect(TransactSqlSupportedFeatures supportedFeatures) {
		this.supportedFeatures = supportedFeatures;
	}
}

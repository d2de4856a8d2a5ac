package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.ixdaro.database.commons.internal.query.ConditionCompilerUtils;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.ExtendedContentType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * This class compiles conditions to append them to a SQL query.
 */
public class SqlConditionCompiler {

	private final ISqlDialect sqlDialect;
	private final String baseTableName;
	private final SqlDatabaseEntityResolver entityResolver;

	/**
	 * Constructor.
	 *
	 * @param sqlDialect SQL dialect of the database.
	 * @param baseTableName Entry point for field resolution, that is the name of the base table.
	 * @param entityResolver Resolver to resolve tested fields.
	 */
	public SqlConditionCompiler(
			final ISqlDialect sqlDialect,
			final String baseTableName,
			final SqlDatabaseEntityResolver entityResolver) {
		this.sqlDialect = sqlDialect;
		this.baseTableName = baseTableName;
		this.entityResolver = entityResolver;
	}

	/**
	 * Convert the {@link ICondition} of the given {@link SqlQuery}
	 * to the proper String and appends it with {@code WHERE}.
	 *
	 * @param sqlFragment Fragment to append the conditions to.
	 * @param sqlQuery Query that potentially contains conditions.
	 */
	public final void appendConditions(
			final SqlFragment sqlFragment,
			final SqlQuery sqlQuery) {
		final ICondition qfsCondition = sqlQuery.getCondition();
		// A TRUE condition emits no WHERE clause at all, so the fragment is left untouched rather
		// than getting a trivial predicate.
		if (BaseConditions.isTrueCondition(qfsCondition)) {
			return;
		}

		sqlFragment.append(sqlDialect.whereKeyword());

		this.appendCondition(
				sqlFragment,
				qfsCondition);

		// Trailing whitespace keeps whatever clause is appended next from being glued to the last
		// token of the condition.
		sqlFragment.append(sqlDialect.whiteSpace());
	}

	/**
	 * Converts the {@link ICondition} to the proper string representation for SQL.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param condition Condition to compile.
	 */
	public void appendCondition(final SqlFragment sqlFragment, final ICondition condition) {
		// Only IConstantCondition is handled. Any other ICondition fails here with a
		// ClassCastException, including the children reached through AND, OR and NOT.
		final IConstantCondition constantCondition = (IConstantCondition) condition;
		appendConstantCondition(
				sqlFragment,
				constantCondition,
				constantCondition.getOperand());
	}

	/**
	 * Appends a constant condition to the string builder.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param condition Condition to compile.
	 * @param operand Operand of the condition.
	 */
	private void appendConstantCondition(
			final SqlFragment sqlFragment,
			final IBaseCondition condition,
			final Object operand) {
		final ImplementationCode operation = condition.getImplementationCode();
		// Each case writes exactly one self-contained predicate into the fragment. AND, OR and NOT
		// recurse through appendCondition, so nesting depth follows the condition tree.
		switch (operation) {
			case TRUE:
				ConditionCompilerUtils.ensureFieldsSize(condition, 0);
				appendTrueCondition(sqlFragment);
				return;
			case FALSE:
				ConditionCompilerUtils.ensureFieldsSize(condition, 0);
				appendFalseCondition(sqlFragment);
				return;
			case EQ:
				appendEqualityCondition(
						sqlFragment,
						condition,
						operand);
				return;
			case NOT:
				// NOT must have exactly one sub-condition; it is checked before index 0 is read.
				ConditionCompilerUtils.ensureSubConditionsSize(condition, 1);
				appendNegatedCondition(sqlFragment, condition.getSubConditions()[0]);
				return;
			case AND:
				// An AND or OR with no children emits only the two group separators, with nothing
				// between them.
				appendChildren(sqlFragment, condition.getSubConditions(), sqlDialect.andKeyword());
				return;
			case OR:
				appendChildren(sqlFragment, condition.getSubConditions(), sqlDialect.orKeyword());
				return;
			case IN:
				appendInCondition(sqlFragment, condition, operand);
				return;
			case CONTAINS_IGNORE_CASE:
				appendContainsIgnoreCaseCondition(sqlFragment, condition, operand);
				return;
			case G:
				appendInequalityCondition(
						sqlFragment,
						condition,
						operand,
						ComparisonOperator.GREATER_THAN);
				return;
			case L:
				appendInequalityCondition(
						sqlFragment,
						condition,
						operand,
						ComparisonOperator.LOWER_THAN);
				return;
			case GE:
				appendInequalityCondition(
						sqlFragment,
						condition,
						operand,
						ComparisonOperator.GREATER_THAN_OR_EQUAL);
				return;
			case LE:
				appendInequalityCondition(
						sqlFragment,
						condition,
						operand,
						ComparisonOperator.LOWER_THAN_OR_EQUAL);
				return;
			default:
				throw new UnsupportedOperationException(
						"Condition operation not supported: " + operation);
		}
	}

	/**
	 * Appends a {@link ICondition} statement with multiple children, such as OR, AND..., with respect to the provided delimiter.
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param children Children to append with respect to the delimiter.
	 * @param delimiter Delimiter to append between the conditions; must not be parenthesis.
	 */
	protected final void appendChildren(
			final SqlFragment sqlFragment,
			final ICondition[] children,
			final String delimiter) {
		// Every child list is grouped so that mixing AND and OR in nested conditions keeps the
		// tree's precedence whatever surrounds it.
		sqlFragment.append(sqlDialect.startGroupSeparator());
		for (int i = 0; i < children.length; i++) {
			appendCondition(sqlFragment, children[i]);
			if (i != children.length - 1) {
				sqlFragment.append(delimiter);
			}
		}
		sqlFragment.append(sqlDialect.endGroupSeparator());
	}

	/**
	 * Append an element to a string builder.
	 *
	 * @param sqlFragment Fragment to add literal to.
	 * @param literal Object to add to the fragment.
	 * @return Builder used to write the literal.
	 */
	private SqlFragment addLiteral(final SqlFragment sqlFragment, final Object literal) {
		return sqlFragment.appendLiteral(literal);
	}

	/**
	 * Append the elements of a collection to a string builder, in the form of a SQL collection literal.
	 *
	 * @param sqlFragment Fragment to add the collection to.
	 * @param nonNullCollection Collection (not containing null) to add to the fragment.
	 * @return Builder used to write the collection.
	 */
	private SqlFragment addLiteralCollection(
			final SqlFragment sqlFragment,
			final Collection<?> nonNullCollection) {
		// When the dialect can bind a whole collection as one literal, it is handed over as is.
		// Otherwise the values are spelled out one by one inside a group.
		if (sqlDialect.canSerializeCollectionParameter()) {
			return addLiteral(sqlFragment, nonNullCollection);
		} else {
			sqlFragment.append(sqlDialect.startGroupSeparator());

			/* We collect items in a list to make sure we have a deterministic iteration. */
			final List<?> values = List.copyOf(nonNullCollection);
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					sqlFragment.append(sqlDialect.argumentSeparator());
				}
				addLiteral(sqlFragment, values.get(i));
			}
			sqlFragment.append(sqlDialect.endGroupSeparator());

			return sqlFragment;
		}
	}

	/**
	 * Appends a true condition, that reads as a SQL true literal.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 */
	private void appendTrueCondition(final SqlFragment sqlFragment) {
		sqlFragment.append(sqlDialect.trueKeyword());
	}

	/**
	 * Appends a false condition, that reads as a SQL false literal.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 */
	private void appendFalseCondition(final SqlFragment sqlFragment) {
		sqlFragment.append(sqlDialect.falseKeyword());
	}

	/**
	 * Appends an equality clause.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param condition Equality condition (or other condition with same structure containing a single tested field)
	 * @param operand Compared value.
	 */
	private void appendEqualityCondition(
			final SqlFragment sqlFragment,
			final IBaseCondition condition,
			final Object operand) {
		final FieldPath field = getTestedField(condition);
		final ISingleColumnFieldDescription fieldDescription = resolveField(field);
		final SqlQueryTableField sqlField = getSqlField(field);

		// Equality with null gets its own code path as it is specific regarding default values.
		if (operand == null) {
			if (!canFieldBeNull(fieldDescription, field)) {
				appendFalseCondition(sqlFragment);
			} else {
				appendNullComparison(sqlFragment, SqlGenerationUtil.toSql(sqlDialect, sqlField));
			}
		} else {
			// Field is serialized once for performance/memory reasons
			final String serializedField = SqlGenerationUtil.toSql(sqlDialect, sqlField);

			// No need to check for null field if field is not nullable
			if (canFieldBeNull(fieldDescription, field)) {
				// When the utility reports that null rows must count as matching, the comparison
				// is ORed with IS NULL; otherwise it is ANDed with IS NOT NULL so null rows never
				// match.
				if (ConditionCompilerUtils.needNullCheck(fieldDescription, operand)) {
					appendComparisonOperatorOnDefaultValue(
							sqlFragment,
							serializedField,
							operand,
							ComparisonOperator.EQUAL);
				} else {
					appendComparisonOperatorReturningFalseWhenFieldIsNull(
							sqlFragment,
							serializedField,
							operand,
							ComparisonOperator.EQUAL);
				}
			} else {
				// Non-nullable field: a bare comparison, with no null wrapping needed.
				appendComparisonOperator(
						sqlFragment,
						new SqlFragment(serializedField),
						operand,
						ComparisonOperator.EQUAL);
			}
		}
	}

	/**
	 * Appends an inequality clause.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param condition Inequality condition (or other condition with same structure containing a single tested field)
	 * @param operand Compared value.
	 * @param inequalityOperation Comparison operator.
	 */
	private void appendInequalityCondition(
			final SqlFragment sqlFragment,
			final IBaseCondition condition,
			final Object operand,
			final ComparisonOperator inequalityOperation) {
		// Equality has its own null handling in appendEqualityCondition and must not reach this
		// method.
		if (inequalityOperation.equals(ComparisonOperator.EQUAL)) {
			throw new IllegalStateException(
					"Equality is not supported in this code path");
		}
		// Inequality comparison with null is unsupported, except for equal.
		if (operand == null) {
			throw new UnsupportedOperationException("Cannot perform "
					+ inequalityOperation.getOperator(sqlDialect)
					+ " comparison with null value");
		} else {
			final FieldPath field = getTestedField(condition);
			final ISingleColumnFieldDescription fieldDescription = resolveField(field);
			final SqlQueryTableField sqlField = getSqlField(field);

			// No need to check for null field if field is not nullable
			if (canFieldBeNull(fieldDescription, field)) {
				// If the field has some default value (null is not one), replace null values by this default value.
				if (fieldDescription.getType().isNullable()) {
					final String serializedField = SqlGenerationUtil.toSql(sqlDialect, sqlField);
					appendComparisonOperatorReturningFalseWhenFieldIsNull(
							sqlFragment,
							serializedField,
							operand,
							inequalityOperation);
				} else {
					final Object defaultValue = fieldDescription.getType().getDefaultValue();
					final SqlFragment coalesceFragment = SqlGenerationUtil
							.fieldWithCoalesce(sqlDialect, sqlField, defaultValue);
					appendComparisonOperator(
							sqlFragment,
							coalesceFragment,
							operand,
							inequalityOperation);
				}
			} else {
				final String serializedField = SqlGenerationUtil.toSql(sqlDialect, sqlField);
				appendComparisonOperator(
						sqlFragment,
						new SqlFragment(serializedField),
						operand,
						inequalityOperation);
			}
		}
	}

	/**
	 * Appends a test "IS NULL" statement on the provided field, the SQL builder then looks like:
	 * <p> field IS NULL.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param field Field designator.
	 * @return Builder that received the input.
	 */
	private SqlFragment appendNullComparison(
			final SqlFragment sqlFragment,
			final String field) {
		// The dialect's isNull template is applied to the already serialized field string.
		final SqlFragment isNullFragment = new SqlFragment(
				SqlGenerationUtil.applySqlDialectSingleFieldFunction(sqlDialect::isNull, field));
		return sqlFragment.append(isNullFragment);
	}

	/**
	 * Appends an operator that compares a field to a literal and appends return value, given the string builder already contains the tested field name and the added value to compare.
	 * <p> For example: given a field NAME to compare with the value "Paul" with a EQUAL operator, the SQL fragment looks like:
	 * <p> NAME = "Paul"
	 *
	 * @param sqlFragment       String builder in which the string representation of the condition will be written.
	 * @param expression        Expression representing the first operand of the comparison.
	 * @param operand           Literal compared to the expression.
	 * @param comparisonOperator Comparison operation to apply.
	 * @return Builder that received the input.
	 */
	private SqlFragment appendComparisonOperator(
			final SqlFragment sqlFragment,
			final SqlFragment expression,
			@NonNull final Object operand,
			@NonNull final ComparisonOperator comparisonOperator) {
		sqlFragment.append(expression).append(comparisonOperator.getOperator(sqlDialect));
		return addLiteral(sqlFragment, operand);
	}

	/**
	 * Appends a comparison clause with a value, that returns false if the field is null.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param field Field designator.
	 * @param operand Value to use in the comparison.
	 * @param comparisonOperator Comparison operator.
	 */
	private void appendComparisonOperatorReturningFalseWhenFieldIsNull(
			final SqlFragment sqlFragment,
			final String field,
			@NonNull
			final Object operand,
			@NonNull
			final ComparisonOperator comparisonOperator) {
		wrapStatementToReturnFalseWhenFieldIsNull(
				sqlFragment,
				b -> appendComparisonOperator(
						b,
						new SqlFragment(field),
						operand,
						comparisonOperator),
				field);
	}

	/**
	 * Appends a comparison clause with a value, that returns true if the field is null.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param field Field designator.
	 * @param operand Value to use in the comparison.
	 * @param comparisonOperator Comparison operator.
	 */
	private void appendComparisonOperatorOnDefaultValue(
			final SqlFragment sqlFragment,
			final String field,
			@NonNull
			final Object operand,
			@NonNull
			final ComparisonOperator comparisonOperator) {
		wrapStatementToReturnTrueWhenFieldIsNull(
				sqlFragment,
				b -> appendComparisonOperator(
						b,
						new SqlFragment(field),
						operand,
						comparisonOperator),
				field);
	}

	/**
	 * Appends a {@link ICondition} of type <tt>IN</tt>.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param condition Condition to compile.
	 * @param operand Collection of values compared to the field.
	 */
	private void appendInCondition(
			final SqlFragment sqlFragment,
			final IBaseCondition condition,
			final Object operand) {
		// The operand must be a collection. Nulls are split off because SQL IN never matches null;
		// a null among the values is handled by the null-check branches instead.
		final Collection<?> values = ConditionCompilerUtils.ensureInOperandIsCollection(operand);

		final Collection<?> nonNullCollection = values.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toUnmodifiableList());

		final FieldPath field = getTestedField(condition);
		final ISingleColumnFieldDescription fieldDescription = resolveField(field);
		final SqlQueryTableField sqlField = getSqlField(field);

		// An empty IN list matches nothing, so it is written as false rather than as an empty
		// group.
		if (values.isEmpty()) {
			appendFalseCondition(sqlFragment);
		} else if (nonNullCollection.isEmpty()) {
			if (!canFieldBeNull(fieldDescription, field)) {
				appendFalseCondition(sqlFragment);
			} else {
				appendNullComparison(sqlFragment, SqlGenerationUtil.toSql(sqlDialect, sqlField));
			}
		} else {
			// Field is serialized once for performance/memory reasons
			final String serializedField = SqlGenerationUtil.toSql(sqlDialect, sqlField);

			// No need to check for null field if field is not nullable
			if (canFieldBeNull(fieldDescription, field)) {
				// Compare the default value of the field with the value to compare to, and append a specific SQL statement
				if (ConditionCompilerUtils.needNullCheck(fieldDescription, values)) {
					appendInReturningTrueWhenFieldIsNull(sqlFragment, serializedField, nonNullCollection);
				} else {
					appendInReturningFalseWhenFieldIsNull(sqlFragment, serializedField, nonNullCollection);
				}
			} else {
				appendIn(sqlFragment, serializedField, nonNullCollection);
			}
		}
	}

	/**
	 * Append an "IN" clause, given the string builder already contains the tested field name.
	 * <p> For example: given a field NAME to compare with the collection {"Paul","Amelia"} with an "IN" operator, the SQL builder looks like:
	 * <p> NAME IN ("Paul","Amelia")
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param field Field designator.
	 * @param nonNullCollection Non empty collection whose values do not contain null.
	 * @return Builder that received the input.
	 */
	private SqlFragment appendIn(
			final SqlFragment sqlFragment,
			final String field,
			final Collection<?> nonNullCollection) {
		sqlFragment.append(field).append(sqlDialect.inKeyword());
		return addLiteralCollection(sqlFragment, nonNullCollection);
	}

	/**
	 * Appends an "IN" clause that returns false when the field is null.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param field Field designator.
	 * @param nonNullCollection Values to use in the comparison.
	 */
	private void appendInReturningFalseWhenFieldIsNull(
			final SqlFragment sqlFragment,
			final String field,
			final Collection<?> nonNullCollection) {
		wrapStatementToReturnFalseWhenFieldIsNull(
				sqlFragment,
				b -> appendIn(b, field, nonNullCollection),
				field);
	}

	/**
	 * Appends an "IN" clause that returns true when the field is null.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param field Field designator.
	 * @param nonNullCollection Values to use in the comparison.
	 */
	private void appendInReturningTrueWhenFieldIsNull(
			final SqlFragment sqlFragment,
			final String field,
			final Collection<?> nonNullCollection) {
		wrapStatementToReturnTrueWhenFieldIsNull(
				sqlFragment,
				b -> appendIn(b, field, nonNullCollection),
				field);
	}

	/**
	 * Appends a contain condition.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param condition Contain condition (or other condition with same structure containing a single tested field).
	 * @param operand Contained value.
	 */
	private void appendContainsIgnoreCaseCondition(
			final SqlFragment sqlFragment,
			final IBaseCondition condition,
			final Object operand) {
		final FieldPath field = getTestedField(condition);
		final ISingleColumnFieldDescription fieldDescription = resolveField(field);
		final SqlQueryTableField sqlField = getSqlField(field);

		// Contains null is a specific treatment
		if (operand == null) {
			if (!canFieldBeNull(fieldDescription, field)) {
				appendFalseCondition(sqlFragment);
			} else {
				appendNullComparison(sqlFragment, SqlGenerationUtil.toSql(sqlDialect, sqlField));
			}
		} else {
			// Only strings and integral numbers are accepted
			checkFieldTypeForContainCondition(fieldDescription);

			// Non-string fields are cast to string for the LIKE comparison
			final boolean shouldCastToString =
					!fieldDescription.getType().getContentType().equals(ExtendedContentType.STRING);

			// Field is serialized once for performance/memory reasons
			final String serializedField = SqlGenerationUtil.toSql(sqlDialect, sqlField);

			// No need to check for null field if field is not nullable
			if (canFieldBeNull(fieldDescription, field)) {
				// Compare the default value of the field with the value to compare to, and append a specific SQL statement
				if (ConditionCompilerUtils.needNullCheck(fieldDescription, operand)) {
					appendContainsIgnoreCaseOnDefaultValue(sqlFragment, serializedField, shouldCastToString, operand);
				} else {
					appendContainsIgnoreCaseReturningFalseWhenFieldIsNull(
							sqlFragment,
							serializedField,
							shouldCastToString,
							operand);
				}
			} else {
				appendContainsIgnoreCase(sqlFragment, serializedField, shouldCastToString, operand);
			}
		}
	}

	/**
	 * Appends a contains clause, given the string builder already contains the tested field name.
	 * <p> For example: given a field NAME to compare with the collection {"Bat"} with a "Contains" operator, the SQL builder looks like:
	 * <p> UPPER(NAME) like "%BAT%"
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param field Field designator.
	 * @param shouldCastToString Flag indicating whether the field must be cast to a string type.
	 * @param operand Operand to search.
	 * @return Builder that received the input.
	 */
	private SqlFragment appendContainsIgnoreCase(
			final SqlFragment sqlFragment,
			final String field,
			final boolean shouldCastToString,
			@NonNull
			final Object operand) {
		// The cast wraps the serialized field before UPPER, giving roughly UPPER(CAST(field AS
		// string)).
		final String wrappedField = shouldCastToString ? castFieldToType(field, sqlDialect::stringType) : field;

		sqlFragment.append(sqlDialect.upperFunction())
				.append(sqlDialect.startGroupSeparator())
				.append(wrappedField)
				.append(sqlDialect.endGroupSeparator())
				.append(sqlDialect.likeOperator())
				.append(sqlDialect.upperFunction())
				.append(sqlDialect.startGroupSeparator());

		// The dialect builds the pattern, such as surrounding wildcards. Both sides are
		// upper-cased so the match ignores case.
		final String likePattern = sqlDialect.buildLikePatternToContainOperand(operand);
		return addLiteral(sqlFragment, likePattern).append(sqlDialect.endGroupSeparator());
	}

	/**
	 * Appends a contain condition statement to the SQL query, that returns false when the field is null.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param field Field designator.
	 * @param shouldCastToString Whether the field should be cast to string type.
	 * @param operand Object to compare.
	 */
	private void appendContainsIgnoreCaseReturningFalseWhenFieldIsNull(
			final SqlFragment sqlFragment,
			final String field,
			final boolean shouldCastToString,
			@NonNull
			final Object operand) {
		wrapStatementToReturnFalseWhenFieldIsNull(
				sqlFragment,
				b -> appendContainsIgnoreCase(
						b,
						field,
						shouldCastToString,
						operand),
				field);
	}

	/**
	 * Appends a contain condition statement to the SQL query, that returns true when the field is null.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param field Field designator.
	 * @param shouldCastToString Whether the field should be cast to string type.
	 * @param operand Object to compare.
	 */
	private void appendContainsIgnoreCaseOnDefaultValue(
			final SqlFragment sqlFragment,
			final String field,
			final boolean shouldCastToString,
			@NonNull
			final Object operand) {
		wrapStatementToReturnTrueWhenFieldIsNull(
				sqlFragment,
				b -> appendContainsIgnoreCase(
						b,
						field,
						shouldCastToString,
						operand),
				field);
	}

	/**
	 * Wraps (with parenthesis and "AND") a statement provided by a lambda that always returns false when a given field is set to null.
	 *
	 * @param sqlFragment String builder whose SQL representation will be surrounded with parenthesis.
	 * @param statementProvider Lambda providing a statement.
	 * @param field Field designator.
	 */
	private void wrapStatementToReturnFalseWhenFieldIsNull(
			final SqlFragment sqlFragment,
			final UnaryOperator<SqlFragment> statementProvider,
			final String field) {
		// Two openings: the outer group encloses the whole predicate and the inner one encloses
		// the statement. The result has the shape ((statement) AND field IS NOT NULL).
		sqlFragment.append(sqlDialect.startGroupSeparator())
				.append(sqlDialect.startGroupSeparator());
		statementProvider
				.apply(sqlFragment)
				.append(sqlDialect.endGroupSeparator())
				.append(sqlDialect.andKeyword())
				.append(SqlGenerationUtil.applySqlDialectSingleFieldFunction(sqlDialect::isNotNull, field))
				.append(sqlDialect.endGroupSeparator());
	}

	/**
	 * Wraps (with parenthesis and "OR") a statement provided by a lambda that always returns true when a given field is set to null.
	 *
	 * @param sqlFragment String builder whose SQL representation will be surrounded with parenthesis.
	 * @param statementProvider Lambda providing a statement.
	 * @param field Field designator.
	 */
	private void wrapStatementToReturnTrueWhenFieldIsNull(
			final SqlFragment sqlFragment,
			final UnaryOperator<SqlFragment> statementProvider,
			final String field) {
		sqlFragment.append(sqlDialect.startGroupSeparator())
				.append(sqlDialect.startGroupSeparator());
		// Same two-level grouping, with the shape ((statement) OR field IS NULL).
		statementProvider.apply(sqlFragment).append(sqlDialect.endGroupSeparator())
				.append(sqlDialect.orKeyword());
		appendNullComparison(
				sqlFragment,
				field).append(sqlDialect.endGroupSeparator());
	}

	/** Checks that the type of the field supports a contains condition. */
	private void checkFieldTypeForContainCondition(final ISingleColumnFieldDescription fieldDescription) {
		switch (fieldDescription.getType().getContentType()) {
		case STRING:
		case LONG:
		case INTEGER:
			return;
		default:
			throw ConditionCompilerUtils.getContainsConditionNotAllowed(
					fieldDescription.getName(),
					fieldDescription.getType().getContentType());
		}
	}

	/**
	 * Appends a negated condition.
	 *
	 * @param sqlFragment String builder in which the string representation of the condition will be written.
	 * @param condition Condition to negate.
	 */
	private void appendNegatedCondition(
			final SqlFragment sqlFragment,
			final ICondition condition) {
		// The negated condition is grouped so that NOT applies to all of it, not just to its first
		// token.
		sqlFragment.append(sqlDialect.notKeyword())
				.append(sqlDialect.startGroupSeparator());
		appendCondition(sqlFragment, condition);
		sqlFragment.append(sqlDialect.endGroupSeparator());
	}

	/** Wraps a field with a type cast operation. */
	private String castFieldToType(final String field, final Supplier<String> type) {
		return SqlGenerationUtil.applySqlDialectSingleFieldFunction(
				placeholder -> sqlDialect.castFunction(placeholder, type.get()), field);
	}

	/** Find field tested by the provided condition. */
	private FieldPath getTestedField(final ICondition condition) {
		// Single-field conditions only. The check runs before get(0), so zero or several fields
		// fail there instead of silently picking one.
		ConditionCompilerUtils.ensureFieldsSize(condition, 1);

		return condition.getFieldPaths().get(0);
	}

	/**
	 * Check if the chosen implementation of the field can have null values to avoid testing them.
	 * Typically we avoid testing the possible nullity of fields that cannot be null.
	 *
	 * @param fieldDescription column description
	 * @param field field path
	 * @return true if the field can be null, false otherwise.
	 */
	private boolean canFieldBeNull(final ISqlFieldDescription fieldDescription, final FieldPath field) {
		/*
		 * Any field outside the base table is assumed to be nullable, as the row it comes from
		 * may be missing.
		 */
		return isExternalTypeNullable(fieldDescription)
				|| !isFieldInBaseTable(field);
	}

	/**
	 * Check if a field is _in_ the base table, meaning its path from the base table is empty.
	 *
	 * @param field tested field.
	 * @return true if the field is stored in the base table, false otherwise.
	 */
	private boolean isFieldInBaseTable(final FieldPath field) {
		return field.getPath().isEmpty();
	}

	/**
	 * Check if the first external column of the field description can be null, which is equivalent to the nullability of a field.
	 *
	 * @param fieldDescription column description.
	 * @return true if the field description can be null.
	 */
	protected final boolean isExternalTypeNullable(final ISqlFieldDescription fieldDescription) {
		// Only the first external column is consulted. resolveField only ever returns
		// single-column descriptions.
		return fieldDescription.getExternalColumns().get(0).isNullable();
	}

	protected final ISingleColumnFieldDescription resolveField(final FieldPath field) {
		final ReachableField reachableField = new ReachableField(baseTableName, field);
		final ISqlFieldDescription fieldDescription = this.entityResolver.getField(reachableField);

		// Composite fields map to several columns, and a condition cannot be expressed on them.
		if (fieldDescription instanceof ISingleColumnFieldDescription) {
			return (ISingleColumnFieldDescription) fieldDescription;
		} else {
			throw new IllegalStateException("Cannot apply condition on a composite field");
		}
	}

	protected final SqlQueryTableField getSqlField(final FieldPath field) {
		final ReachableField reachableField = new ReachableField(baseTableName, field);
		final List<SqlQueryTableField> sqlFields = SqlGenerationUtil.getSqlField(
				reachableField,
				entityResolver);
		// A field must resolve to exactly one SQL column. Zero or several columns fail and report
		// what was found.
		if (sqlFields.size() == 1) {
			return sqlFields.get(0);
		} else {
			throw new IllegalStateException("Error resolving " + field + " to SQL: got " + sqlFields);
		}
	}

	/**
	 * Find the necessary conditions in the given query condition: single-field conditions of its top-level AND
	 * clauses, on fields tested only once.
	 *
	 * @param condition Condition to search.
	 * @return Map of each such field to its condition.
	 */
	public Map<SqlQueryTableField, IConstantCondition> retrieveNecessaryConditions(final ICondition condition) {
		final Map<SqlQueryTableField, IConstantCondition> necessaryConditions = new HashMap<>();
		addNecessaryConditions(condition, necessaryConditions);
		// Fields tested more than once were marked with null. This filter drops them, and it is
		// also required because Collectors.toMap throws on null values.
		return necessaryConditions.entrySet().stream()
				.filter(e -> e.getValue() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Update the map of necessary conditions for the given query condition.
	 *
	 * @param condition Condition to search.
	 * @param necessaryConditions Map built with the flat AND clauses of the query condition.
	 */
	private void addNecessaryConditions(
			final ICondition condition,
			final Map<SqlQueryTableField, IConstantCondition> necessaryConditions) {
		// Non-constant conditions contribute nothing. Only AND is descended into, so anything
		// under OR or NOT is never treated as necessary.
		if (condition instanceof IConstantCondition) {
			final IConstantCondition constantCondition = (IConstantCondition) condition;
			if (constantCondition.getImplementationCode().equals(ImplementationCode.AND)) {
				for (final ICondition subCondition : constantCondition.getSubConditions()) {
					addNecessaryConditions(subCondition, necessaryConditions);
				}
			} else {
				addConditionIfNecessary(constantCondition, necessaryConditions);
			}
		}
	}

	/**
	 * Update the map of necessary conditions for the given query condition.
	 *
	 * @param subCondition Sub condition to add.
	 * @param currentConditions Map built with the flat AND clauses of the query condition.
	 */
	private void addConditionIfNecessary(
			final ICondition subCondition,
			final Map<SqlQueryTableField, IConstantCondition> currentConditions) {
		if ((subCondition instanceof IConstantCondition) && (subCondition.getFieldPaths().size() == 1)) {
			final IConstantCondition constantCondition = (IConstantCondition) subCondition;
			final SqlQueryTableField field = getSqlField(getTestedField(constantCondition));
			// For example, a = 1 AND a < 5 tests a twice, so a is marked and later removed. Later
			// tests of a keep the null marker.
			if (currentConditions.containsKey(field)) {
				// If the field is tested twice, add the field with null val
				currentConditions.put(field, null);
			} else {
				currentConditions.put(field, constantCondition);
			}

		}
	}

	/**
	 * Maps each comparison to the dialect's own operator text.
	 */
	private enum ComparisonOperator {
		EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL, LOWER_THAN, LOWER_THAN_OR_EQUAL;

		/** Returns the operator String, defined in the given SQL dialect. */
		private String getOperator(final ISqlDialect dialect) {
			switch (this) {
			case EQUAL:
				return dialect.equalOperator();
			case LOWER_THAN:
				return dialect.lowerThanOperator();
			case LOWER_THAN_OR_EQUAL:
				return dialect.lowerThanOrEqualOperator();
			case GREATER_THAN:
				return dialect.greaterThanOperator();
			case GREATER_THAN_OR_EQUAL:
				return dialect.greaterThanOrEqualOperator();
			}
			// Reached only if a constant is added to the enum without a matching case.
			throw new IncompatibleClassChangeError();
		}
	}

}

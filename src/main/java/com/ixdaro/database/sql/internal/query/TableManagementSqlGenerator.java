/*
 * Builds the SQL text for creating, filling, cloning, dropping, deleting from and updating tables.
 * It turns internal field types, column/value pairs and condition lists into strings and hands
 * them to the ISqlDialect taken from the injected flavor, which supplies keywords, operators,
 * types and the statement templates. Creation and insert-select statements get the dialect's
 * case-sensitivity prefix when its identifiers are not case sensitive. Only createTableQuery
 * passes its result through the dialect formatter. Conditions arrive as a list of groups:
 * equalities inside a group are joined with AND, and the groups are joined with OR.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.internal.refresh.condition.EqualColumnConditionInternal;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.fwk.services.NotImplementedException;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TableManagementSqlGenerator implements ITableManagementSqlGenerator {

	protected final ISqlFlavor sqlFlavor;

	@Override
	public String createTableQuery(
			final SqlTableId sqlTableId,
			final List<IPair<String, IFieldType>> columnsAndTypes) {
		final ISqlDialect sqlDialect = sqlFlavor.sqlDialect();
		final StringBuilder builder = new StringBuilder();

		// The makeIdentifierCaseSensitive text is written ahead of the statement in the same
		// string, so both are returned together as one query.
		if (!sqlDialect.caseSensitiveIdentifier()) {
			builder.append(sqlDialect.makeIdentifierCaseSensitive());
		}

		// Each field type is mapped to a dialect type string through getSqlType, keeping column
		// order. An unsupported type throws NotImplementedException before anything is passed to
		// the dialect.
		final List<IPair<String, String>> columnsAndSqlTypes = columnsAndTypes
				.stream()
				.map(columnAndType -> new Pair<>(
						columnAndType.getLeft(),
						getSqlType(columnAndType.getRight())))
				.collect(Collectors.toUnmodifiableList());

		builder.append(sqlDialect.createTableQuery(sqlTableId, columnsAndSqlTypes));

		return SqlGenerationUtil.formatQuery(builder.toString(), sqlDialect.sqlFormatter());
	}

	@Override
	public String insertSelectQuery(final SqlTableId sqlTableId, final String subQuery) {
		final ISqlDialect sqlDialect = sqlFlavor.sqlDialect();
		// Uses the same prefix rule as createTableQuery, but the result is returned without
		// formatting.
		return (sqlDialect.caseSensitiveIdentifier() ? "" : sqlDialect.makeIdentifierCaseSensitive())
				+ sqlDialect.insertSelectQueryInto(sqlTableId, subQuery);
	}

	@Override
	public String insertOneRowQuery(final SqlTableId sqlTableId, final List<Object> values) {
		return sqlFlavor.sqlDialect().insertValuesInto(sqlTableId, values);
	}

	@Override
	public String cloneTableQuery(final SqlTableId sourceTableId, final SqlTableId targetTableId) {
		return sqlFlavor.sqlDialect().cloneTableQuery(sourceTableId, targetTableId);
	}

	@Override
	public String dropTableQuery(final SqlTableId sqlTableId) {
		return sqlFlavor.sqlDialect().safeDropTableQuery(sqlTableId);
	}

	@Override
	public String removeQuery(final SqlTableId sqlTableId, final List<List<EqualColumnConditionInternal>> conditions) {
		final ISqlDialect sqlDialect = sqlFlavor.sqlDialect();
		// An empty condition list still produces the start and end group separators with nothing
		// between them.
		return sqlDialect.deleteRowsWhere(sqlTableId, conditionsToSql(conditions));
	}

	@Override
	public String updateQuery(
			final SqlTableId sqlTableId, final List<IPair<String, Object>> columnUpdates,
			final List<List<EqualColumnConditionInternal>> conditions) {
		final ISqlDialect sqlDialect = sqlFlavor.sqlDialect();

		// Each update becomes column, equals operator, whitespace and serialized literal via
		// toSql(IPair), and the updates are joined with the dialect's argument separator.
		final String updates = columnUpdates.stream()
				.map(this::toSql)
				.collect(Collectors.joining(sqlDialect.argumentSeparator()));

		return sqlDialect.updateRowsWhere(sqlTableId, updates, conditionsToSql(conditions));
	}

	private String conditionsToSql(final List<List<EqualColumnConditionInternal>> conditions) {
		final ISqlDialect sqlDialect = sqlFlavor.sqlDialect();

		// The separators wrap the whole disjunction, not each group. For example, [[a=1, b=2],
		// [c=3]] gives start separator, "a=1" AND "b=2", OR, "c=3", end separator, with spacing
		// coming from the dialect's keywords.
		return conditions
				.stream()
				.map(this::toSql)
				.collect(Collectors.joining(
						sqlDialect.orKeyword(),
						sqlDialect.startGroupSeparator(),
						sqlDialect.endGroupSeparator()));
	}

	private String toSql(final List<EqualColumnConditionInternal> conditions) {
		return conditions.stream()
				.map(this::toSql)
				.collect(Collectors.joining(sqlFlavor.sqlDialect().andKeyword()));
	}

	/**
	 * The column identifier is written exactly as given. No whitespace is added before the equals
	 * operator, only after it.
	 */
	private String toSql(final EqualColumnConditionInternal condition) {
		return condition.getColumnIdentifier()
				+ sqlFlavor.sqlDialect().equalOperator()
				+ sqlFlavor.sqlDialect().whiteSpace()
				+ sqlFlavor.sqlDialect().serializeLiteral(condition.getValue());
	}

	private String toSql(final IPair<String, Object> columnToValue) {
		return columnToValue.getKey() + sqlFlavor.sqlDialect().equalOperator() +
				sqlFlavor.sqlDialect().whiteSpace() +
				sqlFlavor.sqlDialect().serializeLiteral(columnToValue.getValue());
	}

	/**
	 * For arrays, the dialect builds the array type from the raw type of the inner element, using
	 * the nullability of the array type itself. Scalar types get that nullability added to their
	 * raw type.
	 */
	private String getSqlType(final IFieldType type) {
		if (type.getContentType().isArray()) {
			final IFieldType innerType = FieldType.resolveArrayInnerType(type);
			final String rawInnerType = toSqlRawType(innerType);
			return sqlFlavor.sqlDialect().arrayType(rawInnerType, type.isNullable());
		} else {
			final String rawType = toSqlRawType(type);
			return sqlFlavor.sqlDialect().addNullabilityToType(rawType, type.isNullable());
		}
	}

	private String toSqlRawType(final IFieldType type) {
		final ISqlDialect sqlDialect = sqlFlavor.sqlDialect();
		switch (type.getContentType()) {
			case STRING:
				return sqlDialect.stringType();
			case INTEGER:
				return sqlDialect.integerType();
			case LONG:
				return sqlDialect.longType();
			case FLOAT:
				return sqlDialect.floatType();
			case DOUBLE:
				return sqlDialect.doubleType();
			case BOOLEAN:
				return sqlDialect.booleanType();
			// OBJECT types are matched by exact data class. Only the five java.time classes below
			// map to SQL types, and any other class throws NotImplementedException.
			case OBJECT:
				final Class<?> clazz = type.getDataClass();
				if (clazz.equals(LocalDate.class)) {
					return sqlDialect.localDateType();
				} else if (clazz.equals(Instant.class)) {
					return sqlDialect.instantType();
				} else if (clazz.equals(LocalDateTime.class)) {
					return sqlDialect.localDateTimeType();
				} else if (clazz.equals(ZonedDateTime.class)) {
					return sqlDialect.zonedDateTimeType();
				} else if (clazz.equals(LocalTime.class)) {
					return sqlDialect.localTimeType();
				}
				throw new NotImplementedException("Cannot convert object type " + clazz.getName() + " to SQL type.");
			// Any content type without a case above, such as an array reached here, throws.
			default:
				throw new NotImplementedException("Cannot convert type " + type + " to SQL type.");
		}
	}
}

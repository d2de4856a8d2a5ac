/*
 * Static helpers that turn query-model fields into dialect-specific SQL text and fragments.
 * Dialect methods return lists of parts that contain SqlPartPlaceholder objects.
 * replacePlaceholder swaps each placeholder, matched by identity, for a quoted identifier or a
 * literal, and the string helpers then concatenate the resulting SqlPartString parts.
 * fieldWithCoalesce and trySanitizeLiteral decide whether a default value is written inline or
 * kept as a placeholder mapped to the value inside the returned SqlFragment. The remaining helpers
 * use a SqlDatabaseEntityResolver to resolve schema fields and join mappings into
 * SqlQueryTableField and SqlTableColumn objects.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTableColumn;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ReferencedSqlField;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.github.vertical_blank.sqlformatter.SqlFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class SqlGenerationUtil {

    private SqlGenerationUtil() {
        // static class
    }

    /**
     * Matches strings made only of one or more ASCII letters, digits, backslashes, underscores,
     * dots, commas and slashes; trySanitizeLiteral inlines only strings that match, and any other
     * string is left as a bound value.
     */
    private static final Pattern SAFE_STRING_PATTERN = Pattern.compile("^[a-zA-Z0-9\\\\_.,/]+$");

    /**
     * Selection fields become the quoted column followed by a space. Aggregated fields are built
     * by their expression provider from the aggregated fields and also get a trailing space, so
     * the next select item can follow. Any other ISqlSelectField implementation raises
     * IllegalArgumentException.
     */
    public static SqlFragment toSql(ISqlDialect sqlDialect, ISqlSelectField field) {
        if (field instanceof SqlSelectionField) {
            return new SqlFragment(toSql(sqlDialect, ((SqlSelectionField) field).getField())
                    + sqlDialect.whiteSpace());
        } else if (field instanceof SqlAggregatedField aggregatedField) {

            ISqlExpressionProvider expressionProvider = aggregatedField.getExpressionProvider();
            return expressionProvider
                    .buildSqlFragment(aggregatedField.getFields(), sqlDialect)
                    .append(sqlDialect.whiteSpace());
        } else {
            throw new IllegalArgumentException("Got unsupported type " + field.getClass());
        }
    }

    /**
     * Produces the alias-qualified column reference quoted by the dialect, from the table alias
     * identifier and the column identifier.
     */
    public static String toSql(ISqlDialect sqlDialect, ISqlField sqlField) {
        return sqlDialect.quoteIdentifier(
                sqlField.getTableAlias().getIdentifier(),
                sqlField.getColumn().getIdentifier());
    }

    /**
     * Wraps the column in COALESCE with the local type's default value when the local type is not
     * nullable, so a NULL read from the external column is replaced; otherwise the bare quoted
     * column is returned.
     */
    public static SqlFragment fieldWithCoalesceIfNecessary(
            ISqlDialect sqlDialect,
            ISqlField field,
            SqlQueryTableField queriedField) {
        if (needCoalesceForDesync(queriedField)) {
            return fieldWithCoalesce(sqlDialect,
                    field,
                    queriedField.getTableColumn().getLocalType().getDefaultValue());
        } else {
            return new SqlFragment(toSql(sqlDialect, field));
        }
    }

    public static SqlFragment fieldWithCoalesce(ISqlDialect sqlDialect,
            ISqlField field,
            Object defaultValue) {
        String sqlField = toSql(sqlDialect, field);
        // The default value is first tried as an inline literal; the outcome decides below whether
        // the fragment carries a parameter.
        Optional<String> sanitizedValue = trySanitizeLiteral(defaultValue);

        // New placeholder objects are created on each call because replacePlaceholder matches them
        // by reference, not by equals.
        SqlPartPlaceholder columnPlaceholder = new SqlPartPlaceholder();
        SqlPartPlaceholder defaultValuePlaceholder = new SqlPartPlaceholder();

        List<ISqlPart> sqlParts = sqlDialect.coalesceFunction(
                columnPlaceholder,
                defaultValuePlaceholder
        );

        sqlParts = replacePlaceholder(sqlParts, columnPlaceholder, sqlField);

        // When the value cannot be inlined, for example a Double 1.5 or a string containing a
        // space, the placeholder stays in the parts and is mapped to the raw default value in the
        // fragment. Otherwise the literal replaces it and the map is empty.
        if (sanitizedValue.isEmpty()) {
            return new SqlFragment(sqlParts, Map.of(defaultValuePlaceholder, defaultValue));
        } else {
            return new SqlFragment(
                    replacePlaceholder(sqlParts, defaultValuePlaceholder, sanitizedValue.get()),
                    Map.of()
            );
        }
    }

    /**
     * Returns {@literal true} if the field is not nullable locally, in which case it must be read
     * with {@code COALESCE(field, default_value)} using its local default value.
     */
    private static boolean needCoalesceForDesync(SqlQueryTableField field) {
        boolean isLocalNullable = field.getTableColumn().getLocalType().isNullable();
        return !isLocalNullable;
    }

    public static List<ISqlPart> replacePlaceholder(List<ISqlPart> originalSqlParts,
            SqlPartPlaceholder placeholder,
            String replacementValue) {
        return replacePlaceholder(originalSqlParts, placeholder, List.of(new SqlPartString(replacementValue)));
    }

    /**
     * Builds a new list and does not modify the input. Every part identical (==) to the
     * placeholder is replaced by all parts of replacementValue, so a placeholder that appears
     * twice receives the replacement twice. If the placeholder is absent, the result is a copy of
     * the input.
     */
    public static List<ISqlPart> replacePlaceholder(List<ISqlPart> originalSqlParts,
            SqlPartPlaceholder placeholder,
            List<ISqlPart> replacementValue) {
        List<ISqlPart> sqlParts = new ArrayList<>();
        for (ISqlPart sqlPart : originalSqlParts) {
            if (sqlPart == placeholder) {
                sqlParts.addAll(replacementValue);
            } else {
                sqlParts.add(sqlPart);
            }
        }
        return sqlParts;
    }

    /**
     * Resolves the reachable field to its table and field, then looks up the alias the schema
     * gives that referenced table. It returns one SqlQueryTableField per external column, all
     * sharing that alias and the field's type, so a field stored on two external columns yields a
     * two-element list.
     */
    public static List<SqlQueryTableField> getSqlField(ReachableField field,
            SqlDatabaseEntityResolver entityResolver) {
        ReferencedSqlField referencedField = entityResolver.getTableAndField(field);
        SanitizedTableIdentifier tableAlias = entityResolver.getSchema()
                .getReferencedTableAlias(referencedField.getTable());
        ISqlDataTable sqlTable = entityResolver.getTable(referencedField.getField().getTableName());
        return referencedField.getField().getExternalColumns().stream()

                .map(externalColumn -> SqlQueryTableField.of(
                        sqlTable,
                        tableAlias,
                        externalColumn,
                        referencedField.getField().getType()))
                .collect(Collectors.toList());
    }

    /**
     * Concatenates the SQL of the parts the dialect returns. Every part must be a SqlPartString,
     * because a placeholder would fail the cast.
     */
    public static String applySqlDialectNoFieldFunction(Supplier<List<ISqlPart>> sqlDialectFunction) {
        List<ISqlPart> sqlParts = sqlDialectFunction.get();
        final StringBuilder sb = new StringBuilder();
        sqlParts.forEach(sqlPart -> sb.append(((SqlPartString) sqlPart).sql()));
        return sb.toString();
    }

    /**
     * Lets the dialect build its expression around a placeholder, substitutes the given column
     * text for it, then concatenates the parts. The dialect function must not add any other
     * placeholder, or the cast below fails.
     */
    public static String applySqlDialectSingleFieldFunction(Function<SqlPartPlaceholder, List<ISqlPart>> sqlDialectFunction, String column) {
        SqlPartPlaceholder columnPlaceholder = new SqlPartPlaceholder();

        List<ISqlPart> sqlParts = replacePlaceholder(
                sqlDialectFunction.apply(columnPlaceholder),
                columnPlaceholder,
                column
        );

        final StringBuilder sb = new StringBuilder();
        sqlParts.forEach(sqlPart -> sb.append(((SqlPartString) sqlPart).sql()));
        return sb.toString();
    }

    /**
     * Builds a StoreField from the join's source table and the mapping's source field and resolves
     * it to a single SQL column; getTargetSqlColumn does the same for the target side.
     */
    public static SqlTableColumn getSourceSqlColumn(final SqlDatabaseEntityResolver entityResolver,
            final SqlJoin join, final ITableJoin.FieldMapping mapping) {
        return getSqlColumn(
                entityResolver, new StoreField(join.getSourceTableName(), mapping.getSourceField()));
    }

    public static SqlTableColumn getTargetSqlColumn(final SqlDatabaseEntityResolver entityResolver,
            final SqlJoin join, final ITableJoin.FieldMapping mapping) {
        return getSqlColumn(
                entityResolver, new StoreField(join.getTargetTableName(), mapping.getTargetField()));
    }

    public static SqlTableColumn getSqlColumn(final SqlDatabaseEntityResolver entityResolver,
            final StoreField column) {
        final ISqlFieldDescription sourceField = entityResolver.getField(column);
        // Only a field backed by exactly one external column can take part in a join condition; a
        // field with zero or several columns raises IllegalStateException.
        if (sourceField.getExternalColumns().size() == 1) {
            return new SqlTableColumn(
                    entityResolver.getTable(column.getStore()),
                    sourceField.getExternalColumns().get(0),
                    sourceField.getType());
        } else {
            throw new IllegalStateException(
                    "Cannot use a multi-column field in a join. Got " + sourceField);
        }
    }

    /**
     * Decides whether a value can be written directly into the SQL. Integer and Long are inlined
     * as their text, so 42 gives 42. Other numbers are inlined only when they equal zero, so 0.0
     * gives 0.0. Strings matching SAFE_STRING_PATTERN are wrapped in single quotes with each
     * backslash doubled, so a\b gives 'a\\b'. Everything else, including null, returns empty, and
     * callers then bind the value as a parameter.
     */
    public static Optional<String> trySanitizeLiteral(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return Optional.of(value.toString());
        } else if (value instanceof Number && ((Number) value).doubleValue() == 0) {
            return Optional.of(value.toString());
        } else if (value instanceof String && SAFE_STRING_PATTERN.matcher((String) value).matches()) {
            return Optional.of("'" + ((String) value).replace("\\", "\\\\") + "'");
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns the query unchanged when no formatter is configured.
     */
    public static String formatQuery(String query, @Nullable SqlFormatter.Formatter formatter) {
        return formatter == null ? query : formatter.format(query);
    }
}

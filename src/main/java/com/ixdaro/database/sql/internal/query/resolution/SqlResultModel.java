/*
 * Holds the selection fields and aggregated elements of an SQL result model, plus a map from each
 * column reference to its result reference. getSqlResultColumn turns a resolved field's SQL
 * columns into result columns by looking each column up in that map, keeping the column's own
 * type.
 */
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.IResultModel;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

/** A result model containing Sql result columns in addition to data about how measures and attributes are picked from the result set. */
@Value
@NonFinal
@Builder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SqlResultModel implements IResultModel<SqlResolvedSelectionField, SqlResolvedAggregatedElement> {

    List<SqlResolvedSelectionField> selectionFields;

    List<SqlResolvedAggregatedElement> aggregatedElements;


    /**
     * Every column reference of a field passed to getSqlResultColumn must map to a non-null value
     * here; otherwise toSqlResultColumn throws NullPointerException naming the reference and the
     * whole map.
     */
    Map<SqlColumnReference, SqlColumnResultReference> referenceToResultReference;


    public List<SqlResultColumn> getSqlResultColumn(ISqlResolvedField resolvedField) {
        // The result keeps the order of getSqlColumns and is unmodifiable; a field with no columns
        // gives an empty list.
        return resolvedField.getSqlColumns().stream()
                .map(this::toSqlResultColumn)
                .collect(Collectors.toUnmodifiableList());
    }

    private SqlResultColumn toSqlResultColumn(SqlColumn sqlColumn) {
        SqlColumnReference originalReference = sqlColumn.getReference();
        SqlColumnResultReference resultSetPosition =
                Objects.requireNonNull(
                        referenceToResultReference.get(originalReference),
                        () -> originalReference + " not mapped in the model " + this.referenceToResultReference);
        return new SqlResultColumn(resultSetPosition.toFieldReference(), sqlColumn.getType());
    }

}

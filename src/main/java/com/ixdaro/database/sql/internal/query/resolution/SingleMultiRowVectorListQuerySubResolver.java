/*
 * Builds the SQL query part for a query that lists values from one unnested vector table. The
 * table's rows are grouped by its key columns. Each selected unnested vector value becomes an
 * aggregated field whose expression also takes the table's index column. A caller passes the query
 * and the vector table to resolve, which creates a resolution object holding both; that object's
 * resolve reads the join tree, schema resolver and flavor kept by the base classes.
 */
package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.QueryResolutionUtil;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryUtil;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.query.model.SqlTableColumn;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;

import java.util.List;
import java.util.stream.Collectors;

public class SingleMultiRowVectorListQuerySubResolver extends AMultiRowVectorSubResolver {

  protected SingleMultiRowVectorListQuerySubResolver(
      ISqlFlavor sqlFlavor, SqlDatabaseEntityResolver schemaResolver) {
    super(sqlFlavor, schemaResolver);
  }

  /**
   * Each call makes a fresh resolution object, so nothing from one query is kept for the next.
   */
  public QueryPart resolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable vectorTable) {
    return new ListVectorQueryResolution(query, vectorTable).resolve();
  }

  private class ListVectorQueryResolution extends AMultiRowVectorQueryPartResolution {

    private final SqlUnnestedVectorDataTable vectorTable;

    protected ListVectorQueryResolution(UnifiedApiQuery query,
        SqlUnnestedVectorDataTable vectorTable) {
      super(
          SingleMultiRowVectorListQuerySubResolver.this.sqlFlavor,
          SingleMultiRowVectorListQuerySubResolver.this.schemaResolver,
          query);
      this.vectorTable = vectorTable;
    }

    @Override
    protected QueryPart resolve() {
      // The alias is looked up through the reference found in the join tree, so the base table,
      // the index field and every key field share one alias.
      ReferencedTable vectorReferencedTable =
          QueryResolutionUtil.findMultiRowVectorTable(joinTree, vectorTable.getName());
      SqlTableColumn sqlTableColumn = SqlTableColumn.of(vectorTable, vectorTable.getIndexColumn());
      SanitizedTableIdentifier tableAlias =
          this.schemaResolver.getSchema().getReferencedTableAlias(vectorReferencedTable);
      SqlTable baseTable = new SqlTable(vectorTable, tableAlias);
      SqlQueryTableField indexField = SqlQueryTableField.of(sqlTableColumn, tableAlias);

      // The second argument is true only when the query has no group-by fields. Each resolved
      // field is cast to SqlSelectionField, so resolveSelectFields must return only that type
      // here; unnested vector values are then replaced by aggregated fields.
      List<ISqlSelectField> selectedFields =
          resolveSelectFields(query.getSelectionFields(), query.getGroupByFields().isEmpty())
              .stream()
              .map(SqlSelectionField.class::cast)
              .map(field -> convertToArrayAggIfVectorValue(field, indexField))
              .collect(Collectors.toUnmodifiableList());

      // Grouping by every key column of the vector table collapses its unnested rows back to one
      // row per key.
      List<ISqlField> keyFields =
          SqlQueryUtil.resolveKeyColumns(vectorTable).stream()
              .<ISqlField>map(keyColumn -> SqlQueryTableField.of(keyColumn, tableAlias))
              .collect(Collectors.toList());

      // No alias and no joins: the vector table alone is the base table. The condition, result
      // limit and distinct flag are copied from the query.
      SqlQuery sqlQuery =
          SqlQuery.builder()
              .alias(null)
              .selectFields(selectedFields)
              .groupingFields(keyFields)
              .baseTable(baseTable)
              .joins(List.of())
              .condition(query.getCondition())
              .resultLimit(query.getResultsLimit())
              .distinct(query.isDistinct())
              .build();

      return getQueryWithModel(sqlQuery);
    }

    private ISqlSelectField convertToArrayAggIfVectorValue(SqlSelectionField field,
        SqlQueryTableField indexField) {
      // Fields that are not unnested vector values are returned unchanged.
      if (SqlQueryUtil.IS_UNNESTED_SELECTION_FIELD.negate().test(field)) {
        return field;
      } else {
        ConstantSqlExpressionProvider expressionProvider =
            buildProviderForArrayAggWithNull(field, indexField);
        // An unnested selection field must wrap a SqlQueryTableField; its column's local type
        // becomes the aggregated field's type.
        SqlQueryTableField queryTableField = (SqlQueryTableField) field.getField();
        // Reference and alias are kept from the original field, so the replaced column is still
        // found under the same reference.
        return new SqlAggregatedField(field.getReference(),
            queryTableField.getTableColumn().getLocalType(),
            expressionProvider,
            List.of(field.getField()),
            field.getAlias());
      }
    }
  }
}

package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ReferencedSqlField;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Operation working on a single query: resolves its fields and aggregations against the schema.
 * Each query to work on should have its own instance.
 */
public abstract class ASingleQueryOperation {

  /**
   * Field names of aggregations that are not backed by a table column, such as the one counted by
   * COUNT.
   */
  private static final Set<String> PSEUDO_FIELD_NAMES = Set.of("contributors", "update");

  /** The query worked on. */
  protected final UnifiedApiQuery query;

  /** Name of the base table of the query. */
  protected final String baseTable;

  /** The provider of the schema of the query. */
  protected final SqlDatabaseEntityResolver schemaResolver;

  /** Resolver of the SQL aggregation functions. */
  protected final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver;

  /**
   * The base table name is read once from the query and used for every field resolution of this
   * instance.
   */
  protected ASingleQueryOperation(
      UnifiedApiQuery query,
      SqlDatabaseEntityResolver schemaResolver,
      Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver) {
    this.query = query;
    this.baseTable = query.getBaseTableName();
    this.schemaResolver = schemaResolver;
    this.sqlFunctionResolver = sqlFunctionResolver;
  }

  /**
   * @return the field as reached from the base table of the query
   */
  protected ReachableField toReachableField(AliasedField field) {
    // Field paths are always resolved from the base table of this query.
    return new ReachableField(this.baseTable, field.getFieldPath());
  }

  /**
   * Returns the table fields an aggregation reads, reached from the base table of the query.
   * Pseudo fields, such as the one of COUNT, are left out.
   */
  protected List<ReferencedSqlField> getAggTableFields(IAggregatedElement agg) {
    return getAggTableFields(agg, this.baseTable);
  }

  /**
   * Returns the table fields an aggregation reads, reached from the given base table.
   * Pseudo fields, such as the one of COUNT, are left out.
   */
  protected List<ReferencedSqlField> getAggTableFields(IAggregatedElement agg, String baseTableName) {
    // Pseudo field names are dropped before lookup because they have no column to resolve. The
    // order of the remaining field names is kept.
    return agg.getFieldNames().stream()
        .filter(fieldName -> !PSEUDO_FIELD_NAMES.contains(fieldName))
        .map(fieldName -> DeprecatedDatabaseApi.createReachableFieldFrom(baseTableName, fieldName))
        .map(this.schemaResolver::getTableAndField)
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Creates the SQL aggregation of an aggregated element on the given fields.
   */
  protected ISqlAggregation resolveSqlAggregation(IAggregatedElement agg, List<ReferencedSqlField> tableFields) {
    final List<ISqlFieldDescription> fields = tableFields.stream()
        .map(ReferencedSqlField::getField)
        .collect(Collectors.toUnmodifiableList());
    // The function is chosen per aggregation by the injected resolver. The output type comes from
    // the aggregated element itself.
    return this.sqlFunctionResolver.apply(agg)
        .createAggregation(fields, AggregationUtil.resolveOutputType(agg));
  }

  /**
   * Returns the query fields of each external column of a table field, under the alias of its
   * table.
   */
  protected List<SqlQueryTableField> resolveQueryTableFields(ReferencedSqlField tableField) {
    // The alias comes from the referenced table, so each occurrence of a table gets its own alias.
    // The data table is looked up by actual name.
    final SanitizedTableIdentifier tableAlias =
        this.schemaResolver.getSchema().getReferencedTableAlias(tableField.getTable());
    final ISqlDataTable table = this.schemaResolver.getTable(tableField.getTable().getActualTableName());
    final ISqlFieldDescription field = tableField.getField();
    // There is one query field per external column, and all of them carry the type of the table
    // field.
    return field.getExternalColumns().stream()
        .map(externalColumn -> SqlQueryTableField.of(table, tableAlias, externalColumn, field.getType()))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * @return whether the field, reached from the base table of the query, belongs to the table
   */
  protected boolean isInTable(FieldPath field, ISqlDataTable table) {
    // Tables are compared by name, not by identity.
    return this.schemaResolver.getTable(this.baseTable, field.getPath()).getName().equals(table.getName());
  }

  /**
   * @return whether the field, reached from the base table of the query, belongs to the table
   */
  protected boolean isInTable(AliasedField field, ISqlDataTable table) {
    return isInTable(field.getFieldPath(), table);
  }
}

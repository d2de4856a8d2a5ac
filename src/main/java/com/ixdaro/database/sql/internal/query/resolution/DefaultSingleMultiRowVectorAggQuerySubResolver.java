package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.resolution.QueryResolutionUtil;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.selsaren.condition.impl.BaseConditions;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Default sub resolver for the {@link ISingleMultiRowVectorAggQuerySubResolver} operation.
 *
 * <p>It does no optimizations, but can handle all kinds of queries.
 *
 * @see ISqlFlavor
 */
public class DefaultSingleMultiRowVectorAggQuerySubResolver extends AMultiRowVectorSubResolver
    implements ISingleMultiRowVectorAggQuerySubResolver {

  protected DefaultSingleMultiRowVectorAggQuerySubResolver(
      ISqlFlavor sqlFlavor,
      SqlDatabaseEntityResolver schemaResolver) {
    super(sqlFlavor, schemaResolver);
  }

  @Override
  public boolean canResolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable vectorTable) {
    // Always claims the query, so this resolver works as the fallback whatever the query's shape.
    return true;
  }

  @Override
  public QueryPart resolve(UnifiedApiQuery query, SqlUnnestedVectorDataTable vectorTable) {
    return new QueryPartResolution(query, vectorTable).resolve();
  }

  /**
   * Builds the outer query, which groups the rows of the unnested inner query back together and
   * aggregates them per index value.
   */
  private class QueryPartResolution extends AMultiRowVectorQueryPartResolution {

    final SqlUnnestedVectorDataTable vectorTable;

    protected QueryPartResolution(UnifiedApiQuery query, SqlUnnestedVectorDataTable vectorTable) {
      super(DefaultSingleMultiRowVectorAggQuerySubResolver.this.sqlFlavor,
          DefaultSingleMultiRowVectorAggQuerySubResolver.this.schemaResolver, query);
      this.vectorTable = vectorTable;
    }

    @Override
    protected QueryPart resolve() {
      // Resolve the table of interest by looking at the join tree of the query.
      final ReferencedTable vectorReferencedTable =
          QueryResolutionUtil.findMultiRowVectorTable(joinTree, this.vectorTable.getName());

      // The index column is looked up on the referenced table from the join tree, so its field
      // path matches the one the inner query registers in its model.
      final ReachableField indexField = vectorReferencedTable.getField(vectorTable.getIndexColumn().getName());

      // Create the index column to re-aggregate (and thus extract unique) the rows based on the index column.
      final AliasedField indexWithAlias = AliasedField.create(indexField.getFieldName(), indexField.toFieldPath());

      // Unnested inner query: the rows are flattened (i.e. '1 input row / row in array in a vector column'), so to evaluate
      // expressions we must first construct the row, aggregate them by their index, and apply the query operators on this construct.
      final QueryPart innerQuery = new UnnestedQueryPartResolution(this.query, this.vectorTable, indexWithAlias)
          .resolve().reAlias(SUB_TABLE_ALIAS_AGG_VECTOR);

      // A special field for the index column, found from the reconstructed inner query.
      final SqlQueryTableField indexQueryTableField = SqlQueryTableField.of(vectorTable,
          innerQuery.alias(), vectorTable.getIndexColumn());

      // Creates an expression provider that transforms the selection fields of the query.
      // it simply wraps an array_agg over all selection fields, and return the 1st element.
      final ArrayAggSelectFieldTransformer selectFieldTransformer = new ArrayAggSelectFieldTransformer(
          SUB_TABLE_ALIAS_AGG_VECTOR, wrapExpressionProviderFactoryWithNull(indexQueryTableField),
          SINGLE_VALUE_PROVIDER);

      // Transform all the select fields of the query with the special provider to wrap all expressions
      // within the aggregation.
      final List<ISqlSelectField> wrappingSelectFields =
          this.query.getSelectionFields().stream().map(f -> resolveFieldFromSubQueryPart(f, innerQuery))
              .flatMap(Collection::stream).map(selectFieldTransformer)
              .collect(Collectors.toList());

      // Transform all the aggregated fields from the inner query the same way as the select fields.
      final List<ISqlSelectField> wrappingAggFields =
          this.query.getAggregations().stream().map(agg -> {
            // Each aggregation is read back from the inner query's model and wrapped again, and
            // the wrapped fields are registered under the same aggregation so later lookups
            // resolve to the outer columns.
            final List<ISqlSelectField> innerAggFields = innerQuery.getModel().getAggregatedFields(agg);
            final List<ISqlSelectField> arrayAggs =
                innerAggFields.stream().map(selectFieldTransformer).collect(Collectors.toUnmodifiableList());
            this.queryPartModelBuilder.addAggregatedField(agg, arrayAggs);
            return arrayAggs;
          }).flatMap(Collection::stream).collect(Collectors.toUnmodifiableList());

      // Now add the aggregation fields AFTER the select fields (so to keep a correct order for the query)
      wrappingSelectFields.addAll(wrappingAggFields);

      // Get the grouping fields from the inner query and replace them by a new reference to the
      // re-constructed inner query.
      final List<ISqlField> wrappingGroupingFields =
          this.query.getGroupByFields().stream().map(f -> {
            // Takes only the first selection field of each group-by field, so every grouping field
            // must be registered in the inner model with at least one selection field, or get(0)
            // throws.
            final SqlSelectionField subSelectField = innerQuery.getModel().getSelectionField(f).get(0);
            return subSelectField.getField().deriveWrappingQueryField(innerQuery.alias(), subSelectField.getAlias());
          }).collect(Collectors.toUnmodifiableList());

      // build the query.
      final SqlQuery sqlQuery =
          SqlQuery.builder().alias(null) // we'll reAlias this at last
              .selectFields(wrappingSelectFields)
              .groupingFields(wrappingGroupingFields)
              .baseTable(innerQuery.getSqlQuery())
              .joins(List.of())
              // The condition (if any) is applied on the inner query
              .condition(BaseConditions.TRUE)
              // The limit is applied on this wrapping query
              .resultLimit(this.query.getResultsLimit())
              // The distinct (if any) is applied on both the inner and the wrapping query
              .distinct(this.query.isDistinct()).build();

      // The outer alias stays null here and is set later by the caller with reAlias.
      return this.getQueryWithModel(sqlQuery);
    }
  }

  /**
   * Builds the inner query over the unnested table: one row per vector element, grouped by the
   * query's grouping fields plus the element index.
   */
  private class UnnestedQueryPartResolution extends AMultiRowVectorQueryPartResolution {

    /**
     * Inner vector of interest.
     */
    private final SqlUnnestedVectorDataTable vectorTable;
    /**
     * Aliased field pointing to the index column.
     */
    private final AliasedField aliasedIndex;

    private UnnestedQueryPartResolution(UnifiedApiQuery query,
        SqlUnnestedVectorDataTable vectorTable,
        AliasedField aliasedIndex) {
      super(DefaultSingleMultiRowVectorAggQuerySubResolver.this.sqlFlavor,
          DefaultSingleMultiRowVectorAggQuerySubResolver.this.schemaResolver, query);
      this.vectorTable = vectorTable;
      this.aliasedIndex = aliasedIndex;
    }

    @Override
    protected QueryPart resolve() {
      // Resolved the same way as in the outer resolution, so both query parts refer to the same
      // vector table alias.
      final ReferencedTable vectorReferencedTable =
          QueryResolutionUtil.findMultiRowVectorTable(joinTree, vectorTable.getName());

      final SanitizedTableIdentifier vectorTableAlias =
          this.schemaResolver.getSchema().getReferencedTableAlias(vectorReferencedTable);

      final SanitizedColumnIdentifier externalIndexName =
          new SanitizedColumnIdentifier(vectorTable.getIndexColumn().getExternalColumn().getName());

      final SqlQueryField indexQueryField = new SqlQueryField(vectorTableAlias, externalIndexName);

      // Assemble the selecting fields, includes:
      // - A field for the index
      // - All fields from the query
      final List<ISqlSelectField> selectFields =
          this.resolveSelectFields(this.query.getSelectionFields(),
              this.query.getGroupByFields().isEmpty());
      // Aggregated fields come after the selection fields, and the index comes last, which fixes
      // the column order the outer query reads.
      selectFields.addAll(this.resolveAggregatedFields(this.query.getAggregations()));

      final SqlSelectionField indexSelectionField = new SqlSelectionField(
          new SqlColumnReference(externalIndexName),
          indexQueryField,
          externalIndexName);

      // Add the index column to the select fields.
      selectFields.add(indexSelectionField);
      // Add the selection field to the returning model of this query part.
      this.queryPartModelBuilder.addSelectionField(this.aliasedIndex, List.of(indexSelectionField));

      // define the from clause
      final SqlTable baseTable = new SqlTable(this.schemaResolver.getTable(this.query.getBaseTableName()),
          this.schemaResolver.getSchema().getReferencedTableAlias(this.joinTree.getTable()));
      // inner joins
      final List<SqlQueryJoin> joins = this.getQueryJoins();

      // The grouping fields contains the grouping of the query + the index.
      final List<ISqlField> groupingFields = this.resolveGroupingFields();
      // Grouping by the index as well keeps one row per vector element per group, so the outer
      // query can gather the elements back by index.
      groupingFields.add(indexQueryField);

      // build the query.
      final SqlQuery sqlQuery = SqlQuery
          .builder()
          .alias(null) // will be reAliased at last
          .selectFields(selectFields)
          .groupingFields(groupingFields)
          .baseTable(baseTable)
          .joins(joins)
          .condition(this.query.getCondition())
          // No limit, all rows have to be considered for the Array_agg, the limit will be applied in the next query part resolution.
          .resultLimit(0)
          .distinct(this.query.isDistinct())
          .build();
      // The outer resolution reAliases this result to the sub-table alias before using it.
      return this.getQueryWithModel(sqlQuery);
    }
  }
}

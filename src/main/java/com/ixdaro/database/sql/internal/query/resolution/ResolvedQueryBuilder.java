package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.AggregateTableQueryOptimizer;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ReferencedSqlField;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.pivot.agg.IAggregatedElement;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Contains methods to create a {@link ResolvedQuery}. */
public class ResolvedQueryBuilder {

  /** Schema resolver to map names of the query to table names. */
  private final SqlDatabaseEntityResolver schemaResolver;

  /** Dictionary resolver to get the dictionary of fields. */
  private final IDictionaryResolver dictionaryResolver;

  /** Resolver to find aggregation function. */
  private final Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver;

  /**
   * Builds a {@link ResolvedQueryBuilder}.
   *
   * @param schemaResolver Schema resolver to map names of the query to table names.
   * @param dictionaryResolver Dictionary resolver to get the dictionary of fields.
   * @param sqlFunctionResolver Resolver to find aggregation function.
   */
  public ResolvedQueryBuilder(
      SqlDatabaseEntityResolver schemaResolver,
      IDictionaryResolver dictionaryResolver,
      Function<IAggregatedElement, ISqlAggregationFunction> sqlFunctionResolver) {
    this.schemaResolver = schemaResolver;
    this.dictionaryResolver = dictionaryResolver;
    this.sqlFunctionResolver = sqlFunctionResolver;
  }

  /**
   * Creates a {@link ResolvedQuery} from the {@link QueryPart}.
   *
   * @param originalQuery Query that the user requested.
   * @param optimizedQuery Query that has been optimized.
   * @param queryPart {@link QueryPart} created with this query.
   * @param aggregateTable {@link InternalAggregateTable} used to create the query.
   * @return The {@link ResolvedQuery} object.
   */
  public ResolvedQuery toResolvedQuery(
      UnifiedApiQuery originalQuery,
      UnifiedApiQuery optimizedQuery,
      QueryPart queryPart,
      @Nullable InternalAggregateTable aggregateTable) {
    // With no aggregate table the optimized query is resolved on its own; otherwise the result
    // must still be shaped by the original query, so both queries are passed on.
    if (aggregateTable == null) {
      return new TransformPartToResolvedQueryOperation(optimizedQuery).transform(queryPart);
    } else {
      return new TransformPartToResolvedQueryOperationWithAggregateTable(
              optimizedQuery, originalQuery, aggregateTable)
          .transform(queryPart);
    }
  }

  /**
   * A query counts as aggregate only when it has at least one aggregation; group-by fields alone
   * do not make it one.
   */
  private static boolean isAggregateQuery(UnifiedApiQuery query) {
    return query.getAggregations().size() > 0;
  }

  /**
   * Resolves a query that was rewritten to read from an aggregate table, so fields and
   * aggregations come from the original query and are mapped onto the aggregate table's columns.
   */
  private class TransformPartToResolvedQueryOperationWithAggregateTable
      extends AResultModelCreationOperation {

    private final UnifiedApiQuery originalQuery;
    private final InternalAggregateTable aggregateTable;

    protected TransformPartToResolvedQueryOperationWithAggregateTable(
        UnifiedApiQuery query,
        UnifiedApiQuery originalQuery,
        InternalAggregateTable aggregateTable) {
      super(query);
      this.originalQuery = originalQuery;
      this.aggregateTable = aggregateTable;
    }

    /**
     * Maps a field of the original query to the matching group-by field of the aggregate table and
     * keeps the alias the user asked for, so the result still carries the original names.
     */
    private AliasedField translate(AliasedField aliasedField) {
      return AliasedField.create(
          aliasedField.getAlias(),
          aggregateTable.getGroupByFields().get(aliasedField.getFieldPath()));
    }

    /**
     * Iterates the original query's selection fields, not the optimized ones, so result columns
     * keep the order and aliases the user requested.
     */
    @Override
    protected List<SqlResolvedSelectionField> getSqlResolvedSelectionFields(
        QueryPart queryPart) {
      return originalQuery.getSelectionFields().stream()
          .map(
              aliasedField -> getSqlResolvedSelectionFieldFromQueryPart(queryPart, aliasedField))
          .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Type, dictionary and reader come from the origin base table, while the SQL columns come from
     * the aggregate table's translated field, so values are read back as the base table would
     * expose them.
     */
    protected SqlResolvedSelectionField getSqlResolvedSelectionFieldFromQueryPart(
        QueryPart queryPart, AliasedField originalField) {
      ReachableField originalReachableField =
          new ReachableField(
              aggregateTable.getOriginBaseTableName(), originalField.getFieldPath());

      ReferencedSqlField tableField =
          schemaResolver.getTableAndField(originalReachableField);

      ISqlFieldDescription fieldDescription = tableField.getField();
      IWritableDictionary<Object> fieldDictionary =
          ResolvedQueryBuilder.this.dictionaryResolver.getDictionary(originalReachableField);

      AliasedField translatedField = translate(originalField);
      List<SqlSelectionField> sqlSelectionFields =
          queryPart.getModel().getSelectionField(translatedField);
      List<SqlColumn> sqlColumns =
          sqlSelectionFields.stream()
              .map(
                  selectField ->
                      new SqlColumn(selectField.getReference(), fieldDescription.getType()))
              .collect(Collectors.toUnmodifiableList());
      return new SqlResolvedSelectionField(
          originalField.getAlias(),
          fieldDescription.getType(),
          fieldDictionary,
          sqlColumns,
          fieldDescription.getCustomReaderCreator());
    }

    /**
     * Each aggregation of the original query is rebuilt against the origin base table to get its
     * function and expected types, and its columns are read from the aggregate table's selected
     * fields.
     */
    @Override
    protected List<SqlResolvedAggregatedElement> getSqlResolvedAggregatedElements(
        QueryPart queryPart) {
      return originalQuery.getAggregations().stream()
          .map(
              originalAgg -> {
                List<ReferencedSqlField> tableFields =
                    getAggTableFields(originalAgg, aggregateTable.getOriginBaseTableName());
                ISqlAggregation sqlAggregation = resolveSqlAggregation(originalAgg, tableFields);

                List<ISqlSelectField> selectFields =
                    getSqlSelectedFieldsOfAggregatedElement(originalAgg, queryPart);

                List<IFieldType> expectedColumnTypes =
                    this.getExpectedTypesOfAggregatedElement(tableFields, sqlAggregation);

                List<SqlColumn> sqlColumns = getSqlColumns(selectFields, expectedColumnTypes);

                // The reader creator is left null, so no custom reader is attached to aggregated
                // elements.
                return new SqlResolvedAggregatedElement(
                    originalAgg, sqlAggregation, sqlColumns, null);
              })
          .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Gets the list of {@link ISqlSelectField} created for the given aggregated element. This list
     * contains the columns that need to be populated in the innermost query to get the data
     * required for the aggregation function.
     *
     * @param originalAgg The aggregated element to get the columns for.
     * @param queryPart The {@link QueryPart} whose model holds the selected fields.
     * @return The list of {@link ISqlSelectField} for that aggregated element.
     */
    private List<ISqlSelectField> getSqlSelectedFieldsOfAggregatedElement(
        IAggregatedElement originalAgg, QueryPart queryPart) {
      // For an aggregate query the original aggregation maps to aggregations of the aggregate
      // table; otherwise it maps to plain selection fields of that table, which hold the
      // pre-aggregated values.
      if (ResolvedQueryBuilder.isAggregateQuery(query)) {
        return AggregateTableQueryOptimizer.aggElements(originalAgg, aggregateTable).stream()
            .map(agg -> queryPart.getModel().getAggregatedFields(agg))
            .flatMap(Collection::stream)
            .collect(Collectors.toUnmodifiableList());
      } else {
        List<AliasedField> aggTableAliasedFields =
            AggregateTableQueryOptimizer.aggToSelectionFields(originalAgg, aggregateTable);
        return aggTableAliasedFields.stream()
            .map(field -> queryPart.getModel().getSelectionField(field))
            .flatMap(Collection::stream)
            .collect(Collectors.toUnmodifiableList());
      }
    }

    /**
     * Gets the list of types of the expressions of an aggregation function.
     *
     * @param tableFields List of db columns used to do the aggregation function.
     * @param sqlAggregation Aggregation to get the elements of.
     * @return The list of types used for the aggregation function.
     */
    private List<IFieldType> getExpectedTypesOfAggregatedElement(
        List<ReferencedSqlField> tableFields, ISqlAggregation sqlAggregation) {
      // Columns are resolved against the base-table fields, so the expected types follow the
      // original aggregation rather than the aggregate table's columns.
      List<SqlQueryTableField> sqlQueryColumns =
          tableFields.stream()
              .map(this::resolveQueryTableFields)
              .flatMap(Collection::stream)
              .collect(Collectors.toUnmodifiableList());

      return sqlAggregation.getSqlAggregationElements(sqlQueryColumns).stream()
          .map(SqlAggregationElement::getExpectedType)
          .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Maps the selected fields <code>selectFields</code> and expected types <code>
     * expectedColumnTypes</code> into a list of columns.
     *
     * @param selectFields List of fields for which the data is requested.
     * @param expectedColumnTypes List of expected types for the columns.
     * @return The list of columns for the given selected fields and expected types.
     */
    private List<SqlColumn> getSqlColumns(
        List<ISqlSelectField> selectFields, List<IFieldType> expectedColumnTypes) {
      // Columns are paired by position, so the two lists must line up one to one; a mismatch means
      // the aggregate table does not provide what the aggregation expects, and it fails instead of
      // pairing values with the wrong types.
      if (selectFields.size() != expectedColumnTypes.size()) {
        throw new IxdaRoRuntimeException(
            "Size cannot be different between query field "
                + selectFields
                + " and expected types "
                + expectedColumnTypes);
      }

      List<SqlColumn> sqlColumns = new ArrayList<>();

      for (int i = 0; i < expectedColumnTypes.size(); i++) {
        SqlColumn sqlColumn =
            new SqlColumn(selectFields.get(i).getReference(), expectedColumnTypes.get(i));
        sqlColumns.add(sqlColumn);
      }

      return sqlColumns;
    }
  }

  /**
   * Resolves a query read directly from its own tables, with no aggregate-table translation.
   */
  private class TransformPartToResolvedQueryOperation extends AResultModelCreationOperation {

    protected TransformPartToResolvedQueryOperation(UnifiedApiQuery query) {
      super(query);
    }

    @Override
    protected List<SqlResolvedAggregatedElement> getSqlResolvedAggregatedElements(
        QueryPart queryPart) {
      // Aggregations are taken from the query part's model, so only those the SQL query actually
      // computes are resolved.
      return queryPart.getModel().getAggregatedElements().stream()
          .map(
              agg -> {
                List<ReferencedSqlField> tableFields = getAggTableFields(agg);
                ISqlAggregation sqlAggregation = resolveSqlAggregation(agg, tableFields);

                List<ISqlSelectField> selectFields =
                    queryPart.getModel().getAggregatedFields(agg);

                return getSqlResolvedAggregatedElement(
                    agg, sqlAggregation, tableFields, selectFields);
              })
          .collect(Collectors.toList());
    }

    @Override
    protected List<SqlResolvedSelectionField> getSqlResolvedSelectionFields(
        QueryPart queryPart) {

      return query.getSelectionFields().stream()
          .map(
              aliasedField -> getSqlResolvedSelectionFieldFromQueryPart(queryPart, aliasedField))
          .collect(Collectors.toUnmodifiableList());
    }

    /**
     * The table field and the dictionary are looked up by the same reachable field, so the column
     * type and the decoding dictionary always match.
     */
    protected SqlResolvedSelectionField getSqlResolvedSelectionFieldFromQueryPart(
        QueryPart queryPart, AliasedField aliasedField) {
      List<SqlSelectionField> sqlSelectionFields =
          queryPart.getModel().getSelectionField(aliasedField);

      ReferencedSqlField tableField =
          schemaResolver.getTableAndField(toReachableField(aliasedField));

      ISqlFieldDescription fieldDescription = tableField.getField();
      IWritableDictionary<Object> fieldDictionary =
          ResolvedQueryBuilder.this.dictionaryResolver.getDictionary(
              toReachableField(aliasedField));

      List<SqlColumn> sqlColumns =
          sqlSelectionFields.stream()
              .map(
                  selectField ->
                      new SqlColumn(selectField.getReference(), fieldDescription.getType()))
              .collect(Collectors.toUnmodifiableList());
      return new SqlResolvedSelectionField(
          aliasedField.getAlias(),
          fieldDescription.getType(),
          fieldDictionary,
          sqlColumns,
          fieldDescription.getCustomReaderCreator());
    }
  }

  private abstract class AResultModelCreationOperation extends ASingleQueryOperation {

    /**
     * Selection fields are resolved before aggregations; both feed a single result model bound to
     * the query part's SQL.
     */
    public ResolvedQuery transform(QueryPart queryPart) {
      List<SqlResolvedSelectionField> selectionFields = getSqlResolvedSelectionFields(queryPart);
      List<SqlResolvedAggregatedElement> aggregatedElements =
          getSqlResolvedAggregatedElements(queryPart);

      SqlResultModel model = toModel(selectionFields, aggregatedElements);
      return new ResolvedQuery(model, queryPart.getSqlQuery());
    }

    protected abstract List<SqlResolvedSelectionField> getSqlResolvedSelectionFields(
        QueryPart queryPart);

    protected abstract List<SqlResolvedAggregatedElement> getSqlResolvedAggregatedElements(
        QueryPart queryPart);

    protected AResultModelCreationOperation(UnifiedApiQuery query) {
      super(
          query,
          ResolvedQueryBuilder.this.schemaResolver,
          ResolvedQueryBuilder.this.sqlFunctionResolver);
    }

    /**
     * Creates a {@link SqlResultModel} from a list of selected fields <code>selectionFields</code>
     * and related aggregate functions <code>aggregatedElements</code>.
     *
     * @param selectionFields List of {@link SqlResolvedSelectionField} created for the {@link
     *     #query}.
     * @param aggregatedElements List of {@link SqlResolvedAggregatedElement} created for the {@link
     *     #query}.
     * @return The {@link SqlResultModel} needed to read properly the result of the {@link #query}.
     */
    protected SqlResultModel toModel(
        List<SqlResolvedSelectionField> selectionFields,
        List<SqlResolvedAggregatedElement> aggregatedElements) {
      // Several resolved fields may share a column, so references are deduplicated first; without
      // distinct, toMap would throw on the duplicate key.
      Map<SqlColumnReference, SqlColumnResultReference> referenceToResultReference =
          Stream.concat(selectionFields.stream(), aggregatedElements.stream())
              .map(ISqlResolvedField::getSqlColumns)
              .flatMap(Collection::stream)
              .map(SqlColumn::getReference)
              .distinct()
              .collect(
                  Collectors.toMap(
                      r -> r, ref -> new SqlColumnResultReference(ref.getReference())));

      return SqlResultModel.builder()
          .selectionFields(selectionFields)
          .aggregatedElements(aggregatedElements)
          .referenceToResultReference(referenceToResultReference)
          .build();
    }

    protected SqlResolvedAggregatedElement getSqlResolvedAggregatedElement(
        IAggregatedElement agg,
        ISqlAggregation sqlAggregation,
        List<ReferencedSqlField> tableFields,
        List<ISqlSelectField> selectFields) {
      List<SqlQueryTableField> sqlQueryColumns =
          tableFields.stream()
              .map(this::resolveQueryTableFields)
              .flatMap(Collection::stream)
              .collect(Collectors.toUnmodifiableList());

      List<SqlAggregationElement> expressions =
          sqlAggregation.getSqlAggregationElements(sqlQueryColumns);

      // Each aggregation expression is read from the select field at the same index, so a size
      // mismatch is rejected rather than read with shifted types.
      if (selectFields.size() != expressions.size()) {
        throw new IxdaRoRuntimeException(
            "Size cannot be different between query field "
                + selectFields
                + " and expression "
                + expressions);
      }

      List<SqlColumn> sqlColumns = new ArrayList<>();
      for (int i = 0; i < expressions.size(); i++) {
        SqlColumn sqlColumn =
            new SqlColumn(selectFields.get(i).getReference(), expressions.get(i).getExpectedType());
        sqlColumns.add(sqlColumn);
      }

      return new SqlResolvedAggregatedElement(agg, sqlAggregation, sqlColumns, null);
    }
  }
}

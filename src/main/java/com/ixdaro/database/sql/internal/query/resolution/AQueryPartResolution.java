package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.RelationshipOptionality;
import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.query.resolution.JoinTreeEdge;
import com.ixdaro.database.commons.internal.query.resolution.JoinTreeNode;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.SqlAggregationElement;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlEqualsPredicate;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ReferencedSqlField;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stateful resolution of a query into a {@link QueryPart}: it resolves the fields, aggregations,
 * groupings and joins of the query against the schema, and records in the model of the part
 * which columns hold each of them.
 * Each query to resolve should have its own instance.
 */
public abstract class AQueryPartResolution extends ASingleQueryOperation {

  /** The SQL flavor in which the query is built. */
  protected final ISqlFlavor sqlFlavor;

  /** The tables the query needs, joined from its base table. */
  protected final JoinTreeNode joinTree;

  /** Collects the columns of each field and aggregation of the built part. */
  protected final QueryPart.QueryPartModelBuilder queryPartModelBuilder = new QueryPart.QueryPartModelBuilder();

  /** Gives the columns of the built query their aliases. */
  protected final ColumnAliasGenerator aliasGenerator = new ColumnAliasGenerator();

  /**
   * Aggregation functions are resolved through the flavor. The join tree is computed once here, so
   * the tables this instance joins are fixed at construction.
   */
  protected AQueryPartResolution(
      ISqlFlavor sqlFlavor,
      SqlDatabaseEntityResolver schemaResolver,
      UnifiedApiQuery query) {
    super(query, schemaResolver, sqlFlavor::resolveAggregationFunction);
    this.sqlFlavor = sqlFlavor;
    this.joinTree = query.resolveQueryTables(schemaResolver);
  }

  /**
   * Resolves the query.
   *
   * @return the part querying the data
   */
  protected abstract QueryPart resolve();

  /**
   * Wraps the query with the model collected so far.
   */
  protected QueryPart getQueryWithModel(SqlQuery sqlQuery) {
    // The model holds only what was recorded before this call. Fields resolved afterwards are not
    // in it.
    return new QueryPart(sqlQuery, this.queryPartModelBuilder.build());
  }

  /**
   * Resolves the selected fields, in order, and records them in the model.
   *
   * @param fields           the fields to select
   * @param implicitGrouping whether the query has no explicit grouping
   * @return a mutable list of the select fields
   */
  protected List<ISqlSelectField> resolveSelectFields(List<AliasedField> fields, boolean implicitGrouping) {
    // Field order is kept. A field with several external columns expands into several select
    // fields, flattened in order.
    return fields.stream()
        .map(field -> resolveSelectField(field, implicitGrouping))
        .flatMap(Collection::stream)
        .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Resolves a selected field into one select field per external column, and records them in the
   * model.
   *
   * @param field            the field to select
   * @param implicitGrouping whether the query has no explicit grouping
   * @return a mutable list of the select fields
   */
  protected List<ISqlSelectField> resolveSelectField(AliasedField field, boolean implicitGrouping) {
    // There is one selection field per external column, each with its own generated alias, all
    // recorded under the same field.
    final List<SqlSelectionField> selectionFields =
        SqlGenerationUtil.getSqlField(toReachableField(field), this.schemaResolver).stream()
            .map(sqlField -> toSelectionField(field, sqlField))
            .collect(Collectors.toUnmodifiableList());
    // The model keeps the unmodifiable list. The caller gets a copy, so appending to it does not
    // change the model.
    this.queryPartModelBuilder.addSelectionField(field, selectionFields);
    return new ArrayList<>(selectionFields);
  }

  /**
   * Selects a field of a sub-query part through the alias of that part, and records it in the
   * model.
   *
   * @param field    the field, as registered in the model of the sub-query part
   * @param subQuery the sub-query part, with an alias
   * @return a mutable list of the select fields
   */
  protected List<ISqlSelectField> resolveFieldFromSubQueryPart(AliasedField field, QueryPart subQuery) {
    // A wrapping query cannot select a column its sub-query does not expose, so this fails before
    // any SQL is built.
    final List<SqlSelectionField> innerFields = subQuery.getModel().getSelectionField(field);
    if (innerFields == null) {
      throw new IllegalStateException("The field " + field + " is not selected by the sub-query " + subQuery.alias());
    }
    // Each inner column is re-read through the sub-query alias and its inner alias, then given a
    // new alias in this query.
    final List<SqlSelectionField> selectionFields = innerFields.stream()
        .map(inner -> toSelectionField(
            field,
            inner.getField().deriveWrappingQueryField(subQuery.alias(), inner.getAlias())))
        .collect(Collectors.toUnmodifiableList());
    this.queryPartModelBuilder.addSelectionField(field, selectionFields);
    return new ArrayList<>(selectionFields);
  }

  private SqlSelectionField toSelectionField(AliasedField field, ISqlField sqlField) {
    final ColumnAliasGenerator.AliasAndReference aliasAndRef =
        this.aliasGenerator.generateAliasAndReference(field.getAlias());
    return new SqlSelectionField(aliasAndRef.getReference(), sqlField, aliasAndRef.getAlias());
  }

  /**
   * Resolves the aggregations into the SQL expressions computing them, and records them in the
   * model.
   *
   * @param aggregations the aggregations of the query
   * @return a mutable list of the aggregated fields
   */
  protected List<ISqlSelectField> resolveAggregatedFields(List<IAggregatedElement> aggregations) {
    final List<ISqlSelectField> result = new ArrayList<>();
    for (final IAggregatedElement agg : aggregations) {
      // Pseudo fields are already left out, so an aggregation such as COUNT may get an empty list
      // here.
      final List<ReferencedSqlField> tableFields = getAggTableFields(agg);
      final ISqlAggregation sqlAggregation = resolveSqlAggregation(agg, tableFields);
      final List<SqlQueryTableField> queryFields = tableFields.stream()
          .map(this::resolveQueryTableFields)
          .flatMap(Collection::stream)
          .collect(Collectors.toUnmodifiableList());
      final List<ISqlSelectField> aggFields = new ArrayList<>();
      // An aggregation may yield several elements. Each becomes its own column with an alias
      // derived from the aggregation name, and all are recorded together under the aggregation.
      for (final SqlAggregationElement element : sqlAggregation.getSqlAggregationElements(queryFields)) {
        final ColumnAliasGenerator.AliasAndReference aliasAndRef =
            this.aliasGenerator.generateAliasAndReference(agg.getName());
        aggFields.add(new SqlAggregatedField(
            aliasAndRef.getReference(),
            element.getExpectedType(),
            element.getExpressionProvider(),
            element.getQueryFields(),
            aliasAndRef.getAlias()));
      }
      this.queryPartModelBuilder.addAggregatedField(agg, aggFields);
      result.addAll(aggFields);
    }
    return result;
  }

  /**
   * @return a mutable list of the fields to group by, one per external column of the group-by
   *     fields of the query
   */
  protected List<ISqlField> resolveGroupingFields() {
    // Grouping follows the order of the group-by fields, each expanded into its external columns.
    return this.query.getGroupByFields().stream()
        .map(field -> SqlGenerationUtil.getSqlField(toReachableField(field), this.schemaResolver))
        .flatMap(Collection::stream)
        .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * @return the joins of the tables of the join tree, each table joined after the one it is
   *     joined from
   */
  protected List<SqlQueryJoin> getQueryJoins() {
    return toQueryJoins(this.joinTree);
  }

  /**
   * The walk is depth-first pre-order: the join to a target comes before the joins from it, so
   * every join's source alias is already introduced. With A->B->C and A->D the order is A-B, B-C,
   * A-D.
   */
  private List<SqlQueryJoin> toQueryJoins(JoinTreeNode root) {
    final SanitizedTableIdentifier rootTableAlias = this.schemaResolver.getSchema().getReferencedTableAlias(root.getTable());
    final List<SqlQueryJoin> queryJoins = new ArrayList<>();
    for (final JoinTreeEdge target : root.getJoinTargets()) {
      final JoinTreeNode targetNode = target.getTargetTable();
      // Joins in this tree are expected to be SqlJoin. Any other kind throws ClassCastException
      // here.
      final SqlJoin join = (SqlJoin) target.getJoin();
      final SanitizedTableIdentifier targetTableAlias =
          this.schemaResolver.getSchema().getReferencedTableAlias(targetNode.getTable());
      // There is one equality condition per field mapping of the join.
      final List<SqlEqualsPredicate> conditions = join.getFieldMappings().stream()
          .map(m -> toJoinConditionWithNormalTarget(rootTableAlias, targetTableAlias, join, m))
          .collect(Collectors.toUnmodifiableList());
      queryJoins.add(new SqlQueryJoin(
          toJoinType(join.getTargetOptionality()),
          rootTableAlias,
          new SqlTable(getSqlDataTable(targetNode.getTable()), targetTableAlias),
          conditions));
      queryJoins.addAll(toQueryJoins(targetNode));
    }
    return queryJoins;
  }

  /**
   * @return the condition joining a column of the source table to the mapped column of the
   *     target table
   */
  protected SqlEqualsPredicate toJoinConditionWithNormalTarget(
      SanitizedTableIdentifier sourceTableAlias,
      SanitizedTableIdentifier targetTableAlias,
      SqlJoin join,
      ITableJoin.FieldMapping mapping) {
    return new SqlEqualsPredicate(
        SqlQueryTableField.of(SqlGenerationUtil.getSourceSqlColumn(this.schemaResolver, join, mapping), sourceTableAlias),
        SqlQueryTableField.of(SqlGenerationUtil.getTargetSqlColumn(this.schemaResolver, join, mapping), targetTableAlias));
  }

  /**
   * A mandatory target is joined with an inner join, an optional one with a left outer join.
   */
  protected static JoinType toJoinType(RelationshipOptionality targetOptionality) {
    // Anything other than MANDATORY, null included, gives a left outer join, which keeps source
    // rows that have no match.
    return targetOptionality == RelationshipOptionality.MANDATORY ? JoinType.INNER : JoinType.LEFT_OUTER;
  }

  /**
   * @return the data table a referenced table stands for
   */
  protected ISqlDataTable getSqlDataTable(ReferencedTable table) {
    // The lookup goes by actual table name, not alias, so one table referenced under several
    // aliases maps to the same data table.
    return this.schemaResolver.getTable(table.getActualTableName());
  }

  /**
   * @return whether the field, reached from the base table, belongs to a multi row vector table
   */
  protected boolean isInUnnestedVectorTable(AliasedField field) {
    // The table is found by following the field path from the base table.
    return this.schemaResolver.getTable(this.baseTable, field.getFieldPath().getPath())
        instanceof SqlUnnestedVectorDataTable;
  }

  /**
   * @return whether one of the fields the aggregation reads belongs to a multi row vector table
   */
  protected boolean isInUnnestedVectorTable(IAggregatedElement agg) {
    // An aggregation reading no table field, such as COUNT alone, gives false.
    return getAggTableFields(agg).stream()
        .anyMatch(field -> getSqlDataTable(field.getTable()) instanceof SqlUnnestedVectorDataTable);
  }

  /**
   * @return whether the field is reached through at least one join
   */
  protected boolean hasJoinPath(AliasedField field) {
    // An empty path means the field belongs to the base table itself.
    return !field.getFieldPath().getPath().isEmpty();
  }
}

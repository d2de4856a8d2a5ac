package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlEqualsPredicate;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resolves aggregate queries reading several multi row vector tables, or aggregating fields of a
 * multi row vector table and of other tables: the aggregations of each multi row vector table are
 * computed in their own sub-query, those on the other tables in a flat sub-query, all grouped by
 * the group-by fields of the query, and the sub-queries are joined on these fields.
 */
public class CompositeAggQueryMultiRowSubVectorSubResolver extends AMultiRowVectorSubResolver {

  /** Prefix of the aliases of the sub-queries. */
  private static final String PART_ALIAS_PREFIX = "part_";

  /** Resolver of the sub-query of the aggregations on tables that are not multi row vectors. */
  private final FlatQuerySubResolver flatResolver;

  /** Resolver of the sub-query of the aggregations on one multi row vector table. */
  private final ISingleMultiRowVectorAggQuerySubResolver singleVectorResolver;

  public CompositeAggQueryMultiRowSubVectorSubResolver(
      ISqlFlavor sqlFlavor,
      SqlDatabaseEntityResolver schemaResolver,
      FlatQuerySubResolver flatResolver,
      ISingleMultiRowVectorAggQuerySubResolver singleVectorResolver) {
    super(sqlFlavor, schemaResolver);
    this.flatResolver = flatResolver;
    this.singleVectorResolver = singleVectorResolver;
  }

  /**
   * Creates the {@link QueryPart} of an aggregate query over the given multi row vector tables.
   *
   * @param query the aggregate query
   * @param multiRowVectorTables the multi row vector tables the query reads
   * @return the corresponding {@link QueryPart}
   */
  public QueryPart resolve(UnifiedApiQuery query, Set<SqlUnnestedVectorDataTable> multiRowVectorTables) {
    return new CompositeAggResolution(query, multiRowVectorTables).resolve();
  }

  private class CompositeAggResolution extends AMultiRowVectorQueryPartResolution {

    private final Set<SqlUnnestedVectorDataTable> vectorTables;

    protected CompositeAggResolution(UnifiedApiQuery query, Set<SqlUnnestedVectorDataTable> vectorTables) {
      super(CompositeAggQueryMultiRowSubVectorSubResolver.this.sqlFlavor,
          CompositeAggQueryMultiRowSubVectorSubResolver.this.schemaResolver, query);
      this.vectorTables = vectorTables;
    }

    @Override
    protected QueryPart resolve() {
      // The parts are joined on the group-by fields, so every group-by field must exist outside
      // the multi row vector tables.
      for (final AliasedField field : this.query.getGroupByFields()) {
        if (isInUnnestedVectorTable(field)) {
          throw new IxdaRoRuntimeException("Cannot group by the multi row vector field " + field
              + " when aggregating several tables");
        }
      }

      final List<QueryPart> parts = new ArrayList<>();
      // Insertion-ordered. Each aggregation maps to the part that computes it.
      final Map<IAggregatedElement, QueryPart> partOfAggregation = new LinkedHashMap<>();
      final List<IAggregatedElement> flatAggregations = this.query.getAggregations().stream()
          .filter(agg -> !isInUnnestedVectorTable(agg))
          .collect(Collectors.toUnmodifiableList());
      // A flat part is also built when the query has no aggregations, so a pure group-by query
      // still has a base part. When present, it is always first (part_0).
      if (!flatAggregations.isEmpty() || this.query.getAggregations().isEmpty()) {
        final QueryPart flatPart = CompositeAggQueryMultiRowSubVectorSubResolver.this.flatResolver
            .resolve(subQuery(flatAggregations))
            .reAlias(partAlias(parts.size()));
        parts.add(flatPart);
        flatAggregations.forEach(agg -> partOfAggregation.put(agg, flatPart));
      }
      // The iteration order of the set decides the numbering of the vector parts.
      for (final SqlUnnestedVectorDataTable vectorTable : this.vectorTables) {
        final List<IAggregatedElement> vectorAggregations = this.query.getAggregations().stream()
            .filter(agg -> isInUnnestedVectorTable(agg) && isOnTable(agg, vectorTable))
            .collect(Collectors.toUnmodifiableList());
        if (!vectorAggregations.isEmpty()) {
          final QueryPart vectorPart = CompositeAggQueryMultiRowSubVectorSubResolver.this.singleVectorResolver
              .resolve(subQuery(vectorAggregations), vectorTable)
              .reAlias(partAlias(parts.size()));
          parts.add(vectorPart);
          vectorAggregations.forEach(agg -> partOfAggregation.put(agg, vectorPart));
        }
      }
      // This check must come before parts.get(0). If every aggregation is a vector one and none is
      // mapped, parts is empty.
      for (final IAggregatedElement agg : this.query.getAggregations()) {
        if (!partOfAggregation.containsKey(agg)) {
          throw new IxdaRoRuntimeException("Cannot aggregate fields of several multi row vector tables in " + agg);
        }
      }

      // The base part is the flat part if built, else the first vector part. Selection fields are
      // read from it only.
      final QueryPart basePart = parts.get(0);
      final List<ISqlSelectField> selectFields = this.query.getSelectionFields().stream()
          .map(field -> resolveFieldFromSubQueryPart(field, basePart))
          .flatMap(Collection::stream)
          .collect(Collectors.toList());
      for (final IAggregatedElement agg : this.query.getAggregations()) {
        final QueryPart part = partOfAggregation.get(agg);
        final List<ISqlSelectField> aggFields = new ArrayList<>();
        // An aggregation may span several inner columns. Each gets its own outer alias from the
        // aggregation name, e.g. sum, sum_1.
        for (final ISqlSelectField innerField : part.getModel().getAggregatedFields(agg)) {
          final ColumnAliasGenerator.AliasAndReference aliasAndRef = this.aliasGenerator.generateAliasAndReference(agg.getName());
          aggFields.add(new SqlSelectionField(
              aliasAndRef.getReference(),
              new SqlQueryField(part.alias(), innerField.getAlias()),
              aliasAndRef.getAlias()));
        }
        // The model records the outer columns, not the inner ones.
        this.queryPartModelBuilder.addAggregatedField(agg, aggFields);
        selectFields.addAll(aggFields);
      }

      // Every other part is LEFT OUTER joined to the base on equality of each group-by field.
      // Groups missing from the base part are not in the result.
      final List<SqlQueryJoin> joins = parts.subList(1, parts.size()).stream()
          .map(part -> new SqlQueryJoin(
              JoinType.LEFT_OUTER,
              basePart.alias(),
              part.getSqlQuery(),
              this.query.getGroupByFields().stream()
                  .map(field -> new SqlEqualsPredicate(wrap(basePart, field), wrap(part, field), true))
                  .collect(Collectors.toUnmodifiableList())))
          .collect(Collectors.toUnmodifiableList());

      // No grouping and a TRUE condition: the parts are already grouped and filtered. Limit and
      // distinct apply only here, once, after the joins.
      final SqlQuery sqlQuery = SqlQuery.builder()
          .alias(null)
          .selectFields(selectFields)
          .groupingFields(List.of())
          .baseTable(basePart.getSqlQuery())
          .joins(joins)
          .condition(BaseConditions.TRUE)
          .resultLimit(this.query.getResultsLimit())
          .distinct(this.query.isDistinct())
          .build();
      return getQueryWithModel(sqlQuery);
    }

    /**
     * @return the query computing the given aggregations, grouped as the resolved query
     */
    private UnifiedApiQuery subQuery(List<IAggregatedElement> aggregations) {
      // The condition and grouping are kept. Limit and distinct are cleared so no part drops rows
      // before the join.
      return this.query.toBuilder()
          .aggregations(aggregations)
          .resultsLimit(0)
          .distinct(false)
          .build();
    }

    /**
     * @return whether all the fields the aggregation reads belong to the given table
     */
    private boolean isOnTable(IAggregatedElement agg, SqlUnnestedVectorDataTable table) {
      // The match is on the actual table name. An aggregation with no table fields matches every
      // table.
      return getAggTableFields(agg).stream()
          .allMatch(field -> field.getTable().getActualTableName().equals(table.getName()));
    }

    /**
     * @return the single column of a group-by field in a sub-query, referenced from the wrapping
     *     query
     */
    private ISqlField wrap(QueryPart part, AliasedField field) {
      final List<SqlSelectionField> innerFields = part.getModel().getSelectionField(field);
      // Join predicates compare one column on each side, so multi-column fields are rejected.
      if (innerFields.size() != 1) {
        throw new IllegalStateException("Cannot join on multi column field " + field);
      }
      return innerFields.get(0).getField().deriveWrappingQueryField(part.alias(), innerFields.get(0).getAlias());
    }
  }

  private static SanitizedTableIdentifier partAlias(int index) {
    return new SanitizedTableIdentifier(PART_ALIAS_PREFIX + index);
  }
}

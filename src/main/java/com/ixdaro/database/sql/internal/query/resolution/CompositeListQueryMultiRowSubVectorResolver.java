package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.commons.internal.query.resolution.QueryResolutionUtil;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resolves list queries reading several multi row vector tables, or a multi row vector table and
 * other tables: each multi row vector table is queried in its own sub-query, folding its rows back
 * into vectors, and the sub-queries are joined to the other tables in place of the vector tables.
 */
public class CompositeListQueryMultiRowSubVectorResolver extends AMultiRowVectorSubResolver {

  /** Resolver of the sub-query of each multi row vector table. */
  private final SingleMultiRowVectorListQuerySubResolver singleVectorResolver;

  public CompositeListQueryMultiRowSubVectorResolver(
      ISqlFlavor sqlFlavor,
      SqlDatabaseEntityResolver schemaResolver,
      SingleMultiRowVectorListQuerySubResolver singleVectorResolver) {
    super(sqlFlavor, schemaResolver);
    this.singleVectorResolver = singleVectorResolver;
  }

  /**
   * Creates the {@link QueryPart} of a list query over the given multi row vector tables.
   *
   * @param query the list query
   * @param multiRowVectorTables the multi row vector tables the query reads
   * @return the corresponding {@link QueryPart}
   */
  public QueryPart resolve(UnifiedApiQuery query, Set<SqlUnnestedVectorDataTable> multiRowVectorTables) {
    return new CompositeListResolution(query, multiRowVectorTables).resolve();
  }

  private class CompositeListResolution extends AMultiRowVectorQueryPartResolution {

    private final Set<SqlUnnestedVectorDataTable> vectorTables;

    protected CompositeListResolution(UnifiedApiQuery query, Set<SqlUnnestedVectorDataTable> vectorTables) {
      super(CompositeListQueryMultiRowSubVectorResolver.this.sqlFlavor,
          CompositeListQueryMultiRowSubVectorResolver.this.schemaResolver, query);
      this.vectorTables = vectorTables;
    }

    @Override
    protected QueryPart resolve() {
      // Each vector table is paired with its folded sub-query, in the set's iteration order.
      final List<IPair<SqlUnnestedVectorDataTable, QueryPart>> vectorQueries = new ArrayList<>();
      for (final SqlUnnestedVectorDataTable vectorTable : this.vectorTables) {
        vectorQueries.add(new Pair<>(vectorTable, resolveVectorSubQuery(vectorTable)));
      }

      // Fields of a vector table are read from its sub-query, the others from their tables.
      final List<ISqlSelectField> selectFields = this.query.getSelectionFields().stream()
          .map(field -> vectorQueries.stream()
              .filter(vectorQuery -> isInTable(field, vectorQuery.getLeft()))
              .findFirst()
              .map(vectorQuery -> resolveFieldFromSubQueryPart(field, vectorQuery.getRight()))
              .orElseGet(() -> resolveSelectField(field, true)))
          .flatMap(Collection::stream)
          .collect(Collectors.toList());

      // The base table takes the alias of the root of the join tree, the one its fields are
      // resolved against.
      final SqlTable baseSqlTable = new SqlTable(
          this.schemaResolver.getTable(this.baseTable),
          this.schemaResolver.getSchema().getReferencedTableAlias(this.joinTree.getTable()));

      final SqlQuery sqlQuery = SqlQuery.builder()
          .alias(null)
          .selectFields(selectFields)
          .groupingFields(List.of())
          .baseTable(baseSqlTable)
          .joins(toQueryJoins(this.joinTree, vectorQueries))
          .condition(this.query.getCondition())
          .resultLimit(this.query.getResultsLimit())
          .distinct(this.query.isDistinct())
          .build();
      return getQueryWithModel(sqlQuery);
    }

    /**
     * Resolves the sub-query folding the rows of a vector table: it selects the queried fields of
     * that table and the fields its join maps onto, and takes the alias of the table.
     */
    private QueryPart resolveVectorSubQuery(SqlUnnestedVectorDataTable vectorTable) {
      final ReferencedTable referencedTable = QueryResolutionUtil.findMultiRowVectorTable(this.joinTree, vectorTable.getName());
      // Mutable, so that join target fields can be appended below.
      final List<AliasedField> fields = this.query.getSelectionFields().stream()
          .filter(field -> isInTable(field, vectorTable))
          .collect(Collectors.toCollection(ArrayList::new));
      final Set<FieldPath> fieldPaths = fields.stream()
          .map(AliasedField::getFieldPath)
          .collect(Collectors.toUnmodifiableSet());
      // The sub-query must also expose the fields the incoming join maps onto, or the join could
      // not be expressed on its columns. Fields already selected are not added twice.
      referencedTable.getPreviousJoin().getFieldMappings().stream()
          .map(ITableJoin.FieldMapping::getTargetField)
          .map(targetField -> referencedTable.getField(targetField).toFieldPath())
          .filter(fieldPath -> !fieldPaths.contains(fieldPath))
          .map(fieldPath -> AliasedField.create(fieldPath.getField(), fieldPath))
          .forEach(fields::add);

      // The sub-query only folds rows back into vectors. Grouping, aggregation, filtering, limit
      // and distinct are left to the outer query.
      final UnifiedApiQuery vectorQuery = this.query.toBuilder()
          .selectionFields(fields)
          .groupByFields(List.of())
          .aggregations(List.of())
          .condition(BaseConditions.TRUE)
          .resultsLimit(0)
          .distinct(false)
          .build();
      // Taking the table's own alias makes joins and fields naming that table refer to the
      // sub-query.
      final SanitizedTableIdentifier alias = this.schemaResolver.getSchema().getReferencedTableAlias(referencedTable);
      return CompositeListQueryMultiRowSubVectorResolver.this.singleVectorResolver
          .resolve(vectorQuery, vectorTable)
          .reAlias(alias);
    }
  }
}

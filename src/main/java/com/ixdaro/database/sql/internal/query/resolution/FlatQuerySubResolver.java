package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;

import java.util.List;

/**
 * Creates {@link QueryPart} models to query data.
 *
 * @see #resolve(UnifiedApiQuery)
 */
public class FlatQuerySubResolver extends ASubResolver {

  /**
   * Constructor for {@link FlatQuerySubResolver}.
   *
   * They will resolve each query / subquery depending on the given SQL flavor and schema.
   *
   * @param sqlFlavor      the SQL flavor in which we should build our queries.
   * @param entityResolver the provider of the schema we will build our queries.
   * @see ASubResolver#ASubResolver(ISqlFlavor, SqlDatabaseEntityResolver)
   */
  public FlatQuerySubResolver(
      ISqlFlavor sqlFlavor,
      SqlDatabaseEntityResolver entityResolver
  ) {
    super(sqlFlavor, entityResolver);
  }

  /**
   * Creates a {@link QueryPart} that queries the given {@link UnifiedApiQuery query} without
   * supporting multi row vectors. See also {@link QueryResolver#resolve(UnifiedApiQuery)}
   * for an advanced query resolver supporting multi row vectors.
   *
   * @param query the unified api {@link UnifiedApiQuery} to resolve
   * @return the corresponding {@link QueryPart}
   * @see QueryResolver#resolve(UnifiedApiQuery)
   */
  public QueryPart resolve(UnifiedApiQuery query) {
    // A fresh resolution object is created per call because it holds per-query state and must not
    // be shared between queries.
    return new FlatQueryResolution(query).resolve();
  }

  /**
   * Stateful resolution operation.
   * Each query to resolve should have its own instance.
   */
  private class FlatQueryResolution extends AQueryPartResolution {

    /**
     * Being an inner class, it reuses the flavor and schema resolver of the enclosing
     * sub-resolver.
     */
    protected FlatQueryResolution(UnifiedApiQuery query) {
      super(
          FlatQuerySubResolver.this.sqlFlavor,
          FlatQuerySubResolver.this.schemaResolver,
          query
      );
    }

    @Override
    protected QueryPart resolve() {
      // the implicit-grouping must be used only if there is no group by on the query
      final List<ISqlSelectField> selectFields = resolveSelectFields(
          query.getSelectionFields(), query.getGroupByFields().isEmpty()
      );

      // Aggregated columns are appended after the plain selection columns, so selection fields
      // always come first in the SELECT list.
      selectFields.addAll(resolveAggregatedFields(query.getAggregations()));
      // The base table is aliased with the alias the schema gives to the join tree's root table,
      // so join conditions built from the same tree refer to it by that name.
      final SqlTable baseTable = new SqlTable(
          schemaResolver.getTable(query.getBaseTableName()), schemaResolver.getSchema().getReferencedTableAlias(joinTree.getTable())
      );

      // A flat query is top-level, so its alias is null; a composite caller can give it one later
      // through QueryPart.reAlias.
      final SqlQuery sqlQuery = SqlQuery.builder()
          .alias(null)
          .selectFields(selectFields)
          .groupingFields(resolveGroupingFields())
          .baseTable(baseTable)
          .joins(getQueryJoins())
          .condition(query.getCondition())
          .resultLimit(query.getResultsLimit())
          .distinct(query.isDistinct())
          .build();
      // The model of read columns is built from the state this resolution collected, so the call
      // must come after the select, grouping and join fields have been resolved.
      return getQueryWithModel(
          sqlQuery
      );
    }
  }
}

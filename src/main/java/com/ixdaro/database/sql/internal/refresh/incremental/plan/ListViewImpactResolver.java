/*
 * Tells the shared impact logic what a list view depends on: the projected fields, the fields used
 * in its condition, and its base table. The AIncrementalImpactResolver base class uses these to
 * decide which table updates affect the view.
 */
package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A list view impact resolver for refresh planning.
 */
public class ListViewImpactResolver extends AIncrementalImpactResolver<SqlFactStreamedView> {

  /**
   * Constructor.
   *
   * @param resolver Database resolver
   */
  public ListViewImpactResolver(final IDatabaseSchemaEntityResolver resolver) {
    super(resolver);
  }

  @Override
  protected Set<FieldPath> resolveFieldDependencies(final SqlFactStreamedView streamedView) {
    // The dependency set is the union of projected field paths and condition field paths. A field
    // used in both places appears once.
    final ListQuery query = streamedView.getUnderlyingQuery().getQuery();
    return Stream.of(
            query.getFields().stream().map(AliasedField::getFieldPath),
            query.getCondition().getFieldPaths().stream())
        .flatMap(Function.identity())
        .collect(Collectors.toSet());
  }

  @Override
  protected String getBaseTable(final SqlFactStreamedView streamView) {
    // Base table named by the view's underlying list query.
    return streamView.getUnderlyingQuery().getQuery().getBaseTable();
  }
}

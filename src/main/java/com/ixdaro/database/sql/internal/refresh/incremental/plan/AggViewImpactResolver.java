/*
 * Lists which field paths an aggregated view reads, so the shared impact resolver can decide which
 * table updates reach the view. Paths come from the group-by fields, the fields inside each
 * aggregation and the query condition, gathered into one set.
 */
package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AggViewImpactResolver extends AIncrementalImpactResolver<SqlAggStreamedView> {

  public AggViewImpactResolver(IDatabaseSchemaEntityResolver resolver) {
    super(resolver);
  }

  @Override
  protected Set<FieldPath> resolveFieldDependencies(SqlAggStreamedView streamedView) {
    AggregateQuery query = streamedView.getUnderlyingQuery().getQuery();
    // The three streams are flattened into one set, so a field used both for grouping and in the
    // condition appears once.
    return Stream.of(
            query.getGroupByFields().stream().map(AliasedField::getFieldPath),
            query.getAggregations().stream()
                .map(IAggregatedElement::getFieldNames)
                .flatMap(Collection::stream)
                .map(
                    fieldExp ->
                        DeprecatedDatabaseApi.createReachableFieldFrom(
                                query.getBaseTable(), fieldExp)
                            .toFieldPath()),
            query.getCondition().getFieldPaths().stream())
        .flatMap(Function.identity())
        .collect(Collectors.toSet());
  }

  @Override
  protected String getBaseTable(SqlAggStreamedView streamView) {
    return streamView.getUnderlyingQuery().getQuery().getBaseTable();
  }
}

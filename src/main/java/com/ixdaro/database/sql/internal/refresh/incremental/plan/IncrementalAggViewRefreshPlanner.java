/*
 * Builds refresh plans for aggregated streamed views from the decisions made by the shared
 * planner. Each plan is a list of remove-where and add-aggregation operations: a full refresh
 * removes everything with TRUE and re-adds the whole query, while the incremental handlers narrow
 * both steps with a condition built from the impacts. Conditions used for removal are restricted
 * to the group-by fields; when that restriction is impossible or the listener cannot remove by
 * condition, the handlers fall back to a full refresh.
 */
package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class IncrementalAggViewRefreshPlanner
    extends AIncrementalViewRefreshPlanner<SqlAggStreamedView> {

  /**
   * Built from the same schema resolver as the planner so both walk joins the same way.
   */
  private final AggViewImpactResolver impactResolver;

  public IncrementalAggViewRefreshPlanner(
      IDatabaseSchemaEntityResolver resolver, List<TableUpdateDetailInternal> tableUpdates) {
    super(resolver, tableUpdates);
    this.impactResolver = new AggViewImpactResolver(resolver);
  }

  @Override
  protected String getBaseTable(SqlAggStreamedView streamView) {
    return streamView.getUnderlyingQuery().getQuery().getBaseTable();
  }

  @Override
  protected List<StreamImpact> resolveImpactingUpdates(
      SqlAggStreamedView streamedView, List<TableUpdateDetailInternal> tableUpdates) {
    return impactResolver.resolveImpactingUpdates(streamedView, tableUpdates);
  }

  @Override
  protected StreamedViewInfo<SqlAggStreamedView> toStreamViewInfo(
      SqlAggStreamedView streamView, StreamingViewId streamViewId, IAsyncCompositeViewListener listener) {
    // An aggregated view is planned for a single stream view id.
    return new StreamedViewInfo<>(streamView, List.of(streamViewId), listener);
  }

  @Override
  protected IncrementalRefreshStreamPlan handleAdd(
      StreamedViewInfo<SqlAggStreamedView> aggView, List<StreamImpact> impactingUpdates) {
    final String baseTable = aggView.getStreamedView().getUnderlyingQuery().getQuery().getBaseTable();
    // Only the first base-table impact is used and impacts on joined tables are ignored; the
    // earlier ADD_ROWS validation makes sure one exists.
    final StreamImpact baseTableImpact =
        impactingUpdates.stream()
            .filter(streamImpact -> streamImpact.tableUpdate().getTableName().equals(baseTable))
            .findFirst()
            .orElseThrow();
    // The new query keeps the view's own condition and adds the base-table impact condition, so
    // only the newly added rows are aggregated and added.
    final AggregateQuery newDataQuery =
        computeNewDataQuery(aggView.getStreamedView().getUnderlyingQuery().getQuery(), List.of(baseTableImpact));
    return new IncrementalRefreshStreamPlan<>(
        aggView, List.of(new IncrementalAddAggViewOperation(newDataQuery)));
  }

  @Override
  protected IncrementalRefreshStreamPlan<SqlAggStreamedView> handleReplace(
      StreamedViewInfo<SqlAggStreamedView> aggView, List<StreamImpact> impactingUpdates) {
    // Replacing needs removal by condition, so any listener lacking it forces a full refresh.
    if (!supportsConditionalRemoveWhere(aggView)) {
      return new IncrementalRefreshStreamPlan<>(
          aggView,
          fullRefreshOperations(aggView),
          IncrementalRefreshStreamPlan.StreamPlanRationale.NOT_SUPPORTED_REMOVE_WHERE.toString());
    }

    // Relative conditions on the base table were already sent to a full refresh, so the impacts
    // removed here are relative conditions on joined tables.
    final List<StreamImpact> filteredImpactingUpdates = filterRelativeCondition(impactingUpdates);

    final AggregateQuery streamQuery = aggView.getStreamedView().getUnderlyingQuery().getQuery();
    final Optional<ICondition> databaseCondition =
        toRestrictedDatabaseCondition(aggView, filteredImpactingUpdates);
    return databaseCondition
        .map(
            condition -> {
              // compute a new filter to query only the data to insert
              final AggregateQuery newDataQuery =
                  newDataQuery(
                      streamQuery,
                      ConditionUtils.AndConditionMerger.INSTANCE.mergeConditions(
                          List.of(streamQuery.getCondition(), condition)));
              // Removal comes before the add, and both use the same restricted condition, so the
              // affected groups are dropped and then recomputed.
              return new IncrementalRefreshStreamPlan<>(
                  aggView,
                  List.of(
                      new IncrementalRemoveWhereOperation(condition),
                      new IncrementalAddAggViewOperation(newDataQuery)));
            })
        .orElseGet(
            () ->
                new IncrementalRefreshStreamPlan<>(
                    aggView,
                    fullRefreshOperations(aggView),
                    IncrementalRefreshStreamPlan.StreamPlanRationale
                        .NO_POSSIBLE_REMOVE_WHERE_CONDITION
                        .toString()));
  }

  @Override
  protected IncrementalRefreshStreamPlan<SqlAggStreamedView> handleRemove(
      StreamedViewInfo<SqlAggStreamedView> aggView, List<StreamImpact> impactingUpdates) {
    if (!supportsConditionalRemoveWhere(aggView)) {
      return new IncrementalRefreshStreamPlan<>(
          aggView,
          fullRefreshOperations(aggView),
          IncrementalRefreshStreamPlan.StreamPlanRationale.NOT_SUPPORTED_REMOVE_WHERE.toString());
    }

    final String baseTable = aggView.getStreamedView().getUnderlyingQuery().getQuery().getBaseTable();
    // Only the base-table impact drives removal; if no impact targets the base table, orElseThrow
    // raises NoSuchElementException.
    final StreamImpact baseTableImpact =
        impactingUpdates.stream()
            .filter(streamImpact -> streamImpact.tableUpdate().getTableName().equals(baseTable))
            .findFirst()
            .orElseThrow();

    final Optional<ICondition> databaseCondition =
        toRestrictedDatabaseCondition(aggView, List.of(baseTableImpact));
    // A removal plan only removes and adds nothing back.
    return databaseCondition
        .map(
            condition ->
                new IncrementalRefreshStreamPlan<>(
                    aggView, List.of(new IncrementalRemoveWhereOperation(condition))))
        .orElseGet(
            () ->
                new IncrementalRefreshStreamPlan<>(
                    aggView,
                    fullRefreshOperations(aggView),
                    IncrementalRefreshStreamPlan.StreamPlanRationale
                        .NO_POSSIBLE_REMOVE_WHERE_CONDITION
                        .toString()));
  }

  private Optional<ICondition> toRestrictedDatabaseCondition(
      StreamedViewInfo<SqlAggStreamedView> aggView, List<StreamImpact> impactingUpdates) {
    final AggregateQuery streamQuery = aggView.getStreamedView().getUnderlyingQuery().getQuery();
    final String baseTable = streamQuery.getBaseTable();
    // Only group-by fields count as projected, so the removal condition must be expressible on
    // grouping columns.
    final Set<FieldPath> queryProjectionFields =
        streamQuery.getGroupByFields().stream()
            .map(AliasedField::getFieldPath)
            .collect(Collectors.toUnmodifiableSet());
    return toRestrictedDatabaseCondition(impactingUpdates, baseTable, queryProjectionFields);
  }

  @Override
  protected List<IIncrementalRefreshOperation> fullRefreshOperations(
      StreamedViewInfo<SqlAggStreamedView> aggView) {
    // Full refresh: remove every row with TRUE, then re-add the unchanged query result.
    return List.of(
        new IncrementalRemoveWhereOperation(BaseConditions.TRUE),
        new IncrementalAddAggViewOperation(aggView.getStreamedView().getUnderlyingQuery().getQuery()));
  }

  private AggregateQuery computeNewDataQuery(AggregateQuery query, List<StreamImpact> tableUpdates) {
    // compute a new filter to query only the data to insert
    final ICondition newFilter = computeNewFilter(query.getCondition(), tableUpdates);
    return newDataQuery(query, newFilter);
  }

  /**
   * The tag map is copied before the put so the original query's tags are left as they were; an
   * existing category tag is overwritten.
   */
  private static AggregateQuery newDataQuery(AggregateQuery query, ICondition newFilter) {
    // Create a new aggregate query with the same properties as the original query, but with a new
    // filter and its own category tag
    final Map<String, String> tags = new HashMap<>(query.getQueryTags());
    tags.put("category", "incremental_refresh");
    return query.toBuilder().condition(newFilter).queryTags(tags).build();
  }
}

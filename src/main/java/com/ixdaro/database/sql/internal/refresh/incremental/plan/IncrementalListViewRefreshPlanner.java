/*
 * Plans the incremental refresh of list (fact) streamed views, where a table change can be handled
 * by adding, removing or replacing rows. Impact detection goes to a ListViewImpactResolver. The
 * add, replace and remove handlers turn those impacts into an ordered list of remove-where and add
 * operations. When the stream cannot do a conditional remove-where, or no removal condition can be
 * derived, replace and remove fall back to a full refresh. That full refresh is a remove of every
 * row followed by a re-add of the whole view query, and the plan records the rationale.
 */
package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import static com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshStreamPlan.StreamPlanRationale.NOT_SUPPORTED_REMOVE_WHERE;
import static com.ixdaro.database.sql.internal.refresh.incremental.plan.IncrementalRefreshStreamPlan.StreamPlanRationale.NO_POSSIBLE_REMOVE_WHERE_CONDITION;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.condition.ConditionUtils.AndConditionMerger;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Plan incremental operation for list view refresh.
 */
public class IncrementalListViewRefreshPlanner
    extends AIncrementalViewRefreshPlanner<SqlFactStreamedView> {

  /**
   * Built in the constructor from the same schema resolver given to the base planner, so impact
   * detection and planning resolve tables the same way.
   */
  private final ListViewImpactResolver impactResolver;

  /**
   * Constructor.
   *
   * @param resolver The resolver
   * @param tableUpdates The table updates
   */
  public IncrementalListViewRefreshPlanner(
      final IDatabaseSchemaEntityResolver resolver,
      final List<TableUpdateDetailInternal> tableUpdates) {
    super(resolver, tableUpdates);
    this.impactResolver = new ListViewImpactResolver(resolver);
  }

  @Override
  protected String getBaseTable(final SqlFactStreamedView streamView) {
    // The base table is the one named by the view's underlying list query, the same rule
    // ListViewImpactResolver applies.
    return streamView.getUnderlyingQuery().getQuery().getBaseTable();
  }

  @Override
  protected List<StreamImpact> resolveImpactingUpdates(
      final SqlFactStreamedView streamedView,
      final List<TableUpdateDetailInternal> tableUpdates) {
    // Delegates to the impact resolver, which checks which of the given table updates touch this
    // view's fields or base table.
    return this.impactResolver.resolveImpactingUpdates(streamedView, tableUpdates);
  }

  @Override
  protected StreamedViewInfo<SqlFactStreamedView> toStreamViewInfo(
      final SqlFactStreamedView streamView,
      final StreamingViewId streamViewId,
      final IAsyncCompositeViewListener listener) {
    // A list view info carries exactly one streaming view id, wrapped in a single-element list.
    return new StreamedViewInfo<>(streamView, List.of(streamViewId), listener);
  }

  @Override
  protected IncrementalRefreshStreamPlan<SqlFactStreamedView> handleAdd(
      final StreamedViewInfo<SqlFactStreamedView> streamedView,
      final List<StreamImpact> impactingUpdates) {
    // Only the first impact on the base table is used, and any other impacting updates are ignored
    // for an add. If no impact targets the base table, orElseThrow raises NoSuchElementException,
    // so callers must only route here when the base table itself changed.
    final String baseTable = getBaseTable(streamedView.getStreamedView());
    final StreamImpact baseTableImpact =
        impactingUpdates.stream()
            .filter(streamImpact -> streamImpact.getTableName().equals(baseTable))
            .findFirst()
            .orElseThrow();
    // The new-data query is the view query with its condition replaced by computeNewFilter's
    // result. That result is built from the view's own condition and the base-table impact, so
    // only the changed rows are fetched.
    final ListQuery newDataQuery =
        computeNewDataQuery(
            streamedView.getStreamedView().getUnderlyingQuery().getQuery(),
            List.of(baseTableImpact));
    // An add needs no prior removal, and the two-argument constructor leaves the rationale empty.
    return new IncrementalRefreshStreamPlan<>(
        streamedView, List.of(new IncrementalAddListViewOperation(newDataQuery)));
  }

  @Override
  protected IncrementalRefreshStreamPlan<SqlFactStreamedView> handleReplace(
      final StreamedViewInfo<SqlFactStreamedView> streamedView,
      final List<StreamImpact> impactingUpdates) {
    // Without conditional remove-where support the stream cannot drop just the changed rows, so
    // the plan wipes and reloads everything.
    if (!supportsConditionalRemoveWhere(streamedView)) {
      return new IncrementalRefreshStreamPlan<>(
          streamedView,
          fullRefreshOperations(streamedView),
          NOT_SUPPORTED_REMOVE_WHERE.toString());
    }
    // Only the filtered list feeds the removal condition below; the unfiltered impacts are not
    // used past this point.
    final List<StreamImpact> filteredImpactingUpdates = filterRelativeCondition(impactingUpdates);
    final ListQuery streamQuery = streamedView.getStreamedView().getUnderlyingQuery().getQuery();
    // The condition is restricted to what the stream can express, built from the base table and
    // the projected fields. An empty Optional means no such condition exists.
    final Optional<ICondition> databaseCondition =
        toRestrictedDatabaseCondition(streamedView, filteredImpactingUpdates);
    // Removal runs before the add, so the re-fetched rows replace the stale ones; in the reverse
    // order the removal would also delete the freshly added rows.
    return databaseCondition
        .map(
            condition -> {
              // The re-fetch query ANDs the view's own condition with the removal condition. Rows
              // that now fail the view filter therefore stay removed, and rows that still match
              // are reloaded.
              final ListQuery newDataQuery =
                  newDataQuery(
                      streamQuery,
                      AndConditionMerger.INSTANCE.mergeConditions(
                          List.of(streamQuery.getCondition(), condition)));
              return new IncrementalRefreshStreamPlan<>(
                  streamedView,
                  List.of(
                      new IncrementalRemoveWhereOperation(condition),
                      new IncrementalAddListViewOperation(newDataQuery)));
            })
        .orElseGet(
            () ->
                new IncrementalRefreshStreamPlan<>(
                    streamedView,
                    fullRefreshOperations(streamedView),
                    NO_POSSIBLE_REMOVE_WHERE_CONDITION.toString()));
  }

  @Override
  protected IncrementalRefreshStreamPlan<SqlFactStreamedView> handleRemove(
      final StreamedViewInfo<SqlFactStreamedView> streamedView,
      final List<StreamImpact> impactingUpdates) {
    // Removal depends on remove-where, so the same full-refresh fallback applies as for a replace.
    if (!supportsConditionalRemoveWhere(streamedView)) {
      return new IncrementalRefreshStreamPlan<>(
          streamedView,
          fullRefreshOperations(streamedView),
          NOT_SUPPORTED_REMOVE_WHERE.toString());
    }
    final String baseTable = getBaseTable(streamedView.getStreamedView());
    // Unlike a replace, a remove derives its condition from the first base-table impact only. It
    // throws NoSuchElementException when the base table has no impact.
    final StreamImpact baseTableImpact =
        impactingUpdates.stream()
            .filter(streamImpact -> streamImpact.getTableName().equals(baseTable))
            .findFirst()
            .orElseThrow();
    final Optional<ICondition> databaseCondition =
        toRestrictedDatabaseCondition(streamedView, List.of(baseTableImpact));
    // A single remove-where is enough, because deleted source rows have nothing to re-add.
    return databaseCondition
        .map(
            condition ->
                new IncrementalRefreshStreamPlan<>(
                    streamedView, List.of(new IncrementalRemoveWhereOperation(condition))))
        .orElseGet(
            () ->
                new IncrementalRefreshStreamPlan<>(
                    streamedView,
                    fullRefreshOperations(streamedView),
                    NO_POSSIBLE_REMOVE_WHERE_CONDITION.toString()));
  }

  /**
   * Collects the base table and the distinct field paths projected by the view query, then hands
   * both to the base-class overload that builds the condition.
   */
  private Optional<ICondition> toRestrictedDatabaseCondition(
      final StreamedViewInfo<SqlFactStreamedView> streamedView,
      final List<StreamImpact> impactingUpdates) {

    final ListQuery streamQuery = streamedView.getStreamedView().getUnderlyingQuery().getQuery();
    final String baseTable = streamQuery.getBaseTable();

    final Set<FieldPath> queryProjectionFields =
        streamQuery.getFields().stream()
            .map(AliasedField::getFieldPath)
            .collect(Collectors.toUnmodifiableSet());
    return toRestrictedDatabaseCondition(impactingUpdates, baseTable, queryProjectionFields);
  }

  @Override
  protected List<IIncrementalRefreshOperation> fullRefreshOperations(
      final StreamedViewInfo<SqlFactStreamedView> streamedView) {
    // A full refresh deletes every row (condition TRUE) and then re-adds the complete, unfiltered
    // view query, in that order.
    return List.of(
        new IncrementalRemoveWhereOperation(BaseConditions.TRUE),
        new IncrementalAddListViewOperation(
            streamedView.getStreamedView().getUnderlyingQuery().getQuery()));
  }

  /**
   * Combines the view's current condition with the given impacts into a new filter, then tags the
   * resulting query.
   */
  private ListQuery computeNewDataQuery(
      final ListQuery query, final List<StreamImpact> impactingUpdates) {
    final ICondition newFilter =
        computeNewFilter(
            query.getCondition(), impactingUpdates);
    return newDataQuery(query, newFilter);
  }

  private static ListQuery newDataQuery(final ListQuery query, final ICondition newFilter) {

    // The tags are copied into a new HashMap so the source query's map is not mutated. The put
    // overwrites any existing "category" tag.
    final Map<String, String> tags = new HashMap<>(query.getQueryTags());
    tags.put("category", "incremental_refresh");

    // The builder copy keeps every other query setting and replaces only the condition and the
    // tags.
    return query
        .toBuilder()
        .condition(newFilter)
        .queryTags(tags)
        .build();
  }
}

/*
 * Plans how one streamed view should absorb the batch of table updates given at construction. The
 * abstract resolveImpactingUpdates finds which updates touch the view. computeViewRefreshOperation
 * then picks, in a fixed order, either no work, a full refresh, or an incremental plan from the
 * subclass's handleAdd, handleRemove or handleReplace. The resolver and the update list are shared
 * by every call, so the same batch is checked against each view passed in. The protected helpers
 * let subclasses turn impacts into database conditions, with a variant that can refuse when no
 * constrained condition exists.
 */
package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.RelationshipOptionality;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;
import com.ixdaro.database.commons.internal.condition.column.ColumnConditionToConstrainedDatabaseCondition;
import com.ixdaro.database.commons.internal.condition.column.ColumnConditionToDatabaseCondition;
import com.ixdaro.database.internal.refresh.ChangeTypeInternal;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.refresh.condition.RelativeColumnConditionInternal;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AIncrementalViewRefreshPlanner<V extends IQueryBasedStreamedView> {

  /**
   * Schema lookup used to walk join names from the base table to the joined tables.
   */
  protected final IDatabaseSchemaEntityResolver resolver;
  /**
   * Stored as passed in, without a copy, and reused for every view planned by this instance.
   */
  protected final List<TableUpdateDetailInternal> tableUpdates;

  public IncrementalRefreshStreamPlan<V> computeViewRefreshOperation(
      V streamedView, StreamingViewId streamViewId, IAsyncCompositeViewListener listener) {
    // Only updates that reach the view are kept, so an empty list means the batch leaves this view
    // unchanged.
    final List<StreamImpact> impactingUpdates =
        resolveImpactingUpdates(streamedView, tableUpdates);
    StreamedViewInfo<V> viewInfo = toStreamViewInfo(streamedView, streamViewId, listener);
    final IncrementalRefreshStreamPlan<V> operation;
    if (impactingUpdates.isEmpty()) {
      // A NO_IMPACT plan carries an empty operation list, so applying it does nothing.
      operation =
          new IncrementalRefreshStreamPlan<>(
              viewInfo,
              List.of(),
              IncrementalRefreshStreamPlan.StreamPlanRationale.NO_IMPACT.toString());
    } else {
      final Set<ChangeTypeInternal> changeTypes =
          impactingUpdates.stream().map(StreamImpact::getChangeType).collect(Collectors.toSet());
      // Mixed kinds in one batch, for example one ADD_ROWS impact and one REMOVE_ROWS impact, give
      // a set of size 2 and fall back to a full refresh rather than combining handlers.
      if (changeTypes.size() > 1) {
        operation =
            new IncrementalRefreshStreamPlan<>(
                viewInfo,
                fullRefreshOperations(viewInfo),
                IncrementalRefreshStreamPlan.StreamPlanRationale.SEVERAL_CHANGE_TYPE.toString());
      } else {
        // Reached only when every impacting update has the same change type.
        final String baseTable = getBaseTable(streamedView);
        // means that the change has occurred on the base table and that change is a relative change
        if (isRelativeConditionOnBaseTable(impactingUpdates, baseTable)) {
          operation =
              new IncrementalRefreshStreamPlan<>(
                  viewInfo,
                  fullRefreshOperations(viewInfo),
                  IncrementalRefreshStreamPlan.StreamPlanRationale.RELATIVE_CONDITION_ON_BASE_TABLE
                      .toString());
        } else if (hasProblematicOptionalJoin(baseTable, impactingUpdates)) {
          operation =
              new IncrementalRefreshStreamPlan<>(
                  viewInfo,
                  fullRefreshOperations(viewInfo),
                  IncrementalRefreshStreamPlan.StreamPlanRationale.IMPACT_ALONG_OPTIONAL_RELATIONSHIP
                      .toString());
        } else {
          // The set holds exactly one element here because size greater than 1 was handled above.
          final ChangeTypeInternal changeType = changeTypes.iterator().next();
          // Must run before the switch: handleAdd in subclasses may look up the base-table impact
          // and rely on this check having thrown if there is none.
          validateImpactingDetails(baseTable, impactingUpdates, changeType);

          operation =
              switch (changeType) {
                case REMOVE_ROWS -> handleRemove(viewInfo, impactingUpdates);
                case ADD_ROWS -> handleAdd(viewInfo, impactingUpdates);
                // UPDATE_ROWS and MIXED_CHANGES both take the replace path, which removes and
                // re-adds the affected rows.
                case UPDATE_ROWS, MIXED_CHANGES -> handleReplace(viewInfo, impactingUpdates);
              };
        }
      }
    }
    return operation;
  }

  protected abstract String getBaseTable(V streamView);

  protected abstract List<StreamImpact> resolveImpactingUpdates(
      V streamedView, List<TableUpdateDetailInternal> tableUpdates);

  protected abstract StreamedViewInfo<V> toStreamViewInfo(
      V streamView, StreamingViewId streamViewId, IAsyncCompositeViewListener listener);

  protected abstract IncrementalRefreshStreamPlan<V> handleAdd(
      StreamedViewInfo<V> viewInfo, List<StreamImpact> impactingUpdates);

  protected abstract IncrementalRefreshStreamPlan<V> handleRemove(
      StreamedViewInfo<V> viewInfo, List<StreamImpact> impactingUpdates);

  protected abstract IncrementalRefreshStreamPlan<V> handleReplace(
      StreamedViewInfo<V> viewInfo, List<StreamImpact> impactingUpdates);

  protected abstract List<IIncrementalRefreshOperation> fullRefreshOperations(
      StreamedViewInfo<V> viewInfo);

  /**
   * Only ADD_ROWS is checked; other change types pass silently. It is called after the
   * optional-join test, so the join paths of every impact have no OPTIONAL target.
   */
  protected static void validateImpactingDetails(
      String baseTable, List<StreamImpact> impactingUpdates, ChangeTypeInternal changeType) {
    // no optional join means that there must be an update on the base table
    if (ChangeTypeInternal.ADD_ROWS == changeType
        && !isThereAnImpactOnBaseTable(baseTable, impactingUpdates)) {
      // The message lists the table updates of all impacts to help diagnose the inconsistent
      // batch.
      throw new IxdaRoRuntimeException(
          "Impossible update details."
              + "On Add change, given that there is no optional join, there must be an impact on the base table :"
              + " baseTable= "
              + baseTable
              + ", impactingUpdates="
              + impactingUpdates.stream().map(StreamImpact::tableUpdate).toList());
    }
  }

  /**
   * True when at least one impact comes from an update on the base table itself, compared by exact
   * table name.
   */
  private static boolean isThereAnImpactOnBaseTable(
      String baseTable, List<StreamImpact> impactingUpdates) {
    return impactingUpdates.stream()
        .anyMatch(
            impactingUpdate -> impactingUpdate.tableUpdate().getTableName().equals(baseTable));
  }

  /**
   * True if any single impact is both on the base table and carries the relative-condition
   * singleton; a relative condition on a joined table alone returns false.
   */
  protected static boolean isRelativeConditionOnBaseTable(
      List<StreamImpact> impactingUpdates, String baseTable) {
    return impactingUpdates.stream()
        .anyMatch(
            impactingUpdate ->
                impactingUpdate
                        .getColumnCondition()
                        .equals(RelativeColumnConditionInternal.INSTANCE)
                    && impactingUpdate.getTableName().equals(baseTable));
  }

  /**
   * Keeps the original order and drops every relative-condition impact, which may leave an empty
   * list.
   */
  protected static List<StreamImpact> filterRelativeCondition(List<StreamImpact> impactingUpdates) {
    return impactingUpdates.stream()
        .filter(
            impactingUpdate ->
                !impactingUpdate
                    .getColumnCondition()
                    .equals(RelativeColumnConditionInternal.INSTANCE))
        .toList();
  }

  protected boolean hasProblematicOptionalJoin(
      String baseTable, List<StreamImpact> impactingUpdates) {
    // True as soon as any join path of any impact passes through an optional relationship.
    return impactingUpdates.stream()
        .anyMatch(streamImpact -> hasProblematicOptionalJoin(baseTable, streamImpact));
  }

  private boolean hasProblematicOptionalJoin(String baseTable, StreamImpact streamImpact) {
    return streamImpact.joinPaths().stream()
        .anyMatch(joinPath -> hasProblematicOptionalJoin(baseTable, joinPath));
  }

  /**
   * An empty join path, as used for base-table impacts, skips the loop and returns false.
   */
  private boolean hasProblematicOptionalJoin(String baseTable, JoinPath joinPath) {
    final List<String> joinNames = joinPath.asList();
    String currentTable = baseTable;
    for (String joinName : joinNames) {
      // Each join name is resolved from the table reached so far, so the path is walked step by
      // step from the base table; the cast requires the resolver to return SqlJoin instances.
      final SqlJoin tableJoin = (SqlJoin) resolver.getJoin(currentTable, joinName);
      // Any OPTIONAL target on the way makes the path problematic, even if later joins are
      // mandatory.
      if (tableJoin.getTargetOptionality() == RelationshipOptionality.OPTIONAL) {
        return true;
      }
      currentTable = tableJoin.getTargetTableName();
    }
    return false;
  }

  protected boolean supportsConditionalRemoveWhere(StreamedViewInfo<?> streamView) {
    // Every view id must support conditional removal for the listener; an empty id list gives
    // true.
    return streamView.getViewIds().stream()
        .allMatch(streamId -> streamView.getListener().supportsConditionalRemoveWhere(streamId));
  }

  protected ICondition computeNewFilter(
      ICondition currentCondition, List<StreamImpact> tableImpacts) {
    // All impacts are OR-merged first, so the result is the current condition AND the union of
    // impact conditions; for example current C and impacts A, B give C AND (A OR B).
    final ICondition appendableCondition = toDatabaseCondition(tableImpacts);
    return ConditionUtils.AndConditionMerger.INSTANCE.mergeConditions(
        List.of(currentCondition, appendableCondition));
  }

  protected ICondition toDatabaseCondition(List<StreamImpact> tableUpdates) {
    final List<ICondition> appendableConditions =
        tableUpdates.stream().map(this::toDatabaseCondition).toList();
    // One condition per impact, OR-merged so rows matching any update are selected.
    return ConditionUtils.OrConditionMerger.INSTANCE.mergeConditions(appendableConditions);
  }

  protected ICondition toDatabaseCondition(StreamImpact tableUpdateDetail) {
    final Set<JoinPath> joinPaths = tableUpdateDetail.joinPaths();
    // The shown impact resolver builds base-table impacts as a set holding one empty JoinPath, so
    // those go through the else branch with an empty path rather than here.
    if (joinPaths.isEmpty()) {
      // Empty join path means impact on whole stream.
      // A condition with empty path is then built.
      return new ColumnConditionToDatabaseCondition(JoinPath.empty())
          .toDatabaseCondition(tableUpdateDetail.getColumnCondition());
    } else {
      // Otherwise, join paths to follow to reach the table to apply the filter
      final List<ICondition> impactConditions =
          joinPaths.stream()
              .map(
                  joinPath ->
                      new ColumnConditionToDatabaseCondition(joinPath)
                          .toDatabaseCondition(tableUpdateDetail.getColumnCondition()))
              .toList();
      // An impact reachable through several join paths matches if any one path matches.
      return ConditionUtils.OrConditionMerger.INSTANCE.mergeConditions(impactConditions);
    }
  }

  /**
   * All-or-nothing: if the condition of any impact cannot be restricted, the whole result is empty
   * and callers fall back to a full refresh.
   */
  protected Optional<ICondition> toRestrictedDatabaseCondition(
      List<StreamImpact> impactingUpdates, String baseTable, Set<FieldPath> queryProjectionFields) {
    final List<ICondition> conditions = new ArrayList<>();
    for (StreamImpact impactingUpdate : impactingUpdates) {
      Optional<ICondition> condition =
          toRestrictedDatabaseCondition(baseTable, queryProjectionFields, impactingUpdate);
      // Returning early skips the remaining impacts since one failure already makes the combined
      // result empty.
      if (condition.isEmpty()) {
        return Optional.empty();
      }
      conditions.add(condition.get());
    }
    return Optional.of(ConditionUtils.OrConditionMerger.INSTANCE.mergeConditions(conditions));
  }

  private Optional<ICondition> toRestrictedDatabaseCondition(
      String baseTable, Set<FieldPath> queryProjectionFields, StreamImpact impactingUpdate) {
    final List<ICondition> conditions = new ArrayList<>();
    for (JoinPath joinPath : impactingUpdate.joinPaths()) {
      Optional<ICondition> condition =
          toRestrictedDatabaseCondition(
              joinPath, baseTable, queryProjectionFields, impactingUpdate);
      // Same rule per join path: one path without a restricted condition makes the whole impact
      // unusable.
      if (condition.isEmpty()) {
        return Optional.empty();
      }
      conditions.add(condition.get());
    }
    return Optional.of(ConditionUtils.OrConditionMerger.INSTANCE.mergeConditions(conditions));
  }

  private Optional<ICondition> toRestrictedDatabaseCondition(
      JoinPath joinPath,
      String baseTable,
      Set<FieldPath> queryProjectionFields,
      StreamImpact impactingUpdate) {
    // Wraps the plain path-based converter with the schema resolver, base table and projection
    // fields; this converter may return an empty Optional, which feeds the all-or-nothing rule
    // above.
    return new ColumnConditionToConstrainedDatabaseCondition(
            new ColumnConditionToDatabaseCondition(joinPath),
            resolver,
            baseTable,
            queryProjectionFields)
        .toDatabaseCondition(impactingUpdate.getColumnCondition());
  }

  public AIncrementalViewRefreshPlanner(
      IDatabaseSchemaEntityResolver resolver, List<TableUpdateDetailInternal> tableUpdates) {
    this.resolver = resolver;
    this.tableUpdates = tableUpdates;
  }
}

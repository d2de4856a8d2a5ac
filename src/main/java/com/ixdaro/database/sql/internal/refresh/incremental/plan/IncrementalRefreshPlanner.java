/*
 * Builds the refresh plan for every view that registrations listen to. One list-view planner and
 * one aggregate-view planner are created over the hint's updates and shared across all
 * registrations. Each listened view is routed by its runtime type to the matching planner. Plans
 * are collected in iteration order and wrapped with the hint into an IncrementalRefreshPlan.
 */
package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.refresh.ChangeDescriptionInternal;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Plan incremental refresh. <br>
 * See {@link IncrementalRefreshPlan} & {@link IncrementalRefreshStreamPlan}.
 */
@Value
@NonFinal
public class IncrementalRefreshPlanner {

  /**
   * Each registration pairs listened views with their streaming view ids and a listener that is
   * passed into every plan.
   */
  List<SqlDataStreamer.StreamRegistration> registrations;
  /**
   * Supplies both the updates the planners evaluate and the change description stored in the
   * resulting plan.
   */
  ChangeDescriptionInternal hint;
  IDatabaseSchemaEntityResolver resolver;

  /**
   * Compute the refresh plan.
   *
   * @return The refresh plan
   */
  public IncrementalRefreshPlan create() {
    final List<IncrementalRefreshStreamPlan<? extends IQueryBasedStreamedView>> viewPlans =
        new ArrayList<>();

    // Both planners are built once per create call, so every view is assessed against the same
    // update list.
    final var listViewPlanner =
        new IncrementalListViewRefreshPlanner(this.resolver, this.hint.getUpdates());

    final var aggViewPlanner =
        new IncrementalAggViewRefreshPlanner(this.resolver, this.hint.getUpdates());

    this.registrations.forEach(
        registration ->
            registration
                .getListenedViews()
                .forEach(
                    (streamView, streamViewId) -> {
                      // The aggregate type is tested before the fact type, so a view matching both
                      // would be planned as an aggregate.
                      if (streamView instanceof final SqlAggStreamedView aggView) {
                        final IncrementalRefreshStreamPlan<SqlAggStreamedView> plan =
                            aggViewPlanner.computeViewRefreshOperation(
                                aggView, streamViewId, registration.getListener());
                        viewPlans.add(plan);
                      } else if (streamView instanceof final SqlFactStreamedView listView) {
                        final IncrementalRefreshStreamPlan<SqlFactStreamedView> plan =
                            listViewPlanner.computeViewRefreshOperation(
                                listView, streamViewId, registration.getListener());
                        viewPlans.add(plan);
                      } else {
                        // Any other view type aborts the whole create call, and no partial plan is
                        // returned.
                        throw new IxdaRoRuntimeException(
                            "Unknown view type exception: view=" + streamView);
                      }
                    }));
    return new IncrementalRefreshPlan(this.hint, viewPlans);
  }
}

/*
 * Holds one refresh's change description together with the plan computed for each streamed view.
 * toPrettyString renders it as multi-line text in this order: a class-name header, the change
 * updates, then each stream with its query, operations and optional rationale.
 */
package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.internal.refresh.ChangeDescriptionInternal;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;

import java.util.List;

import lombok.Value;
import lombok.experimental.NonFinal;
import org.apache.commons.lang3.StringUtils;

/**
 * Plan for one refresh, made of the plans of its streams.
 */
@Value
@NonFinal
public class IncrementalRefreshPlan {
  /**
   * The hint the plans were computed from, as given by IncrementalRefreshPlanner.
   */
  ChangeDescriptionInternal changeDescription;
  /**
   * One entry per listened view, in the order the planner visited them.
   */
  List<IncrementalRefreshStreamPlan<? extends IQueryBasedStreamedView>> viewPlans;

  /**
   * @see Object#toString
   * @return A pretty string
   */
  public String toPrettyString() {
    // The header is the simple class name followed by one blank line.
    final StringBuilder sb =
        new StringBuilder(IncrementalRefreshPlan.class.getSimpleName())
            .append(System.lineSeparator())
            .append(System.lineSeparator());
    toPrettyString(sb, this.getChangeDescription());
    sb.append(System.lineSeparator());
    sb.append("Streams:").append(System.lineSeparator());
    // Streams are printed in list order, each through the stream-plan overload.
    this.getViewPlans().forEach(plan -> toPrettyString(sb, plan));
    return sb.toString();
  }

  private static void toPrettyString(
      final StringBuilder sb, final ChangeDescriptionInternal changeDescription) {
    sb.append("Change Descriptions:").append(System.lineSeparator());
    // Each update is printed on its own line, preceded by a blank line.
    changeDescription
        .getUpdates()
        .forEach(
            updateDetail ->
                sb.append(System.lineSeparator())
                    .append(updateDetail.toString())
                    .append(System.lineSeparator()));
  }

  private static void toPrettyString(
      final StringBuilder sb, final IncrementalRefreshStreamPlan<?> plan) {
    sb.append(System.lineSeparator()).append("Stream -> ");
    sb.append(plan.getStreamedViewInfo().getStreamedView().getUnderlyingQuery().toString())
        .append(System.lineSeparator());
    sb.append("Operations:").append(System.lineSeparator());
    plan.getOperations()
        .forEach(operation -> sb.append(operation.toString()).append(System.lineSeparator()));
    // The rationale section appears only when the text is non-null and non-empty. Plans built with
    // the two-argument constructor carry "", so they show no rationale.
    if (StringUtils.isNotEmpty(plan.getRationale())) {
      sb.append("Rationale: ")
          .append(System.lineSeparator())
          .append(plan.getRationale())
          .append(System.lineSeparator());
    }
  }
}

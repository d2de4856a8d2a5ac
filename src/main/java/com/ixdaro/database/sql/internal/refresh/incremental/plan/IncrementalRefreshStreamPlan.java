/*
 * Immutable plan for one streamed view: the view info, the ordered operations to run, and a
 * rationale explaining a fallback. The nested enum supplies the standard rationale texts, and its
 * toString returns the human-readable message.
 */
package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.refresh.StreamedViewInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

/** Plan of one stream refresh. */
@Value
@NonFinal
public class IncrementalRefreshStreamPlan<V extends IQueryBasedStreamedView> {

  StreamedViewInfo<V> streamedViewInfo;
  List<IIncrementalRefreshOperation> operations;
  /**
   * Empty string when no rationale applies; IncrementalRefreshPlan prints this only when it is
   * non-empty.
   */
  String rationale;

  public IncrementalRefreshStreamPlan(
      final StreamedViewInfo<V> streamedViewInfo,
      final List<IIncrementalRefreshOperation> operations) {
    // Defaults the rationale to "" rather than null.
    this(streamedViewInfo, operations, "");
  }

  public IncrementalRefreshStreamPlan(
      final StreamedViewInfo<V> streamedViewInfo,
      final List<IIncrementalRefreshOperation> operations,
      final String rationale) {
    this.streamedViewInfo = streamedViewInfo;
    this.operations = operations;
    this.rationale = rationale;
  }

  /** Reasons explaining the chosen plan of a stream. */
  @AllArgsConstructor
  enum StreamPlanRationale {
    /**
     * Each constant's message is what toString returns, which is the text stored as a plan's
     * rationale.
     */
    NO_IMPACT("No impact on stream => NOOP"),
    SEVERAL_CHANGE_TYPE("Impacting updates have several change types => FULL REFRESH"),
    RELATIVE_CONDITION_ON_BASE_TABLE(
        "Stream base table is updated with a relative condition => FULL REFRESH"),
    IMPACT_ALONG_OPTIONAL_RELATIONSHIP(
        "An impact is along an optional relationship => FULL REFRESH"),
    NOT_SUPPORTED_REMOVE_WHERE("Stream does not support remove where"),
    NO_POSSIBLE_REMOVE_WHERE_CONDITION("No possible remove where condition");

    /**
     * Message returned by toString instead of the constant name.
     */
    private final String rationale;

    @Override
    public String toString() {
      return this.rationale;
    }
  }
}

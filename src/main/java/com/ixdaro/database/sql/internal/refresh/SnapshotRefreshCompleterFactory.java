/*
 * Turns stream registrations into snapshot refresh tasks for one version. It keeps only
 * registrations that ask for an initial view and whose branch is unset or equal to the version's
 * branch. Each listened view of a kept registration becomes one task: aggregate views get
 * SnapshotRefreshAggViewTask and fact views get SnapshotRefreshListViewTask. Every task gets the
 * same parent and the version's query runner, and any other view type throws.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

/**
 * A factory that creates child helpers depending on the view type.
 */
public class SnapshotRefreshCompleterFactory {
  /**
   * Scanned again on each create call, so each call builds fresh tasks.
   */
  private final List<SqlDataStreamer.StreamRegistration> registrations;
  /**
   * Supplies both the branch that needRefresh compares against and the query runner given to every
   * task.
   */
  private final IInternalDatabaseVersion version;

  /**
   * Example: two registrations, one without the initial-view flag and one listening to an
   * aggregate view and a fact view, yield two tasks. If nothing qualifies, the result is an empty
   * unmodifiable list.
   */
  public List<ASnapshotRefreshTask<?>> create(CountedCompleter<?> parent) {
    return this.registrations.stream()
        .filter(this::needRefresh)
        .map(registration -> toSnapshotTasks(parent, registration))
        .flatMap(Collection::stream)
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * @return A new list of {@link ASnapshotRefreshTask} based on the given registration.
   */
  private List<ASnapshotRefreshTask<?>> toSnapshotTasks(
      CountedCompleter<?> parent,
      SqlDataStreamer.StreamRegistration registration) {
    // One registration listening to three views gives three tasks that share the registration's
    // listener.
    return registration.getListenedViews()
        .entrySet()
        .stream()
        .map(entry -> {
          final IStreamedView streamView = entry.getKey();
          final StreamingViewId streamViewId = entry.getValue();
          // The aggregate check comes first, so an object that matched both types would get the
          // aggregate task.
          if (streamView instanceof SqlAggStreamedView) {
            return toSnapshotTaskAgg(
                parent,
                new StreamedViewInfo<>(
                    (SqlAggStreamedView) streamView,
                    List.of(streamViewId),
                    registration.getListener()
                )
            );
          } else if (streamView instanceof SqlFactStreamedView) {
            return toSnapshotTaskList(
                parent,
                new StreamedViewInfo<>(
                    (SqlFactStreamedView) streamView,
                    List.of(streamViewId),
                    registration.getListener()
                )
            );
          } else {
            // The throw escapes the stream, so create returns nothing for any registration.
            throw new IxdaRoRuntimeException("Unknown view type exception: view=" + streamView);
          }
        })
        .collect(Collectors.toUnmodifiableList());
  }

  private ASnapshotRefreshTask<SqlAggStreamedView> toSnapshotTaskAgg(CountedCompleter<?> parent,
      StreamedViewInfo<SqlAggStreamedView> viewInfo) {
    return new SnapshotRefreshAggViewTask(
        parent,
        version.getQueryRunner(),
        viewInfo
    );
  }

  private ASnapshotRefreshTask<SqlFactStreamedView> toSnapshotTaskList(CountedCompleter<?> parent,
      StreamedViewInfo<SqlFactStreamedView> viewInfo) {
    return new SnapshotRefreshListViewTask(
        parent,
        version.getQueryRunner(),
        viewInfo
    );
  }

  /**
   * Returns true if it must be streamed depending on the registration options and the version
   * branch.
   *
   * @param registration registration to check
   * @return true if it should be refreshed
   */
  private boolean needRefresh(final SqlDataStreamer.StreamRegistration registration) {
    // If it's not a snapshot
    if (!registration.isSendInitialView()) {
      // With no task, this registration's listener also gets no transaction events from the parent
      // task, which collects listeners only from tasks.
      return false;
    }

    final String snapshotBranch = version.getEpoch().getBranch();
    // Example: snapshot branch b1 with listener branch b1 refreshes, with b2 is skipped, and with
    // null refreshes.
    final String listenerBranch = registration.getBranch();

    // No branch filter on the listener
    return (listenerBranch == null) ||
        // Or the listener is on the snapshot branch
        snapshotBranch.equals(listenerBranch);
  }

  public SnapshotRefreshCompleterFactory(List<SqlDataStreamer.StreamRegistration> registrations,
      IInternalDatabaseVersion version) {
    this.registrations = registrations;
    this.version = version;
  }

}

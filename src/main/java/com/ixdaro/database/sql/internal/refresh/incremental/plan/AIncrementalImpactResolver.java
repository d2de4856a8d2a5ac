package com.ixdaro.database.sql.internal.refresh.incremental.plan;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Works out which table updates can change the rows of a streamed view: an update on the base
 * table, or on a table reached by joins from the base table along a field the view uses.
 */
public abstract class AIncrementalImpactResolver<V extends IQueryBasedStreamedView> {

  private final IDatabaseSchemaEntityResolver resolver;

  /**
   * Updates with no impact are dropped, so an empty result means no update touches this view; the
   * result list cannot be modified.
   */
  List<StreamImpact> resolveImpactingUpdates(
      V streamView, List<TableUpdateDetailInternal> tableUpdates) {
    Set<FieldPath> fieldPaths = resolveFieldDependencies(streamView);
    return tableUpdates.stream()
        .map(tableUpdate -> resolveStreamImpact(tableUpdate, getBaseTable(streamView), fieldPaths))
        .filter(Objects::nonNull)
        .collect(Collectors.toUnmodifiableList());
  }

  protected abstract Set<FieldPath> resolveFieldDependencies(V streamView);

  protected abstract String getBaseTable(V streamView);

  /**
   * Resolve whether a table update impacts this stream.
   *
   * @param tableUpdate update on the table
   * @param baseTable the base table of this stream
   * @param involvedFieldPaths paths fields involved in this stream
   * @return the impact of the update on this stream, <code>null</code> if there is none
   */
  @Nullable
  private StreamImpact resolveStreamImpact(
      TableUpdateDetailInternal tableUpdate, String baseTable, Set<FieldPath> involvedFieldPaths) {
    if (tableUpdate.getTableName().equals(baseTable)) {
      // An update on the base table itself is recorded with the single empty join path, meaning
      // the whole stream is affected and no join has to be followed.
      return new StreamImpact(Set.of(JoinPath.empty()), tableUpdate);
    }

    final Set<JoinPath> impactedJoinPaths =
        involvedFieldPaths.stream()
            .map(fieldPath -> detectImpact(baseTable, fieldPath, tableUpdate.getTableName()))
            .filter(Objects::nonNull)
            .collect(Collectors.toUnmodifiableSet());
    // Several field paths that cross the updated table at the same join prefix collapse into one
    // join path, since they are gathered in a set.
    return impactedJoinPaths.isEmpty() ? null : new StreamImpact(impactedJoinPaths, tableUpdate);
  }

  /**
   * Detect if the given {@link FieldPath} is impacted by a change of currently updated table.
   *
   * <ul>
   *   <li>Empty join path would never impact a stream: return null
   *   <li>Otherwise join path to navigate from the base table to the updated join target table
   * </ul>
   *
   * @param fieldPath {@link FieldPath} involved in the data stream
   * @return a non-empty join path if the update could impact the stream, <code>null</code>
   *     otherwise
   */
  @Nullable
  private JoinPath detectImpact(String baseTable, final FieldPath fieldPath, String updatedTable) {
    final JoinPath joinPath = fieldPath.getPath();
    if (joinPath.isEmpty()) {
      return null;
    }
    // Joins are resolved one step at a time, each from the target of the step before, because a
    // join name only has meaning relative to its source table.
    String sourceTable = baseTable;
    JoinPath currentPath = JoinPath.of();
    for (String joinName : joinPath.asList()) {
      currentPath = currentPath.append(joinName);
      ITableJoin tableJoin = resolver.getJoin(sourceTable, joinName);
      String targetTableName = tableJoin.getTargetTableName();
      if (updatedTable.equals(targetTableName)) {
        // Stops at the first join whose target is the updated table, so for the path a/b/c with
        // b's target updated, the result is a/b, not a/b/c.
        return currentPath;
      }
      sourceTable = targetTableName;
    }
    return null;
  }

  public AIncrementalImpactResolver(IDatabaseSchemaEntityResolver resolver) {
    this.resolver = resolver;
  }
}

/*
 * Identifies a table as the end of a chain of joins from a base store, keeping both the resolved
 * join objects and the join path of names. fromSchema walks the path name by name. At each step it
 * takes the first schema join with that name whose source is the table reached so far, and it
 * fails when none matches. Equality and hashing use only the base store and the join path. Parent
 * tables are derived by dropping the last join.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

@Value
public class ReferencedTable {
  
  /**
   * A single table has no joins, so its actual table name is its own name and its depth is zero.
   */
  public static ReferencedTable wrapSingleTable(IDataTable table) {
    return new ReferencedTable(
        List.of(),
        table.getName(),
        JoinPath.empty()
    );
  }

  public static ReferencedTable fromSchema(final IDatabaseSchema schema, final String baseStore, final JoinPath joinPath) {
    final List<ITableJoin> relationShips = new ArrayList<>();
    String currentStore = baseStore;
    // For base A and path [j1, j2], j1 must start at A; if j1 leads to B, then j2 must start at B.
    for (String joinName : joinPath.asList()) {
      // Copied to an effectively final local so the filter lambdas can capture it.
      final String currentStoreName = currentStore;
      ITableJoin relation =
          schema.getJoins()
              .stream()
              .filter(r -> r.getName().equals(joinName))
              .filter(r -> r.getSourceTableName().equals(currentStoreName))
              .findFirst()
              .orElseThrow(() -> new IllegalArgumentException("No join with name " + joinName + " starting from table " + currentStoreName));
      relationShips.add(relation);
      currentStore = relation.getTargetTableName();
    }
    return new ReferencedTable(
        relationShips,
        baseStore,
        joinPath);
  }
  /**
   * Excluded, so two references with the same base and path are equal even when built from
   * different join lists.
   */
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private final List<? extends ITableJoin> joins;
  private final String baseStore;
  private final JoinPath joinPath;

  public ReferencedTable(List<? extends ITableJoin> joins, String baseStore, JoinPath joinPath) {
    this.joins = joins;
    this.baseStore = baseStore;
    this.joinPath = joinPath;
  }

  public String getActualTableName() {
    // Example: base A with joins A->B and B->C gives C.
    return this.joins.isEmpty() ? this.baseStore : this.joins.get(this.joins.size() - 1).getTargetTableName();
  }

  public int getDepth() {
    return this.joins.size();
  }

  public ReferencedTable getPreviousTable() {
    if (this.joins.isEmpty()) {
      return null;
    }
    final int previousSize = this.joins.size() - 1;

    // subList returns a view backed by this instance's list, not a copy.
    final List<? extends ITableJoin> joinsWithoutLast = this.joins.subList(0, previousSize);
    return new ReferencedTable(joinsWithoutLast, this.baseStore, this.joinPath.getParent());
  }

  public ITableJoin getPreviousJoin() {
    if (this.joins.isEmpty()) {
      return null;
    }
    return this.joins.get(this.joins.size() - 1);
  }

  public ReachableField getField(final String name) {
    // The field is addressed by base store and join path only; the join objects are not used.
    return new ReachableField(this.baseStore, this.joinPath, name);
  }
}

/*
 * A node in a tree of tables reached through joins; each child edge records the join and the join
 * type that lead to it. toString renders the tree with one indented line per edge.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.commons.api.schema.JoinType;

import java.util.HashSet;
import java.util.Set;

public class JoinTreeNode {

  private final ReferencedTable table;
  /**
   * Edges use Lombok equality over target node, join and join type. Nodes keep identity equality,
   * so the same join to a different node instance adds a second edge.
   */
  private final Set<JoinTreeEdge> joinTargets = new HashSet<>();

  public JoinTreeNode(ReferencedTable table) {
    this.table = table;
  }

  public boolean addJoinTarget(final JoinTreeNode targetTable, final ITableJoin join, final JoinType joinType) {
    // Returns false when an equal edge is already present.
    return this.joinTargets.add(new JoinTreeEdge(targetTable, join, joinType));
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    this.buildToString(builder, 0);
    return builder.toString();
  }

  public void buildToString(final StringBuilder builder, final int indentationLevel) {
    builder.append(this.table.getActualTableName());
    // HashSet iteration order is unspecified, so sibling order in the rendered text can vary.
    this.joinTargets.forEach(target -> {
      target.buildToString(builder, indentationLevel + 1);
    });
  }

  public ReferencedTable getTable() {
    return table;
  }

  public Set<JoinTreeEdge> getJoinTargets() {
    return joinTargets;
  }

}

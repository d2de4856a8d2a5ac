/*
 * An edge of the join tree: a join and its join type, leading to a target node, which renders
 * itself recursively for the tree's text form.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.commons.api.schema.JoinType;

import java.util.Locale;

import lombok.Data;

@Data
public class JoinTreeEdge {

  private final JoinTreeNode targetTable;
  private final ITableJoin join;
  private final JoinType joinType;

  public void buildToString(final StringBuilder builder, final int indentationLevel) {
    // Writes a new line indented by the level, then the lower-cased join name and an arrow, then
    // the target, whose own edges go one level deeper.
    builder.append("\n")
        .append("\t".repeat(indentationLevel))
        .append(this.join.getName().toLowerCase(Locale.ROOT))
        .append("->");
    this.targetTable.buildToString(builder, indentationLevel);
  }


}

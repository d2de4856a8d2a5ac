/*
 * Searches a join tree depth-first for every node whose resolved table name matches, and collects
 * the referenced tables. The multi-row vector lookup demands exactly one match: it rejects a table
 * reached by more than one path, as in a diamond-shaped schema, and it rejects a missing table.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import java.util.HashSet;
import java.util.Set;

public class QueryResolutionUtil {

  private QueryResolutionUtil() {
  }


  /**
   * Find all the {@link ReferencedTable} instances that refer to the given searched table.
   * <p>
   * For diamond schemas
   */
  public static Set<ReferencedTable> findTable(final JoinTreeNode joinTreeNode, final String searchedTableName) {

    // Results go into a HashSet, and ReferencedTable equality ignores join objects, so nodes with
    // the same base store and join path count once.
    final Set<ReferencedTable> found = new HashSet<>();

    recursivelyFindTable(joinTreeNode, searchedTableName, found);
    return found;
  }

  public static ReferencedTable findMultiRowVectorTable(final JoinTreeNode joinTreeNode, final String searchedTableName) {
    final Set<ReferencedTable> allVectorTableReferences = QueryResolutionUtil.findTable(joinTreeNode, searchedTableName);

    if (allVectorTableReferences.size() > 1) {
      throw new IllegalStateException(
          "Cannot handle a diamond is the schema and a multi row vector table " + searchedTableName);
    } else if (allVectorTableReferences.isEmpty()) {
      throw new IllegalStateException("No multi row vector table with name " + searchedTableName);
    }
    return allVectorTableReferences.iterator().next();
  }

  private static void recursivelyFindTable(final JoinTreeNode joinTreeNode, final String searchedTableName, final Set<ReferencedTable> found) {
    // The name compared is the table at the end of the node's join chain, which is the base store
    // only when there are no joins.
    if (joinTreeNode.getTable().getActualTableName().equals(searchedTableName)) {
      found.add(joinTreeNode.getTable());
    }
    // The recursion keeps no visited set and relies on the structure being a tree; each level adds
    // one stack frame.
    joinTreeNode.getJoinTargets()
        .stream()
        .map(JoinTreeEdge::getTargetTable)
        .forEach(target -> recursivelyFindTable(target, searchedTableName, found));
  }
}

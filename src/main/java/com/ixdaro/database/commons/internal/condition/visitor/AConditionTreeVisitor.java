/*
 * Base for condition-tree rewriters. A subclass sets a GraphVisitType and a TransformationMode in
 * its constructor and implements visitAndGetNewNode, which returns a replacement for a node or
 * null to keep it. rewrite hands the tree to the mode, and the mode asks the visit type to walk
 * the tree through UndirectedTreeUtils. Each visited node comes back through visit to the mode,
 * which swaps in any replacement with ConditionTree.replaceNode. Both fields must be set before
 * rewrite or visit is called.
 */
package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.util.internal.tree.UndirectedTreeUtils;
import com.selsaren.graph.impl.ITreeVisitor;

public abstract class AConditionTreeVisitor implements ITreeVisitor<ConditionNode, ConditionTree> {

  /**
   * Starts true, and InOneVisit only ever sets it to true, so for visitors in that mode
   * isEditedTree always reports true. RestartOnNodeModification clears it before each walk and
   * uses it as its loop condition.
   */
  private boolean editedTree = true;

  protected GraphVisitType graphVisitType;

  protected TransformationMode transformationMode;

  @Override
  public ConditionTree createContext(Object... args) {
    // Expects the tree as the first argument; an empty array or an argument of another type fails
    // with the usual index or cast exception.
    return (ConditionTree) args[0];
  }

  @Override
  public boolean visit(ConditionNode currentNode, ConditionTree context) {
    return transformationMode.visitNode(currentNode, context, this);
  }

  protected abstract ConditionNode visitAndGetNewNode(ConditionNode currentNode, ConditionTree context);

  public void rewrite(ConditionTree context) {
    transformationMode.transformTree(context, this);
  }

  public boolean isEditedTree() {
    return editedTree;
  }

  protected enum TransformationMode {

    InOneVisit {
      @Override
      void transformTree(ConditionTree context, AConditionTreeVisitor treeVisitor) {
        treeVisitor.graphVisitType.visitTree(context, treeVisitor);
      }

      @Override
      boolean visitNode(ConditionNode currentNode, ConditionTree context, AConditionTreeVisitor treeVisitor) {
        ConditionNode newNode = treeVisitor.visitAndGetNewNode(currentNode, context);
        if (newNode != null) {
          context.replaceNode(currentNode, newNode);
          treeVisitor.editedTree = true;
        }
        return true;
      }
    },
    RestartOnNodeModification {
      @Override
      void transformTree(ConditionTree context, AConditionTreeVisitor treeVisitor) {
        // Repeats full walks until one makes no replacement, so a rewrite that makes another
        // rewrite possible is picked up on the next walk.
        do {
          treeVisitor.editedTree = false;
          treeVisitor.graphVisitType.visitTree(context, treeVisitor);
        } while (treeVisitor.isEditedTree());
      }

      @Override
      boolean visitNode(ConditionNode currentNode, ConditionTree context, AConditionTreeVisitor treeVisitor) {
        ConditionNode newNode = treeVisitor.visitAndGetNewNode(currentNode, context);
        if (newNode != null) {
          context.replaceNode(currentNode, newNode);
          treeVisitor.editedTree = true;
          // Reports false to the walker after a replacement, while InOneVisit always reports true.
          return false;
        }
        return true;
      }
    };

    abstract void transformTree(ConditionTree context, AConditionTreeVisitor treeVisitor);

    abstract boolean visitNode(ConditionNode currentNode, ConditionTree context,
        AConditionTreeVisitor treeVisitor);
  }

  protected enum GraphVisitType {
    DFS {
      @Override
      void visitTree(ConditionTree context, AConditionTreeVisitor treeVisitor) {
        UndirectedTreeUtils.walkDfs(context, treeVisitor);
      }
    },
    BFS {
      @Override
      void visitTree(ConditionTree context, AConditionTreeVisitor treeVisitor) {
        UndirectedTreeUtils.walkBfs(context, treeVisitor);
      }
    },
    FromLeaves {
      @Override
      void visitTree(ConditionTree context, AConditionTreeVisitor treeVisitor) {
        UndirectedTreeUtils.walkFromLeaves(context, treeVisitor);
      }
    };

    abstract void visitTree(ConditionTree context, AConditionTreeVisitor treeVisitor);
  }
}

/*
 * Folds true and false leaves out of NOT, AND and OR nodes. visitAndGetNewNode dispatches on the
 * logical operator. Each handler returns a replacement node attached to the original node's
 * parent, or null when the node has no true or false child to remove.
 */
package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.commons.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.FalseLeafNode;
import com.ixdaro.database.commons.internal.condition.tree.LogicalNode;
import com.ixdaro.database.commons.internal.condition.tree.TrueLeafNode;

import java.util.ArrayList;
import java.util.List;

public class BooleanLeavesNormalizer extends AConditionTreeVisitor {

  public BooleanLeavesNormalizer() {
    this.transformationMode = TransformationMode.InOneVisit;
    this.graphVisitType = GraphVisitType.FromLeaves;
  }

  @Override
  protected ConditionNode visitAndGetNewNode(ConditionNode currentNode, ConditionTree context) {
    if (currentNode instanceof LogicalNode logicalNode) {
      final BooleanOperator operator = logicalNode.getOperator();
      return switch (operator) {
        case NOT -> visitNot(logicalNode);
        case AND -> visitAnd(logicalNode);
        case OR -> visitOr(logicalNode);
      };
    }
    // Nothing to normalize
    return null;
  }

  private ConditionNode visitNot(LogicalNode logicalNode) {
    List<ConditionNode> children = logicalNode.getChildren();
    // Fails on a NOT that does not have exactly one child, rather than picking one as its operand.
    if (children.size() != 1) {
      throw new IllegalStateException("Not must have exactly one child, children found: " + children);
    }
    var child = children.get(0);
    if (TrueLeafNode.isTrueNode(child)) {
      return new FalseLeafNode(logicalNode.getParent());
    } else if (FalseLeafNode.isFalseNode(child)) {
      return new TrueLeafNode(logicalNode.getParent());
    }
    return null;
  }

  /**
   * Example: AND(x, true, y) becomes AND(x, y), AND(x, true) becomes a copy of x, AND(true, true)
   * becomes true, and any false child makes the whole AND false at once.
   */
  private ConditionNode visitAnd(LogicalNode logicalNode) {
    List<ConditionNode> newNodeChildren = new ArrayList<>();
    boolean hasTrueChild = false;
    for (ConditionNode child : logicalNode.getChildren()) {
      if (TrueLeafNode.isTrueNode(child)) {
        hasTrueChild = true;
      } else if (FalseLeafNode.isFalseNode(child)) {
        return new FalseLeafNode(logicalNode.getParent());
      } else {
        newNodeChildren.add(child);
      }
    }
    // No true child means nothing was dropped, and a false child would already have returned, so
    // the node is kept as is.
    if (!hasTrueChild) {
      return null;
    }
    if (newNodeChildren.isEmpty()) {
      return new TrueLeafNode(logicalNode.getParent());
    } else if (newNodeChildren.size() == 1) {
      // A single remaining child replaces the AND itself, copied under the AND's parent rather
      // than wrapped in a one-child AND.
      return newNodeChildren.get(0).spawnCopy(logicalNode.getParent());
    }
    return new LogicalNode(logicalNode.getParent(), BooleanOperator.AND, newNodeChildren);
  }

  /**
   * Mirrors visitAnd with the roles swapped: a true child makes the OR true and false children are
   * dropped. For example, OR(false, x) becomes a copy of x and OR(false, false) becomes false.
   */
  private ConditionNode visitOr(LogicalNode logicalNode) {
    List<ConditionNode> newNodeChildren = new ArrayList<>();
    boolean hasFalseChild = false;
    for (ConditionNode child : logicalNode.getChildren()) {
      if (TrueLeafNode.isTrueNode(child)) {
        return new TrueLeafNode(logicalNode.getParent());
      } else if (FalseLeafNode.isFalseNode(child)) {
        hasFalseChild = true;
      } else {
        newNodeChildren.add(child);
      }
    }

    if (!hasFalseChild) {
      return null;
    }
    if (newNodeChildren.isEmpty()) {
      return new FalseLeafNode(logicalNode.getParent());
    } else if (newNodeChildren.size() == 1) {
      return newNodeChildren.get(0).spawnCopy(logicalNode.getParent());
    }
    return new LogicalNode(logicalNode.getParent(), BooleanOperator.OR, newNodeChildren);
  }

}

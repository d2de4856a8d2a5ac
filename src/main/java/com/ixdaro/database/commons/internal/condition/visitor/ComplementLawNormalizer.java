/*
 * Uses the complement law to replace an AND with false, or an OR with true, when one child is the
 * negation of another child. Nodes of any other kind, and NOT nodes themselves, are left as they
 * are.
 */
package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.commons.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.FalseLeafNode;
import com.ixdaro.database.commons.internal.condition.tree.LogicalNode;
import com.ixdaro.database.commons.internal.condition.tree.TrueLeafNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ComplementLawNormalizer extends AConditionTreeVisitor {

  public ComplementLawNormalizer() {
    this.transformationMode = TransformationMode.InOneVisit;
    this.graphVisitType = GraphVisitType.FromLeaves;
  }

  @Override
  protected ConditionNode visitAndGetNewNode(ConditionNode currentNode, ConditionTree context) {
    if (!(currentNode instanceof LogicalNode logicalNode)) {
      return null;
    }
    final BooleanOperator operator = logicalNode.getOperator();

    switch (operator) {
      case AND:
        if (containsComplementaryChildren(logicalNode)) {
          return new FalseLeafNode(logicalNode.getParent());
        }
        return null;
      case OR:
        if (containsComplementaryChildren(logicalNode)) {
          return new TrueLeafNode(logicalNode.getParent());
        }
        return null;
      default:
        return null;
    }
  }

  /**
   * Splits the children into NOT nodes and the rest, then compares the operand of each NOT with
   * each of the other children by node key, so two nodes with equal keys count as the same
   * condition. Example: AND(x = 1, NOT(x = 1)) matches and becomes false. The nested loop costs
   * one key comparison per pair drawn from the two groups.
   */
  private boolean containsComplementaryChildren(LogicalNode currentNode) {
    Map<Boolean, List<ConditionNode>> partitionedChildren = currentNode.getChildren().stream()
        .collect(Collectors.partitioningBy(child -> child instanceof LogicalNode
            && ((LogicalNode) child).getOperator().equals(BooleanOperator.NOT)));

    List<ConditionNode> currentNodeChildrenWithNegation = partitionedChildren.get(true);
    List<ConditionNode> currentNodeChildrenWithoutNegation = partitionedChildren.get(false);

    for (ConditionNode nodeWithoutNegation : currentNodeChildrenWithoutNegation) {
      for (ConditionNode nodeWithNegation : currentNodeChildrenWithNegation) {
        // The operand of a NOT node is its single child
        ConditionNode nodeWithNegationChild = nodeWithNegation.getChildren().get(0);
        if (nodeWithNegationChild.getNodeKey().equals(nodeWithoutNegation.getNodeKey())) {
          return true;
        }
      }
    }
    return false;
  }

}

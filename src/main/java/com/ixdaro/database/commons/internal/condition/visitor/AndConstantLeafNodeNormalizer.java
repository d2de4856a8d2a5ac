/*
 * Merges, inside each AND node, the constant EQUAL and IN leaves that test the same field into one
 * leaf holding the intersection of their values, or turns the whole AND into false when that
 * intersection is empty. visitAndGetNewNode skips nodes with nothing to merge. The base class
 * groups the leaves by field and calls mergeRedundantChildrenWithAndRoot, which calls
 * mergeChildren for each field, and mergeChildren builds the intersection through
 * getOperandsIntersection.
 */
package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.tree.ALeafNode;
import com.ixdaro.database.commons.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.commons.internal.condition.tree.FalseLeafNode;
import com.ixdaro.database.commons.internal.condition.tree.LeafOperation;
import com.ixdaro.database.commons.internal.condition.tree.LogicalNode;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AndConstantLeafNodeNormalizer extends AAndLeafNodeNormalizer<ConstantLeafNode> {

    @Override
  protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
    // Returns null, meaning no change, unless the node is an AND with at least two constant
    // leaves, two or more of which use EQUAL or IN on the same field.
    if (!(node instanceof LogicalNode logicalNode)) {
      return null;
    }
    if (!logicalNode.getOperator().equals(BooleanOperator.AND)) {
      return null;
    }

    List<ConstantLeafNode> constantLeafChildren = getLeafChildrenOfType(logicalNode, ConstantLeafNode.class);
    if (constantLeafChildren.size() <= 1) {
      return null;
    }

    Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField = redundantFieldsForLeafNode(constantLeafChildren, OPERATOR_TO_NORMALIZE);
    if (redundantChildrenByField.isEmpty()) {
      return null;
    }
    return normalizeLeafChildrenOfSameField(redundantChildrenByField, logicalNode);
  }

  @Override
  ALeafNode mergeChildren(Map.Entry<FieldPath, List<ConstantLeafNode>> childrenWithSameField) {
    // Example: x IN {1, 2, 3} and x = 2 intersect to {2}, giving x = 2; x IN {1, 2, 3} and x IN
    // {2, 3, 4} give x IN {2, 3}; x = 1 and x = 2 give an empty set and a false leaf. The new
    // leaves get a null parent here.
    Set<Object> operandsIntersection = getOperandsIntersection(childrenWithSameField.getValue());
    if (operandsIntersection.size() == 0) {
      return new FalseLeafNode(null);
    } else if (operandsIntersection.size() == 1) {
      return new ConstantLeafNode(childrenWithSameField.getKey(),
          LeafOperation.EQUAL,
          operandsIntersection.iterator().next(),
          null);
    } else {
      return new ConstantLeafNode(childrenWithSameField.getKey(),
          LeafOperation.IN,
          operandsIntersection,
          null);
    }
  }

  private Set<Object> getOperandsIntersection(List<ConstantLeafNode> constantNodes) {
    // Sorts the group in place by operand size, so the set is seeded from the smallest operand;
    // the resulting intersection is the same in any order.
    constantNodes.sort(Comparator.comparing(ConstantLeafNode::getOperandSize));

    Set<Object> intersection = new HashSet<>();
    addOperands(intersection, constantNodes.get(0));

    constantNodes.stream().skip(1).forEach(node -> intersectOperands(intersection, node));

    return intersection;
  }

  private static void addOperands(Set<Object> intersection, ConstantLeafNode constantNode) {
    switch (constantNode.getOperator()) {
      case EQUAL:
        intersection.add(constantNode.getOperand());
        break;
      case IN:
        intersection.addAll(((Collection<?>) constantNode.getOperand())
            .stream()
            .collect(Collectors.toSet()));
        break;
      // Not reached through the base class, which passes only EQUAL and IN leaves here because of
      // the filter applied in visitAndGetNewNode.
      default:
        throw new IxdaRoRuntimeException(
                "The operator " + constantNode.getOperator().name() + " is not IN or EQ");
    }
  }

  private static void intersectOperands(Set<Object> intersection, ConstantLeafNode constantNode) {
    switch (constantNode.getOperator()) {
      case EQUAL:
        intersection.retainAll(Set.of(constantNode.getOperand()));
        break;
      case IN:
        intersection.retainAll(((Collection<?>) constantNode.getOperand())
            .stream()
            .collect(Collectors.toSet()));
        break;
      default:
        throw new IxdaRoRuntimeException(
                "The operator " + constantNode.getOperator().name() + " is not IN or EQ");
    }
  }

  @Override
  ConditionNode mergeRedundantChildrenWithAndRoot(Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField,
                                                  LogicalNode logicalNode) {
    // Works on a copy so the AND node's own child list is not changed. Merged leaves go first,
    // followed by the children that were not merged, including non-constant ones.
    List<ConditionNode> oldNodeChildren = new ArrayList<>(logicalNode.getChildren());
    List<ConditionNode> newNodeChildren = new ArrayList<>();
    for (Map.Entry<FieldPath, List<ConstantLeafNode>> entry : redundantChildrenByField.entrySet()) {
      oldNodeChildren.removeAll(entry.getValue());
      ConditionNode newNodeChild = mergeChildren(entry);
      // One field with no common value makes the whole AND false, so the remaining fields are not
      // processed.
      if (FalseLeafNode.isFalseNode(newNodeChild)) {
        return new FalseLeafNode(logicalNode.getParent());
      }
      newNodeChildren.add(newNodeChild);
    }
    newNodeChildren.addAll(oldNodeChildren);
    return new LogicalNode(logicalNode.getParent(), BooleanOperator.AND, newNodeChildren);
  }

}

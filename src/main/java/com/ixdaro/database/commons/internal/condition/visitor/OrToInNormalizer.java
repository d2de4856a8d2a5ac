/*
 * Rewrites an OR node whose direct children hold several constant-operand EQUAL or IN leaves on
 * the same field into a single IN leaf per field, keeping every other child as it is.
 * visitAndGetNewNode filters the node, redundantFields groups the candidate leaves,
 * mergeRedundantChildrenWithOrRoot builds the new OR, and mergeOrOperandsIntoInCondition drops
 * that OR when only one child is left. Each check returns null when the rewrite does not apply.
 */
package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.tree.ALeafNodeToEvaluate;
import com.ixdaro.database.commons.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.commons.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.commons.internal.condition.tree.LeafOperation;
import com.ixdaro.database.commons.internal.condition.tree.LogicalNode;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OrToInNormalizer extends AConditionTreeVisitor {

  /**
   * Only these operations can be merged, since each reduces to a set of accepted values;
   * flattenOperands depends on this restriction.
   */
  private static final Set<LeafOperation> OPERATOR_TO_NORMALIZE = Set.of(
          LeafOperation.EQUAL,
          LeafOperation.IN
  );

  public OrToInNormalizer() {
    transformationMode = TransformationMode.InOneVisit;
    graphVisitType = GraphVisitType.FromLeaves;
  }

  @Override
  protected ConditionNode visitAndGetNewNode(final ConditionNode node, final ConditionTree context) {
    if (!(node instanceof LogicalNode)) {
      return null;
    }

    final LogicalNode logicalNode = (LogicalNode) node;

    if (!logicalNode.getOperator().equals(BooleanOperator.OR)) {
      return null;
    }

    // Only leaves with a constant operand are candidates; other children are carried over
    // unchanged.
    final List<ConstantLeafNode> constantLeafChildren = getConstantLeafChildren(logicalNode);

    if (constantLeafChildren.isEmpty()) {
      return null;
    }

    final Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField =
            redundantFields(constantLeafChildren);

    if (redundantChildrenByField.isEmpty()) {
      return null;
    }

    return mergeOrOperandsIntoInCondition(redundantChildrenByField, logicalNode);
  }

  private List<ConstantLeafNode> getConstantLeafChildren(final LogicalNode node) {
    return node.getChildren()
            .stream()
            .filter(ConditionTreeUtils::isLeafWithConstantOperand)
            .map(ConstantLeafNode.class::cast)
            .collect(Collectors.toList());
  }

  /**
   * Groups EQUAL and IN leaves by field and keeps only fields with two or more leaves. For
   * example, a = 1, a IN {2,3} and b = 4 give {a: [a = 1, a IN {2,3}]}, and b's single leaf is
   * dropped; an OR with no repeated field yields an empty map.
   */
  private Map<FieldPath, List<ConstantLeafNode>> redundantFields(final List<ConstantLeafNode> constantNodes) {
    return constantNodes
            .stream()
            .filter(constantNode -> OPERATOR_TO_NORMALIZE.contains(constantNode.getOperator()))
            .collect(Collectors.groupingBy(ALeafNodeToEvaluate::getField))
            .entrySet()
            .stream()
            .filter(e -> e.getValue().size() > 1)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private ConditionNode mergeOrOperandsIntoInCondition(final Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField,
                                                       final LogicalNode currentNode) {
    final LogicalNode newNode = mergeRedundantChildrenWithOrRoot(redundantChildrenByField, currentNode);

    // The condition has been normalized into a single IN condition, and thus the
    // encompassing OR node is no longer needed
    if (newNode.getChildren().size() == 1) {
      // For example, "a = 1 || a = 2" leaves the one child "a IN {1,2}", which is copied under the
      // original parent instead of being wrapped in a one-child OR.
      return newNode.getChildren().get(0).spawnCopy(currentNode.getParent());
    }

    return newNode;
  }

  private LogicalNode mergeRedundantChildrenWithOrRoot(Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField, LogicalNode currentNode) {
    // Works on a copy so that removing merged leaves leaves the visited node's own children list
    // untouched.
    final List<ConditionNode> oldNodeChildren = new ArrayList<>(currentNode.getChildren());
    final List<ConditionNode> newNodeChildren = new ArrayList<>();

    // Each redundant field becomes one IN leaf, and its source leaves are removed from the
    // remaining children, which are then appended after all merged leaves.
    for (final Map.Entry<FieldPath, List<ConstantLeafNode>> entry : redundantChildrenByField.entrySet()) {
      oldNodeChildren.removeAll(entry.getValue());
      newNodeChildren.add(
              new ConstantLeafNode(
                      entry.getKey(),
                      LeafOperation.IN,
                      flattenOperands(entry.getValue()),
                      null
              )
      );

    }
    newNodeChildren.addAll(oldNodeChildren);

    return new LogicalNode(currentNode.getParent(), BooleanOperator.OR, newNodeChildren);
  }

  /**
   * Unions the values of all grouped leaves into a set, so duplicates collapse: a = 1 and a IN
   * {1,2} give {1,2}.
   */
  private Set<Object> flattenOperands(List<ConstantLeafNode> constantNodes) {
    return constantNodes
            .stream()
            .flatMap(constantNode -> {
              switch (constantNode.getOperator()) {
                case EQUAL:
                  return Stream.of(constantNode.getOperand());
                case IN:
                  // An IN operand is treated as a collection, and each of its elements joins the
                  // set.
                  return ((Collection<?>) constantNode.getOperand()).stream();
                default:
                  // Not reached through redundantFields, which only lets EQUAL and IN leaves
                  // through.
                  throw new IxdaRoRuntimeException(
                          "The operator " + constantNode.getOperator().name() + " is not IN or EQ");
              }
            })
            .collect(Collectors.toSet());
  }
}

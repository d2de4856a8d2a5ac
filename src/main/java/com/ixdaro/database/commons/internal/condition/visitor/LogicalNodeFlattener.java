package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.commons.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.LogicalNode;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Flatten {@link LogicalNode}s with a {@link BooleanOperator} similar to one of their children.
 * <p>
 * E.g. : "(f_0 = 0 && f_1 = 1) && f_0 = 2" -> "f_0 = 0 && f_1 = 1 && f_0 = 2"
 */
public class LogicalNodeFlattener extends AConditionTreeVisitor {

  /**
   * {@link BooleanOperator}s to which the flattening can be potentially applied
   */
  private static final Set<BooleanOperator> FLATTENABLE_OPERATOR = Set.of(
          BooleanOperator.AND,
          BooleanOperator.OR
  );

  public LogicalNodeFlattener() {
    // One bottom-up pass is enough: children are flattened before their parent, so a parent only
    // needs to lift one level of same-operator children.
    transformationMode = TransformationMode.InOneVisit;
    graphVisitType = GraphVisitType.FromLeaves;
  }

  @Override
  protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
    if (!(node instanceof LogicalNode)) {
      return null;
    }

    final LogicalNode logicalNode = (LogicalNode) node;

    final BooleanOperator operator = logicalNode.getOperator();

    if (FLATTENABLE_OPERATOR.contains(operator)) {
      return flattenIfPossible(logicalNode, operator);
    }

    return null;
  }

  /**
   * Flattens the {@code currentNode} children if its {@link BooleanOperator} is similar to some
   * of their children and returns the newly created {@link LogicalNode}
   *
   * @param currentNode the currently visited node
   * @param currentNodeOperator the operator of the currently visited node
   * @return the newly created {@link LogicalNode} if possible, else {@code null}
   */
  @SuppressWarnings("PMD.ConfusingTernary")
  private LogicalNode flattenIfPossible(LogicalNode currentNode, BooleanOperator currentNodeOperator) {
    // Collected into a Set, so the lifted grandchildren follow set iteration order rather than the
    // original child order.
    Set<ConditionNode> childrenWithSameOperator = getChildrenWithTargetOperator(
            currentNode,
            currentNodeOperator
    );

    if (childrenWithSameOperator.isEmpty()) {
      return null;
    }

    // The lifted grandchildren come first, then the remaining original children; the order of the
    // operands changes but not the result for AND or OR.
    List<ConditionNode> newNodeChildren = childrenWithSameOperator
            .stream()
            .flatMap(childWithSameOperator -> childWithSameOperator.getChildren().stream())
            .collect(Collectors.toList());

    newNodeChildren.addAll(currentNode.getChildren());
    // Removes the same-operator children themselves after adding all children, leaving only their
    // grandchildren in their place.
    newNodeChildren.removeAll(childrenWithSameOperator);

    // Children of other operators, e.g. NOT under AND, are kept as they are.
    return new LogicalNode(currentNode.getParent(), currentNodeOperator, newNodeChildren);
  }

  private Set<ConditionNode> getChildrenWithTargetOperator(
          LogicalNode logicalNode,
          BooleanOperator targetOperator
  ) {
    return logicalNode.getChildren()
            .stream()
            .filter(child -> child instanceof LogicalNode
                    && ((LogicalNode) child).getOperator().equals(targetOperator))
            .collect(Collectors.toSet());
  }
}

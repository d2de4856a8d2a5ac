package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.commons.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.commons.internal.condition.tree.LogicalNode;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Handles {@code NOT} operators by removing double negations and
 * applying De Morgan's laws to push them down towards the leaves.
 *
 * <p>De Morgan's law for AND is:
 * <pre><code>NOT (left AND right) == NOT (left) OR NOT (right)</code></pre>
 *
 * <p>De Morgan's law for OR is:
 * <pre><code>NOT (left OR right) == NOT (left) AND NOT (right)</code></pre>
 *
 * <p>If the condition contains a NOT operator, it will always have one child. This child can either
 * be a leaf or another logical node. If the child is another NOT operator, a double negation is in
 * place.
 */
public class NotNodeNormalizer extends AConditionTreeVisitor {

  public NotNodeNormalizer() {
    // DFS in one visit: a NOT is rewritten before its children are visited, so the NOT nodes that
    // De Morgan creates over the grandchildren are handled further down in the same pass.
    transformationMode = TransformationMode.InOneVisit;
    graphVisitType = GraphVisitType.DFS;
  }

  @Override
  protected ConditionNode visitAndGetNewNode(final ConditionNode node, final ConditionTree context) {
    if (!(node instanceof LogicalNode)) {
      return null;
    }

    final LogicalNode currentNode = (LogicalNode) node;

    if (!currentNode.getOperator().equals(BooleanOperator.NOT)) {
      return null;
    }

    // Double negation is checked before De Morgan, so "NOT NOT x" gives x instead of being pushed
    // down.
    final ConditionNode nodeWithoutDoubleNegation = removeDoubleNegationIfPossible(currentNode);

    if (nodeWithoutDoubleNegation != null) {
      return nodeWithoutDoubleNegation;
    }

    return applyDeMorganTheoremIfPossible(currentNode);
  }

  private ConditionNode removeDoubleNegationIfPossible(final LogicalNode currentNode) {
    // Assumes a NOT node has exactly one child, as stated in the class comment; a NOT with no
    // children throws here.
    if (!(currentNode.getChildren().get(0) instanceof LogicalNode)) {
      return null;
    }

    final LogicalNode childNode = (LogicalNode) currentNode.getChildren().get(0);

    if (!childNode.getOperator().equals(BooleanOperator.NOT)) {
      return null;
    }

    final ConditionNode grandChildNode = childNode.getChildren().get(0);
    final LogicalNode parentOfCurrentNode = currentNode.getParent();

    // The grandchild is copied under the parent of the outer NOT, skipping both NOT nodes.
    return grandChildNode.spawnCopy(parentOfCurrentNode);
  }

  private ConditionNode applyDeMorganTheoremIfPossible(final LogicalNode currentNode) {
    if (!(currentNode.getChildren().get(0) instanceof LogicalNode)) {
      return null;
    }

    final LogicalNode childNode = (LogicalNode) currentNode.getChildren().get(0);
    final BooleanOperator operator = childNode.getOperator();

    // Only AND and OR have a De Morgan form here; a NOT child is already handled as a double
    // negation.
    if (!operator.equals(BooleanOperator.AND)
            && !operator.equals(BooleanOperator.OR)) {
      return null;
    }

    return applyDeMorganTheorem(currentNode, childNode, operator);
  }

  private ConditionNode applyDeMorganTheorem(final LogicalNode logicalNode, final LogicalNode logicalChildNode,
                                             final BooleanOperator operator) {
    final List<ConditionNode> newNodeChildren = logicalChildNode.getChildren()
            .stream()
            .map(NotNodeNormalizer::negateNode)
            .collect(Collectors.toList());

    // Example: "NOT (a AND b)" gives "NOT a OR NOT b".
    return new LogicalNode(
            logicalNode.getParent(),
            ConditionTreeUtils.switchOrAndOperator(operator),
            newNodeChildren
    );
  }

  private static ConditionNode negateNode(final ConditionNode nodeToNegate) {
    return new LogicalNode(
            null,
            BooleanOperator.NOT,
            List.of(nodeToNegate)
    );
  }
}

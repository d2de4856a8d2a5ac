package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.tree.ALeafNode;
import com.ixdaro.database.commons.internal.condition.tree.ALeafNodeToEvaluate;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.LeafOperation;
import com.ixdaro.database.commons.internal.condition.tree.LogicalNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract class for normalizers extracting redundant leaf nodes from logical nodes and merging those leaf nodes.
 *
 * @param <T> the leaf task child to treat, must extend {@link ALeafNodeToEvaluate}.
 */
public abstract class AAndLeafNodeNormalizer<T extends ALeafNodeToEvaluate> extends AConditionTreeVisitor {

  /**
   * Operators for which we can find equivalent leaf nodes.
   */
  static final Set<LeafOperation> OPERATOR_TO_NORMALIZE = Set.of(LeafOperation.EQUAL, LeafOperation.IN);

  /**
   * Each AND node is rewritten at most once per pass, visiting children before parents so merges
   * inside nested ANDs are already done when the parent is examined.
   */
  public AAndLeafNodeNormalizer() {
    this.transformationMode = TransformationMode.InOneVisit;
    this.graphVisitType = GraphVisitType.FromLeaves;
  }

  /**
   * Return the children of the provided logical nodes that are children of the specified type.
   *
   * @param node     a logical node for which we want to extract the existing leaf children of a given type.
   * @param nodeType the type of leaf nodes to return.
   * @return the children of this node which are instances of the input type.
   */
  <N extends ALeafNodeToEvaluate> List<N> getLeafChildrenOfType(LogicalNode node, Class<N> nodeType) {
    return node.getChildren().stream()
        .filter(nodeType::isInstance)
        .map(nodeType::cast)
        .collect(Collectors.toList());
  }

  /**
   * Find the leaves which are associated to the same fields and of the same/equivalent type.
   * @param constantNodes the child nodes, with operations among the set of <code>OPERATOR_TO_NORMALIZE</code>.
   * @param operationsToFilter the operations of the leaves to keep
   * @return a map associating to each field the child nodes, when there are more than one, which apply on this field.
   */
  Map<FieldPath, List<T>> redundantFieldsForLeafNode(List<T> constantNodes, Set<LeafOperation> operationsToFilter) {
    // Only fields with at least two qualifying leaves are kept; for example [a=1, a IN {1,2}, b=3]
    // yields {a: [a=1, a IN {1,2}]} and b is dropped. Leaves with other operators never appear in
    // the result.
    return constantNodes.stream()
        .filter(constantNode -> operationsToFilter.contains(constantNode.getOperator()))
        .collect(Collectors.groupingBy(ALeafNodeToEvaluate::getField))
        .entrySet().stream()
        .filter(e -> e.getValue().size() > 1)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Returns null when the subclass merged nothing, so the tree is left unchanged. If the merge
   * leaves a single child, that child replaces the AND itself, re-parented to the AND's parent.
   */
  ConditionNode normalizeLeafChildrenOfSameField(Map<FieldPath, List<T>> redundantChildrenByField, LogicalNode currentNode) {
    ConditionNode newNode = mergeRedundantChildrenWithAndRoot(redundantChildrenByField, currentNode);
    if (newNode == null) {
      return null;
    }
    // A lone child can also be a FalseLeafNode produced when a merge found an empty intersection.
    if (newNode.getChildren().size() == 1) {
      return newNode.getChildren().get(0).spawnCopy(currentNode.getParent());
    }
    return newNode;
  }

  /**
   * Generate the new {@link LogicalNode} from a map of redundant children nodes associated to
   * the keys with merged conditions, and the old {@link LogicalNode} to generate the new children for.
   *
   * @param redundantChildrenByField the keys are the fields, the values are the redundant children on each field
   * @param currentNode   the node to remove and replace with the new {@link ALeafNodeToEvaluate}s.
   * @return The new {@link LogicalNode} with the specified children merged and the old children set aside.
   */
  abstract ConditionNode mergeRedundantChildrenWithAndRoot(Map<FieldPath, List<T>> redundantChildrenByField,
                                                           LogicalNode currentNode);

  /**
   * Merge the redundant children nodes in a {@link Map.Entry}
   * with key the {@link FieldPath} and value the list of {@link ALeafNodeToEvaluate} on the field, in one {@link ALeafNode}.
   *
   * @return the new {@link ALeafNode} merged from the old ones.
   */
  abstract ALeafNode mergeChildren(Map.Entry<FieldPath, List<T>> childrenWithSameField);
}

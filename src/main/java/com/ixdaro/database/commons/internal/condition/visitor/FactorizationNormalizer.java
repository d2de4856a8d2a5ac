package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.commons.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.commons.internal.condition.tree.IConditionNodeKey;
import com.ixdaro.database.commons.internal.condition.tree.LogicalNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Factorize {@link LogicalNode}s by {@link BooleanOperator} factorization.
 * <p>
 * E.g. : "( f_0 = 1 && f_1 = 3 ) || (f_0 = 1 && f_1 = 4)" -> "f_0 = 1 && ( f_1 = 3 || f_1 = 4 )"
 * <p>
 * This visitor also applies {@link BooleanOperator} absorption.
 * <p>
 * E.g. : "(f_0 = 0 && f_1 = 1) || (f_0 = 0)" -> "f_0 = 0"
 *
 * @see OrToInNormalizer
 */
public class FactorizationNormalizer extends AConditionTreeVisitor {

  /**
   * {@link BooleanOperator}s to which the factorization can be potentially applied
   */
  private static final Set<BooleanOperator> OPERATOR_TO_FACTORIZE = Set.of(
          BooleanOperator.AND,
          BooleanOperator.OR
  );

  /**
   * BFS with restart on modification: each rewrite restarts the visit, so a factorized node built
   * from older children is visited again and can be factorized further.
   */
  public FactorizationNormalizer() {
    graphVisitType = GraphVisitType.BFS;
    transformationMode = TransformationMode.RestartOnNodeModification;
  }

  @Override
  protected ConditionNode visitAndGetNewNode(final ConditionNode node, final ConditionTree context) {
    if (!(node instanceof LogicalNode)) {
      return null;
    }
    final LogicalNode logicalNode = (LogicalNode) node;

    final BooleanOperator operator = logicalNode.getOperator();

    if (!OPERATOR_TO_FACTORIZE.contains(operator)) {
      return null;
    }

    if (logicalNode.getChildren().size() <= 1) {
      return null;
    }

    // Example for an OR node: "(a && b) || (a && c)" gives [[a, b], [a, c]]; a plain child "a"
    // gives [a].
    final List<List<ConditionNode>> childrenSubConditions = getChildrenSubConditions(logicalNode);

    return createFactorizedNodeIfPossible(logicalNode, childrenSubConditions);
  }

  /**
   * Returns, for each child of the {@code visitedNode}, its sub conditions: the child's own
   * children if the child uses the operator opposite to the one of the {@code visitedNode},
   * else the child alone.
   *
   * @param visitedNode visited logical node
   * @return the list of visitedNode children's sub conditions
   **/
  private List<List<ConditionNode>> getChildrenSubConditions(LogicalNode visitedNode) {
    List<List<ConditionNode>> childrenSubConditions = new ArrayList<>();

    for (ConditionNode child : visitedNode.getChildren()) {
      childrenSubConditions.add(
              getChildSubConditions(
                      child,
                      ConditionTreeUtils.switchOrAndOperator(visitedNode.getOperator())
              )
      );
    }

    return childrenSubConditions;
  }

  private List<ConditionNode> getChildSubConditions(
          ConditionNode child,
          BooleanOperator targetChildrenOperator
  ) {
    if (child instanceof LogicalNode
            && ((LogicalNode) child)
            .getOperator()
            .equals(targetChildrenOperator)) {
      return child.getChildren();
    }
    return List.of(child);
  }

  /**
   * Creates a {@link LogicalNode} with new factorized structure if possible
   *
   * @param visitedNode               currently visited node
   * @param childrenSubConditions the list of factorizable children's sub conditions
   * @return the new factorized {@link ConditionNode} if possible, else {@code null}
   */
  private ConditionNode createFactorizedNodeIfPossible(
          LogicalNode visitedNode,
          List<List<ConditionNode>> childrenSubConditions) {

    // The constructor removes the shortest entry from childrenSubConditions, so that list is not
    // the same after this call.
    final FactorizationData factorizationData = new FactorizationData(childrenSubConditions, visitedNode);

    // Check whether absorption can be applied
    final ConditionNode absorbedNode = applyAbsorptionIfPossible(factorizationData);
    if (absorbedNode != null) {
      return absorbedNode;
    }

    if (!factorizationData.isFactorizationPossible()) {
      return null;
    }

    return applyFactorizationWithoutAbsorption(factorizationData);
  }

  /**
   * Checks whether absorption can apply and returns the result
   *
   * @param factorizationData   the factorization data
   * @return {@code null} if absorption is not possible, else the result of the absorption
   */
  private ConditionNode applyAbsorptionIfPossible(FactorizationData factorizationData) {
    if (!factorizationData.isAbsorptionPossible()) {
      return null;
    }

    final List<ConditionNode> commonSubConditions = factorizationData.getCommonSubConditions();
    final LogicalNode visitedNode = factorizationData.getVisitedNode();

    // A single common sub condition replaces the visited node directly; it is copied under the
    // visited node's parent.
    if (commonSubConditions.size() == 1) {
      return commonSubConditions.get(0).spawnCopy(visitedNode.getParent());
    }

    // Several common sub conditions are kept joined by the opposite operator, e.g. "(a && b) || (a
    // && b && c)" gives "a && b".
    return new LogicalNode(
            visitedNode.getParent(),
            ConditionTreeUtils.switchOrAndOperator(visitedNode.getOperator()),
            commonSubConditions
    );
  }

  /**
   * Applies factorization on {@code commonSubConditions} and generates a new
   * {@link LogicalNode} to replace the {@code visitedNode}
   *
   * @param factorizationData the factorization data
   * @return new {@link LogicalNode} with the factorized structure
   */
  private ConditionNode applyFactorizationWithoutAbsorption(FactorizationData factorizationData) {
    final List<ConditionNode> commonSubConditions = factorizationData.getCommonSubConditions();
    final LogicalNode visitedNode = factorizationData.getVisitedNode();
    final List<ConditionNode> newNodeChildren = new ArrayList<>();

    // Built with a null parent, like the negated nodes in NotNodeNormalizer; it holds, for each
    // child, the part left after removing the common sub conditions, joined by the visited
    // operator.
    final LogicalNode notCommonSubConditionsNode = new LogicalNode(
            null,
            visitedNode.getOperator(),
            getNotCommonSubConditions(visitedNode, commonSubConditions)
    );
    newNodeChildren.add(notCommonSubConditionsNode);

    // Example: "(a && b) || (a && c)" gives children [(b || c), a] under AND, i.e. "(b || c) &&
    // a".
    newNodeChildren.addAll(commonSubConditions);

    return new LogicalNode(
            visitedNode.getParent(),
            ConditionTreeUtils.switchOrAndOperator(visitedNode.getOperator()),
            newNodeChildren
    );
  }

  /**
   * Keeps at most one non-common grandchild per child (findAny), which matches the factorization
   * rule that each child has at most one sub condition beyond the common ones. A child that is
   * itself a leaf has no children and contributes nothing.
   */
  private List<ConditionNode> getNotCommonSubConditions(LogicalNode visitedNode, List<ConditionNode> commonSubConditions) {
    final Set<IConditionNodeKey> commonSubConditionKeys = commonSubConditions
            .stream()
            .map(ConditionNode::getNodeKey)
            .collect(Collectors.toSet());

    final List<ConditionNode> notCommonSubConditions = new ArrayList<>();
    for (final ConditionNode visitedNodeChild : visitedNode.getChildren()) {
      // Comparison is by node key, not identity, so equal conditions in different subtrees count
      // as common.
      final Optional<ConditionNode> notCommonSubCondition = visitedNodeChild.getChildren()
              .stream()
              .filter(node -> !commonSubConditionKeys.contains(node.getNodeKey()))
              .findAny();

      notCommonSubCondition.ifPresent(notCommonSubConditions::add);
    }

    return notCommonSubConditions;
  }

  @Value
  @NonFinal
  private static class FactorizationData {
    /**
     * Common sub condition between {@code visitedNode} children subtrees
     */
    List<ConditionNode> commonSubConditions;

    /**
     * {@link LogicalNode} instance in which the factorization or the absorption occurs
     */
    LogicalNode visitedNode;

    /**
     * Indicates whether factorization can apply
     * <p>
     * Two conditions must be respected to apply factorization:
     * <ol>
     * <li> There is at least one common sub condition
     * <li> All other child sub conditions have a size of at most the size of
     * {@code commonSubConditions} plus 1 (the not common child subtree)
     * </ol>
     */
    boolean isFactorizationPossible;

    /**
     * Indicates whether absorption can apply
     * <p>
     * Absorption is possible if the {@link #commonSubConditions} size is
     * the shortest child sub condition size
     */
    boolean isAbsorptionPossible;

    @SuppressWarnings("PMD.ForLoopShouldBeWhile")
    private FactorizationData(
            List<List<ConditionNode>> childrenSubConditions,
            LogicalNode visitedNode) {
      // The shortest list bounds the common sub conditions, since a common one must appear in
      // every child. An empty input throws here; callers only reach this with at least two
      // children.
      final List<ConditionNode> shortestChildSubConditions = childrenSubConditions.stream()
              .min(Comparator.comparingInt(List::size))
              .orElseThrow(() -> new IllegalArgumentException("The input childrenSubConditions can not be empty"));

      // Removes by equals, so only the first list equal to the shortest one is dropped; an
      // identical list in another child stays and is still compared.
      childrenSubConditions.remove(shortestChildSubConditions);

      this.commonSubConditions = getCommonSubConditions(shortestChildSubConditions, childrenSubConditions);

      // Example: common [a] and other children [a, b] and [a, c] have size 2 <= 1 + 1, so
      // factorization holds; [a, b, c] would block it.
      this.isFactorizationPossible = commonSubConditions.size() > 0
              && childrenSubConditions.stream()
              .allMatch(childSubConditions -> childSubConditions.size() <= commonSubConditions.size() + 1);

      // True also when the shortest child has no sub conditions in common with itself only if it
      // is empty; with a non-empty shortest list it means that whole child is shared.
      this.isAbsorptionPossible = commonSubConditions.size() == shortestChildSubConditions.size();

      this.visitedNode = visitedNode;
    }

    private List<ConditionNode> getCommonSubConditions(
            List<ConditionNode> shortestChildSubConditions,
            List<List<ConditionNode>> otherChildrenSubConditions
    ) {
      // Compute the list of keys for each non-shortest child sub condition to have faster access
      final List<Set<IConditionNodeKey>> childrenSubConditionKeys = otherChildrenSubConditions
              .stream()
              .map(subConditions -> subConditions
                      .stream()
                      .map(ConditionNode::getNodeKey)
                      .collect(Collectors.toSet())
              )
              .collect(Collectors.toList());

      return shortestChildSubConditions.stream()
              .filter(node -> childrenSubConditionKeys
                      .stream()
                      .allMatch(subConditionKeys -> subConditionKeys.contains(node.getNodeKey()))
              )
              .collect(Collectors.toList());
    }
  }
}

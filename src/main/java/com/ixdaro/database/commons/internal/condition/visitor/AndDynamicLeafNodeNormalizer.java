/*
 * Merges, inside each AND node, the parameter-bound leaves that apply the one configured operation
 * to the same field and name the same parameter, since repeating such a test changes nothing.
 * visitAndGetNewNode filters candidate AND nodes. The base class then groups the leaves by field
 * and calls mergeRedundantChildrenWithAndRoot, which asks mergeChildren for one leaf per field.
 */
package com.ixdaro.database.commons.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.tree.ALeafNode;
import com.ixdaro.database.commons.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.commons.internal.condition.tree.ConditionNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.DynamicLeafNode;
import com.ixdaro.database.commons.internal.condition.tree.LeafOperation;
import com.ixdaro.database.commons.internal.condition.tree.LogicalNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AndDynamicLeafNodeNormalizer extends AAndLeafNodeNormalizer<DynamicLeafNode> {


   private final LeafOperation normalizedOperation;

   public AndDynamicLeafNodeNormalizer(LeafOperation normalizedOperation) {
      // Only EQUAL and IN are accepted; any other operation fails here, at construction, rather
      // than during a rewrite.
      if (!OPERATOR_TO_NORMALIZE.contains(normalizedOperation)) {
         throw new IllegalArgumentException("The input normalizedOperation " + normalizedOperation + " is not EQUAL or IN");
      }
      this.normalizedOperation = normalizedOperation;
   }


   @Override
   protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
      if (!(node instanceof LogicalNode logicalNode)) {
         return null;
      }
      if (!logicalNode.getOperator().equals(BooleanOperator.AND)) {
         return null;
      }

      List<DynamicLeafNode> dynamicLeafChildren = getLeafChildrenOfType(logicalNode, DynamicLeafNode.class);
      if (dynamicLeafChildren.size() <= 1) {
         return null;
      }

      // Only leaves using normalizedOperation are grouped, so an EQUAL leaf and an IN leaf on the
      // same field stay apart.
      Map<FieldPath, List<DynamicLeafNode>> redundantChildrenByField = redundantFieldsForLeafNode(dynamicLeafChildren, Set.of(normalizedOperation));
      if (redundantChildrenByField.isEmpty()) {
         return null;
      }

      return normalizeLeafChildrenOfSameField(redundantChildrenByField, logicalNode);
   }

   @Override
   ALeafNode mergeChildren(Map.Entry<FieldPath, List<DynamicLeafNode>> childrenWithSameField) {
      // Example: x = :p and x = :p become one x = :p with a null parent, while x = :p and x = :q
      // return null.
      List<String> distinctParameters = childrenWithSameField.getValue()
            .stream()
            .map(DynamicLeafNode::getParameterName)
            .distinct()
            .collect(Collectors.toList());
      if (distinctParameters.size() != 1) {
         // Children using different parameters are not merged.
         return null;
      }
      return new DynamicLeafNode(normalizedOperation,
              childrenWithSameField.getKey(),
              distinctParameters.get(0),
              null);
   }

   @Override
   ConditionNode mergeRedundantChildrenWithAndRoot(Map<FieldPath, List<DynamicLeafNode>> redundantChildrenByField,
                                                   LogicalNode logicalNode) {
      List<ConditionNode> oldNodeChildren = new ArrayList<>(logicalNode.getChildren());
      List<ConditionNode> newNodeChildren = new ArrayList<>();
      for (Map.Entry<FieldPath, List<DynamicLeafNode>> entry : redundantChildrenByField.entrySet()) {
         ALeafNode mergedRedundantChildren = mergeChildren(entry);
         if (mergedRedundantChildren != null) {
            // Originals are removed only when their field was merged, so a field whose leaves use
            // different parameters keeps all of them.
            oldNodeChildren.removeAll(entry.getValue());
            newNodeChildren.add(mergedRedundantChildren);
         }
      }
      // Null when no field merged, so the visitor makes no replacement for this node.
      if (newNodeChildren.isEmpty()) {
         return null;
      }
      newNodeChildren.addAll(oldNodeChildren);
      return new LogicalNode(logicalNode.getParent(), BooleanOperator.AND, newNodeChildren);
   }

}

package com.ixdaro.database.commons.internal.condition;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.condition.tree.ALeafNode;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTree;
import com.ixdaro.database.commons.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.commons.internal.condition.tree.LeafOperation;
import com.ixdaro.database.commons.internal.condition.visitor.AndConstantLeafNodeNormalizer;
import com.ixdaro.database.commons.internal.condition.visitor.AndDynamicLeafNodeNormalizer;
import com.ixdaro.database.commons.internal.condition.visitor.BooleanLeavesNormalizer;
import com.ixdaro.database.commons.internal.condition.visitor.ComplementLawNormalizer;
import com.ixdaro.database.commons.internal.condition.visitor.FactorizationNormalizer;
import com.ixdaro.database.commons.internal.condition.visitor.LogicalNodeFlattener;
import com.ixdaro.database.commons.internal.condition.visitor.NotNodeNormalizer;
import com.ixdaro.database.commons.internal.condition.visitor.OrToInNormalizer;
import com.ixdaro.database.commons.internal.condition.visitor.TypeAlignmentVisitor;
import com.selsaren.condition.ICondition;

/**
 * Object in charge of optimizing a given condition, in order to minimize the number of clauses.
 *
 */
public final class ConditionNormalizer {

    /**
     * Normalizes the provided condition.
     * <p>
     * The normalizers are applied in a fixed order.
     *
     * @param condition      Condition to normalize.
     * @param entityResolver resolver for the database entities.
     * @param tableName      The table name.
     * @return The normalized condition.
     */
    ICondition normalizeCondition(
            final ICondition condition,
            final IDatabaseSchemaEntityResolver entityResolver,
            final String tableName) {
        // Every normalizer below rewrites this tree in place. It is mapped back to a condition
        // only when the normalizers are done.
        final ConditionTree conditionTree = ConditionTreeUtils.createConditionTree(condition);

        // Applied first: aligns the type of the right-hand side of comparison predicates on the type of the
        // field that is associated to it.
        final TypeAlignmentVisitor typeAlignmentVisitor = new TypeAlignmentVisitor(entityResolver, tableName);
        // This runs before the single-leaf check, so even a lone leaf gets its operand type
        // aligned.
        typeAlignmentVisitor.rewrite(conditionTree);

        // A single leaf needs no further normalization.
        if (conditionTree.getRoot() instanceof ALeafNode) {
            // Return early with the aligned leaf: the logical normalizers below only act on
            // composite nodes.
            return ConditionTreeUtils.mapTreeToCondition(conditionTree);
        }

        // Applied before the NotNodeNormalizer.
        new ComplementLawNormalizer().rewrite(conditionTree);

        // Applied before the FactorizationNormalizer.
        new NotNodeNormalizer().rewrite(conditionTree);

        // This gives additional opportunity for the further optimizations.
        new LogicalNodeFlattener().rewrite(conditionTree);

        // Runs on the tree already flattened by the step above.
        new FactorizationNormalizer().rewrite(conditionTree);

        // The IN conditions produced by the first normalizer are then simplified by the following ones when they apply to
        // a same field in an AND condition.
        new OrToInNormalizer().rewrite(conditionTree);
        // Constant leaves are merged first, then EQUAL leaves, then IN leaves. Each dynamic
        // normalizer instance only handles the operation it was built with.
        new AndConstantLeafNodeNormalizer().rewrite(conditionTree);
        new AndDynamicLeafNodeNormalizer(LeafOperation.EQUAL).rewrite(conditionTree);
        new AndDynamicLeafNodeNormalizer(LeafOperation.IN).rewrite(conditionTree);

        // Applied last to simplify trivial boolean expressions.
        new BooleanLeavesNormalizer().rewrite(conditionTree);

        // The tree, now rewritten in place by every step above, is turned back into a condition.
        return ConditionTreeUtils.mapTreeToCondition(conditionTree);
    }
}

package com.selsaren.store.part.impl;

import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;

/**
 * Collection of walkers for {@link APartitioningNode}.
 *
 */
public class PartitioningNodeWalkers {

    private PartitioningNodeWalkers() {
    }

    /**
     * Base class to walk on a node of a hierarchical tree partitioning i.e. {@link APartitioningNode}.
     *
     * There is one walk method per type of partitioning node, so that each node type gets the
     * appropriate corresponding operation behavior.
     *
     * @param <T>
     * 		The return type of the operation driven by the {@link APartitioningNodeWalker}.
     */
    public static abstract class APartitioningNodeWalker<T> {

        public abstract T walk(PartitioningNode node);

        public abstract T walk(SinglePartitionPartitioningNode node);

        public abstract T walk(PartitioningNodeWithMultiFieldModulo node);
    }

    /**
     * An {@link APartitioningNodeWalker} to compute the cardinality of a {@link APartitioningNode} hierarchy.
     *
     */
    public static class CardinalityCalculator extends APartitioningNodeWalker<Integer> {

        @Override
        public Integer walk(PartitioningNode node) {
            // The product of the function cardinalities of the default rule; an empty function
            // array gives 1.
            int defaultRuleCardinality = Arrays
                    .stream(node.functions)
                    .mapToInt(function -> function.getCardinality())
                    .reduce(1, (left, right) -> left == -999 || right == -999 ? -999 : left * right);
            // -999 marks an undefined cardinality. Any function of -999 makes the product -999.
            if (defaultRuleCardinality == -999) {
                return -999;
            }
            if (node.children.isEmpty()) {
                return defaultRuleCardinality;
            }

            int childrenCardinality = calculateChildrenCardinality(node.children);
            if (childrenCardinality == -999) {
                return -999;
            }
            // Default-rule partitions plus those created by children, for example 4 + (2 + 3) = 9.
            return defaultRuleCardinality + childrenCardinality;
        }

        @Override
        public Integer walk(PartitioningNodeWithMultiFieldModulo node) {
            int defaultRuleCardinality = Arrays
                    .stream(node.functions)
                    .mapToInt(function -> function.getCardinality())
                    .reduce(1, (left, right) -> left == -999 || right == -999 ? -999 : left * right);
            if (defaultRuleCardinality == -999) {
                return -999;
            }
            if (node.children.isEmpty()) {
                // The multi-field modulo multiplies the default rule, for example functions 2 and
                // 3 with modulo 5 give 30.
                return defaultRuleCardinality * node.multipleFieldsModuloFunction.getCardinality();
            }

            int childrenCardinality = calculateChildrenCardinality(node.children);
            if (childrenCardinality == -999) {
                return -999;
            }
            return defaultRuleCardinality * node.multipleFieldsModuloFunction.getCardinality() + childrenCardinality;
        }

        @Override
        public Integer walk(SinglePartitionPartitioningNode node) {
            return 1;
        }

        /**
         * Returns the cardinality of the children of a {@link APartitioningNode}.
         *
         * @param children
         * 		The children of the node.
         * 		If map is empty, the node has no children.
         * 		This map MUST NOT be <code>null</code>.
         *
         * @return
         * 		<code>-999</code> if at least one children has undefined cardinality, the sum of the children
         * 		cardinalities otherwise.
         */
        protected int calculateChildrenCardinality(TIntObjectMap<APartitioningNode> children) {
            int childrenCardinality = 0;
            // Children shared by several values are counted once per value, because values()
            // returns one entry per key.
            for (APartitioningNode child : children.values(new APartitioningNode[0])) {
                int childCardinality = child.accept(this);
                if (childCardinality == -999) {
                    return -999;
                }

                childrenCardinality += childCardinality;
            }
            return childrenCardinality;
        }
    }

    /**
     * An {@link APartitioningNodeWalker} to retrieve all the fields used for partitioning in the hierarchical structure.
     *
     */
    public static class PartitioningFieldsRetriever extends APartitioningNodeWalker<TIntSet> {

        /**
         * A set being filled with the encoded field names of the partitioning fields used so far.
         *
         */
        protected final TIntSet result;

        public PartitioningFieldsRetriever() {
            this.result = new TIntHashSet();
        }

        @Override
        public TIntSet walk(PartitioningNode node) {
            // Field ids are added to one shared set, so repeated walks accumulate into the same
            // result.
            result.addAll(node.fields);

            node.children.forEachValue(child -> {
                child.accept(this);
                return true;
            });

            return result;
        }

        @Override
        public TIntSet walk(PartitioningNodeWithMultiFieldModulo node) {
            result.addAll(node.fields);

            node.children.forEachValue(child -> {
                child.accept(this);
                return true;
            });

            return result;
        }

        @Override
        public TIntSet walk(SinglePartitionPartitioningNode node) {
            return result;
        }

    }

    /**
     * An {@link APartitioningNodeWalker} to retrieve a set of matched partition ids for a given set of record field names and values.
     *
     */
    public static class MatchedPartitionIdsRetriever extends APartitioningNodeWalker<TIntSet> {

        /**
         * The partitioning being explored.
         *
         */
        protected final HierarchicalPartitioning parent;

        /**
         * The fields for which the values are known.
         *
         */
        protected final int[] knownFields;

        /**
         * This array contains a same number of elements as {@code knownFields}.
         * The value v such that v = knownValues[i] is the value of the field stored in knownFields[i].
         */
        protected final int[] knownValues;

        /**
         * A set being filled with the partition ids found matching the known fields values.
         *
         */
        protected final TIntSet result;

        /**
         * Integer array containing the same number of elements as the number of fields used in {@code parent}.
         * Each element is the value decided so far for the corresponding field, or -1 if no value is decided yet.
         */
        protected final int[] coordinatesWithWildCard;

        /**
         * Indicate whether the visitor is actually visiting the root nodes or below.
         *
         */
        protected boolean visitingRootNode;

        public MatchedPartitionIdsRetriever(
            HierarchicalPartitioning parent,
            final int[] knownFields,
            int[] knownValues,
            final int[] coordinatesWithWildCard) {
            this.parent = parent;
            this.knownFields = knownFields;
            this.knownValues = knownValues;
            this.coordinatesWithWildCard = coordinatesWithWildCard;
            this.result = new TIntHashSet();
            // Cleared as soon as any node below the root is entered and is never restored, so it
            // only matters for the first decision.
            this.visitingRootNode = true;
        }

        @Override
        public TIntSet walk(PartitioningNode node) {
            // The first field of each node is the one its children are keyed on, and it must
            // belong to the parent hierarchy.
            node.verifyPartitioningFieldInHierarchicalPartitioning(this.parent.fields, node.fields[0]);
            int indexInHierarchy = QfsArrays.indexOf(this.parent.fields, node.fields[0]);
            // Checks that no ancestor has already fixed this field's coordinate.
            node.verifyArrayPositionEquals(this.coordinatesWithWildCard, node.fields[0], indexInHierarchy, -1);
            int indexInKnown = QfsArrays.indexOf(this.knownFields, node.fields[0]);
            if (indexInKnown == -1) {
                // the value of the node field is unknown
                // use the default rule for this node

                return visitPartitioningNodeNotBeingAbleToMakeDecision(node);
            } else {
                return visitPartitioningNodeBeingAbleToMakeDecision(node, indexInKnown);
            }
        }

        @Override
        public TIntSet walk(PartitioningNodeWithMultiFieldModulo node) {
            node.verifyPartitioningFieldInHierarchicalPartitioning(this.parent.fields, node.fields[0]);
            int indexInHierarchy = QfsArrays.indexOf(this.parent.fields, node.fields[0]);
            node.verifyArrayPositionEquals(this.coordinatesWithWildCard, node.fields[0], indexInHierarchy, -1);
            int indexInKnown = QfsArrays.indexOf(this.knownFields, node.fields[0]);
            if (indexInKnown == -1) {
                // the value of the node field is unknown
                // use the default rule for this node

                return visitPartitioningNodeNotBeingAbleToMakeDecision(node);
            } else {
                return visitPartitioningNodeBeingAbleToMakeDecision(node, indexInKnown);
            }
        }

        @Override
        public TIntSet walk(SinglePartitionPartitioningNode node) {
            TIntSet matchedPartitionIds = this.parent.getMatchedPartitionIds(this.coordinatesWithWildCard);
            // Every coordinate must be fixed here, so the coordinates match exactly one partition.
            assert matchedPartitionIds.size() == 1;
            this.result.addAll(matchedPartitionIds);
            return this.result;
        }

        /**
         * Visits a partitioning node whose field value is not known.
         */
        protected TIntSet visitPartitioningNodeNotBeingAbleToMakeDecision(APartitioningNode node) {
            int indexInHierarchy = QfsArrays.indexOf(this.parent.fields, node.fields[0]);
            final int[] newCoordinatesForDecisions = calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(node);

            // At the root, the default rule is only used if it fixes at least one coordinate.

            if (!this.visitingRootNode
                || APartitioningWithMultipleStandalonePartitionings.containsNonWildCardCoordinate(newCoordinatesForDecisions)) {
                // use the default rule

                this.result.addAll(this.parent.getMatchedPartitionIds(newCoordinatesForDecisions));
            }
            this.visitingRootNode = false;
            // Also visit the children node as the default partition might not match all the partialRecords.

            node.children.forEachEntry((key, child) -> {
                visitChild(indexInHierarchy, key, child);

                return true;
            });

            return this.result;
        }

        /**
         * Visits a partitioning node whose field value is known.
         */
        protected TIntSet visitPartitioningNodeBeingAbleToMakeDecision(APartitioningNode node, int indexInKnown) {
            int indexInHierarchy = QfsArrays.indexOf(this.parent.fields, node.fields[0]);
            int knownValue = this.knownValues[indexInKnown];
            // A known value with its own child goes only there; otherwise only the default rule of
            // this node applies.
            if (node.children.containsKey(knownValue)) {
                this.visitingRootNode = false;

                // The partialRecord has a matching child node where to go.
                // No need to dive in any other partition of this node.

                APartitioningNode child = node.children.get(knownValue);
                visitChild(indexInHierarchy, knownValue, child);
            } else {
                final int[] newCoordinatesForDecisions = calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(node);
                // At the root, the default rule is only used if it fixes at least one coordinate.

                if (!this.visitingRootNode
                    || APartitioningWithMultipleStandalonePartitionings.containsNonWildCardCoordinate(newCoordinatesForDecisions)) {
                    this.result.addAll(this.parent.getMatchedPartitionIds(newCoordinatesForDecisions));
                }
            }

            return this.result;
        }

        /**
         * @param node
         * 		the current node for which the default partitioning rule will be used for finding matched partition ids.
         *
         * @return
         * 		the coordinate for the current node specific field values according to its partitioning rule with the default
         * 		value handler.
         */
        protected int[] calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(APartitioningNode node) {
            return node.calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(
                    this.coordinatesWithWildCard,
                    this.parent.fields,
                    this.knownFields,
                    this.knownValues,
                    false);
        }

        /**
         * Visits a child node of a regular partitioning node.
         *
         * @param indexInHierarchy
         * 		The fully qualified index of the field of the partitioning node visited by the walker.
         * @param knownValue
         * 		The partialRecord value for the field.
         * @param child
         * 		The child being visited.
         */
        protected void visitChild(int indexInHierarchy, int knownValue, APartitioningNode child) {
            // find the partition in the child
            this.coordinatesWithWildCard[indexInHierarchy] = knownValue;
            child.accept(this);
            this.coordinatesWithWildCard[indexInHierarchy] = -1;
        }
    }

    /**
     * An {@link APartitioningNodeWalker} to retrieve a set of all the original partition ids that would match the given set of record field names and values.
     *
     */
    public static class OriginalPartitionIdsRetriever extends MatchedPartitionIdsRetriever {

        public OriginalPartitionIdsRetriever(
            HierarchicalPartitioning parent,
            int[] knownFields,
            int[] knownValues,
            int[] coordinatesWithWildCard) {
            super(parent, knownFields, knownValues, coordinatesWithWildCard);


        }

        @Override
        protected TIntSet visitPartitioningNodeBeingAbleToMakeDecision(APartitioningNode node, int indexInKnown) {
            int indexInHierarchy = QfsArrays.indexOf(this.parent.fields, node.fields[0]);
            int knownValue = this.knownValues[indexInKnown];
            // In this variant an encoded value goes through the default rule, and any other value
            // must already have a child.
            if (HierarchicalPartitioning.isEncoded(knownValue)) {
                // the value is encoded: use the default rule
                final int[] newCoordinatesForDecisions = calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(node);

                // At the root, the default rule is only used if it fixes at least one coordinate.

                if (!this.visitingRootNode
                    || APartitioningWithMultipleStandalonePartitionings.containsNonWildCardCoordinate(newCoordinatesForDecisions)) {
                    // use the default rule

                    this.result.addAll(this.parent.getMatchedPartitionIds(newCoordinatesForDecisions));
                }
            } else {
                this.visitingRootNode = false;

                // The partialRecord has a matching child node where to go.
                // The partialRecord has a non-default partition.
                // No need to dive in any other partition of this node.

                assert(node.children.containsKey(knownValue));
                APartitioningNode child = node.children.get(knownValue);
                visitChild(indexInHierarchy, knownValue, child);
            }

            return this.result;
        }

        @Override
        protected int[] calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(APartitioningNode node) {
            return node.calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(
                    this.coordinatesWithWildCard,
                    this.parent.fields,
                    this.knownFields,
                    this.knownValues,
                    // the main difference with the 'matched' retriever
                    true);
        }
    }
}

package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.IIntIntMultiMap;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Node of a hierarchical partitioning tree. Each node partitions on fields[0]; a record whose
 * fields[0] value has a child goes down to that child, and any other record falls back to the
 * default rule, which applies functions[i] to fields[i] for every field of the node. Equality and
 * hash cover fields, functions and children, so two trees are equal only if their whole structure
 * matches.
 */
public abstract class APartitioningNode {
    protected static final String ARROW = " --> ";
    protected static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * The fields corresponding to the levels of the partitioning
     * The first element of the array is the field of the current level of the hierarchy.
     */
    protected final int[] fields;

    /**
     * The partitioning functions of this level.
     */
    protected final IntIntFunction[] functions;

    /**
     * The map matching the possible values of the field of this level to the next level of the hierarchy.
     */
    protected final TIntObjectMap<APartitioningNode> children;

    /**
     * Dictionary of the <i>base</i> store. The dictionary can be seen as a catalog in which values are internally
     * encoded as integers.
     */
    protected final IDictionary<Object> dict;

    /**
     * Single-field node: the level field is also the only field of the default rule.
     */
    protected APartitioningNode(int field, IntIntFunction function, TIntObjectMap<APartitioningNode> children, IDictionary<Object> dict) {
        this(new int[] { field }, new IntIntFunction[] { function }, children, dict);
    }

    /**
     * fields and functions are parallel arrays: functions[i] partitions fields[i], and fields[0]
     * is the level field. Only children is null-checked; the arrays are kept as given, not copied.
     */
    protected APartitioningNode(int[] fields, IntIntFunction[] functions, TIntObjectMap<APartitioningNode> children, IDictionary<Object> dict) {
        this.fields = fields;
        this.functions = functions;
        this.children = Objects.requireNonNull(children);
        this.dict = dict;
    }

    public TIntObjectMap<APartitioningNode> getChildren() {
        return children;
    }

    public abstract boolean hasDecisionField();

    public abstract boolean isSinglePartitionNode();

    public int[] getFields() {
        return fields;
    }

    public IntIntFunction[] getDefaultPartitioningFunctions() {
        return functions;
    }

    public abstract <T> T accept(PartitioningNodeWalkers.APartitioningNodeWalker<T> walker);

    /**
     * Returns the fields among the array that are the fields of the current level or one of its sublevels and that are only
     * partitioned using identity function (i.e. the partitions correspond exactly to some field values).
     *
     * @param fields the array of fields.
     * @return fields that should be partitioned using the identity function.
     */
    public int[] getPartitionedByValueFields(int[] fields) {
        // Starts with every requested field as a candidate; the recursive pass removes those that
        // are not partitioned by value somewhere in the tree. Result keeps the order of the
        // argument.
        final TIntList isPartitionedByValueMap = new TIntArrayList(fields);

        // A field is already not partitioned by value if the function associated to it is not invertible
        getPartitionedByValueFromCandidates(isPartitionedByValueMap, new TIntHashSet());

        TIntList res = new TIntArrayList();
        for (int field : fields) {
            if (isPartitionedByValueMap.contains(field)) res.add(field);
        }
        return res.toArray();
    }

    /**
     * Remove from candidates, the fields associated to partitioning functions that are not invertible.
     * For the other fields, check them recursively on the children.
     *
     * @param candidates            List of the fields that are partitioned by value.
     * @param visitedPartitionNodes Fields of the partitioning nodes that were visited.
     */
    protected void getPartitionedByValueFromCandidates(TIntList candidates, TIntSet visitedPartitionNodes) {
        // A candidate survives this node only if it was the level field of an ancestor, or if this
        // node partitions it with an invertible function. The candidate list is shared across the
        // whole walk, so a field removed here stays removed for sibling subtrees too.
        for (final TIntIterator iter = candidates.iterator(); iter.hasNext(); ) {
            final int field = iter.next();

            if (visitedPartitionNodes.contains(field)) {
                // We met this field on a previous node. All checks are already done. We can stop.
                continue;
            }

            final int index = QfsArrays.indexOf(fields, field);

            if (index != -1 && functions[index].isInvertible()) {
                // If the partitioning function is invertible then, on a given partition
                // we know that the value of this field is unique. We can stop here.
                continue;
            }

            // If we reach this point then this field is not partitioned by value.
            iter.remove();
        }
        // The level field is marked as seen only while its own children are visited, then
        // unmarked. In a child under key k every record has the value k on that field, so the
        // field counts as partitioned by value there. The unmarking keeps that from leaking into
        // sibling subtrees.
        visitedPartitionNodes.add(fields[0]);

        children.forEachValue(child -> {
            child.getPartitionedByValueFromCandidates(candidates, visitedPartitionNodes);

            return true;
        });

        visitedPartitionNodes.remove(fields[0]);
    }

    /**
     * Returns true if this partitioning can be reduced to a single partition by dropping a partition matching the given
     * conditions. All the values that need to match a given condition to be dropped at this level and in the sublevels are
     * removed from the condition that are not needed anymore.
     *
     * @param removeCondition A condition for removing a partition. This variable is mutated and reduced to the condition on
     *                        sub-levels necessary to remove a partition.
     * @return true if the partition can be reduced.
     */
    protected boolean canDropPartition(IIntIntMultiMap<TIntList> removeCondition) {
        // An empty condition means that nothing more has to match, so the partition can always be
        // dropped.
        if (removeCondition.isEmpty()) return true;

        // The level field is taken out while the children are checked, so that deeper levels see
        // only their own part of the condition. It is put back before a true return. On a false
        // return the condition is left mutated.
        TIntList values = removeCondition.remove(fields[0]);

        if (values == null) {
            return false;
        }

        // Values with no child fall under the default rule. They can be skipped only if the level
        // field and every other field still in the condition use invertible functions at this
        // node.
        boolean canDropUsingDefaultRule = functions[0].isInvertible();
        for (int fid : removeCondition.keys()) {
            int index = QfsArrays.indexOf(fields, fid);
            canDropUsingDefaultRule &= (index != -1 && functions[index].isInvertible());
        }

        assert !values.isEmpty();

        // Every listed value of the level field must lead to a droppable subtree, or be covered by
        // the default rule; a single failure stops the check.
        for (int i = 0; i < values.size(); i++) {
            APartitioningNode child = children.get(values.get(i));
            if (child == null && !canDropUsingDefaultRule) {
                return false;
            } else if (child == null) {
                continue;
            }

            if (!child.canDropPartition(removeCondition)) {
                return false;
            }
        }

        // We need to revert the condition to its previous state for following recursive calls.
        removeCondition.put(fields[0], values);

        return true;
    }

    /**
     * Test if this partitioning is implied by another partitioning. The semantic of implication in this can is the same
     * as the one used in Partitioning.
     *
     * @param otherNode    The partitioning implying this partitioning.
     * @param fieldMapping The mapping between some of the fields of this and the fields of the partitioning that may imply
     *                     it.
     */
    protected boolean isImpliedBy(APartitioningNode otherNode, TIntIntMap fieldMapping) {
        // A single-partition node never implies a structured node.
        if (otherNode instanceof SinglePartitionPartitioningNode) {
            return false;
        }

        // Both level fields must map onto each other. The default rules must also be compatible,
        // and every child of this node needs a counterpart under the same key that implies it.
        // Extra children in the other node are allowed.
        if (fieldMapping.containsKey(otherNode.fields[0]) && fieldMapping.get(otherNode.fields[0]) == fields[0]) {
            return isDefaultPartitioningRuleImplied(otherNode, fieldMapping) &&
                children.forEachEntry((key, thisChild) ->
                    (otherNode.children.containsKey(key) && thisChild.isImpliedBy(otherNode.children.get(key), fieldMapping)));
        }

        return false;
    }

    /**
     * Tests is another partitioning to which this partitioning is implied, has a finer partitioning using the same fields
     * with the following rule: each field of this partitioning is partitioned by function of the same field in the other
     * partitioning.
     *
     * @param otherFields    The fields on which the other partitioning is defined.
     * @param otherFunctions The partitioning functions of the other partitioning.
     * @param fieldMapping   The mapping between some of the fields of this and the fields of the partitioning that may imply
     *                       it.
     * @return true if the partitioning of this (with this fields) is implied by this other partitioning partitioning
     */
    protected boolean isImpliedBy(int[] otherFields, IntIntFunction[] otherFunctions, TIntIntMap fieldMapping) {
        // If this node is a leaf, we can group two partitioning functions together to obtain a new partitioning function.
        boolean isLeaf = children.isEmpty();
        // Counts the fields of this node that are functions of a mapped field of the other
        // partitioning. All of them must match. For the level field the other function must also
        // be invertible, unless this node is a leaf, because a non-leaf routes records by exact
        // value.
        int count = 0;

        for (int i = 0; i < otherFields.length; i++) {
            final int otherField = otherFields[i];

            if (fieldMapping.containsKey(otherField)) {
                final int index = QfsArrays.indexOf(fields, fieldMapping.get(otherField));
                if (index == 0 && (isLeaf || otherFunctions[i].isInvertible()) && functions[index].isFunctionOf(otherFunctions[i])) {
                    count++;
                } else if (index > 0 && functions[index].isFunctionOf(otherFunctions[i])) {
                    count++;
                }
            }
        }

        // forEachValue stops at the first false, so one child that is not implied makes the whole
        // check fail.
        return count == fields.length && children.forEachValue(child -> child.isImpliedBy(otherFields, otherFunctions, fieldMapping));
    }

    protected boolean isDefaultPartitioningRuleImplied(APartitioningNode otherNode, TIntIntMap fieldMapping) {
        // Implication holds only if each field of this node is a function of a mapped field of the
        // other node. Unmapped fields of the other node are ignored.
        int count = 0;
        for (int i = 0; i < otherNode.fields.length; i++) {
            final int otherField = otherNode.fields[i];

            if (fieldMapping.containsKey(otherField)) {
                final int index = QfsArrays.indexOf(fields, fieldMapping.get(otherField));
                if (index != -1 && functions[index].isFunctionOf(otherNode.functions[i])) {
                    count++;
                }
            }
        }

        return count == fields.length;
    }

    /**
     * seenOtherFields holds the other fields already matched as level fields of ancestors. It is
     * added to and removed from around the recursion, so on return it is the same as on entry.
     */
    protected boolean implies(int[] otherFields, IntIntFunction[] otherFunctions, TIntIntMap fieldMapping, TIntSet seenOtherFields) {
        int count = 0;
        boolean levelFieldUsedInOther = false;

        // Test if the default partitioning rules match.
        // We also need to test some special cases. If this is not a leaf, the level field must be partitioned by value
        // in the other partitioning as the children of this node are used. With leaf, we can suppose that this level
        // field will be partitioned by value if we drop a partition.
        for (int i = 0; i < fields.length; i++) {
            // When this node has children, its level field must be a function of identity in the
            // other partitioning, that is partitioned by value. Otherwise the child chosen for a
            // partition could not be determined.
            if (fieldMapping.containsKey(fields[i])) {
                int otherField = fieldMapping.get(fields[i]);
                assert !seenOtherFields.contains(otherField) :
                        "The field " + otherField + " is the field of a visited node. Visited: " + seenOtherFields;
                int index = QfsArrays.indexOf(otherFields, otherField);
                if (index != -1
                        && otherFunctions[index].isFunctionOf(functions[i])
                        && (i != 0 || children.isEmpty() || otherFunctions[index].isFunctionOf(PartitioningUtil.IdentityFunction.INSTANCE))) {
                    levelFieldUsedInOther |= (i == 0);
                    count++;
                }
            }
        }

        // The other fields not used in the matching must be seen fields: corresponding to nodes higher in the hierarchy.
        if (count + seenOtherFields.size() != otherFields.length) {
            return false;
        }

        // We proceed recursively on the children.
        if (levelFieldUsedInOther) {
            seenOtherFields.add(fieldMapping.get(fields[0]));
        }
        // Once all the other fields have been seen, nothing below can refine further, so the
        // children are not checked.
        final boolean implies = (seenOtherFields.size() == otherFields.length) || children.forEachValue(childLevel ->
                childLevel.implies(otherFields, otherFunctions, fieldMapping, seenOtherFields));
        if (levelFieldUsedInOther) {
            seenOtherFields.remove(fieldMapping.get(fields[0]));
        }
        return implies;
    }

    protected abstract APartitioningNode createReducedPartitioning(int[] newFields);

    /**
     * coordinates must start filled with -2 for unset positions. A known child value is stored
     * raw. Positions set through the default rule are stored encoded, so both kinds can be told
     * apart later.
     */
    protected void calculateCoordinates(IArrayReader record, int[] coordinates, int[] partitioningFields) {
        verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[0]);
        int index = QfsArrays.indexOf(partitioningFields, fields[0]);
        int value = record.readInt(fields[0]);
        APartitioningNode child = children.get(value);

        if (child != null) {
            verifyArrayPositionEquals(coordinates, fields[0], index, -2);
            coordinates[index] = value;
            child.calculateCoordinates(record, coordinates, partitioningFields);
        } else {
            calculateCoordinatesForRecordsUsingDefaultPartitioningRule(coordinates, partitioningFields, record);
        }
    }

    /**
     * Calculates the coordinates for a record using the default partitioning rule starting at this level of the
     * hierarchical partitioning.
     * <p>
     * It is assumed that all fields on which the partitioning is defined are present in the record.
     *
     * @param coordinates The coordinates of the record. The part of the array corresponding to the fields of the already
     *                    visited levels is expected to have been filled.
     * @param record      The record whose coordinates need to be calculated.
     */
    protected void calculateCoordinatesForRecordsUsingDefaultPartitioningRule(int[] coordinates, int[] partitioningFields, IArrayReader record) {
        for (int i = 0; i < fields.length; i++) {
            verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[i]);
            int index = QfsArrays.indexOf(partitioningFields, fields[i]);
            verifyArrayPositionEquals(coordinates, fields[i], index, -2);
            coordinates[index] = HierarchicalPartitioning.encode(functions[i].compute(record.readInt(fields[i])));
        }
    }

    /**
     * Calculates the coordinates for a partition of this hierarchical partitioning using another partitioning from which this
     * partition is implied.
     * <p>
     * <i>On each level, the function advance in child if the value of its level corresponds a value present in the query,
     * otherwise the default partitioning rule is used along all the levels to calculate the coordinates.</i>
     *
     * @param otherFields        The fields of the partitions of another partitioning from which this function relies on
     *                           to calculate the coordinates.
     * @param otherFunctions     The partitioning functions associated to the other fields passed as parameter.
     * @param otherCoordinates   The coordinates of a partition returned by the other partitioning.
     * @param partitioningFields The fields on which the hierarchical partitioning is defined.
     * @param thisCoordinates    The array storage in which coordinates are stored.
     */
    protected void calculateCoordinatesForPartitionFromAnotherPartitioning(int[] otherFields, IntIntFunction otherFunctions[],
            int[] otherCoordinates, int[] partitioningFields, int[] thisCoordinates) {
        // The level field is absent from the other partitioning, so this position is left as it is
        // and the subtree is not visited.
        int indexInOtherFields = QfsArrays.indexOf(otherFields, fields[0]);

        if (indexInOtherFields == -1) {
            // It means that this field is the result of a partition-by-value of a field not involved in the other
            // partitioning. Nothing to do at this level.
            return;
        }

        verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[0]);

        int requestedValue = otherCoordinates[indexInOtherFields];
        IntIntFunction otherFunction = otherFunctions[indexInOtherFields];
        int indexInHierarchy = QfsArrays.indexOf(partitioningFields, fields[0]);

        // The child is followed only when the other function is invertible, because only then is
        // requestedValue an actual field value rather than a bucket.
        if (otherFunction.isInvertible() && children.containsKey(requestedValue)) {
            APartitioningNode child = children.get(requestedValue);
            verifyArrayPositionEquals(thisCoordinates, fields[0], indexInHierarchy, -2);
            thisCoordinates[indexInHierarchy] = requestedValue;

            child.calculateCoordinatesForPartitionFromAnotherPartitioning(otherFields, otherFunctions, otherCoordinates,
                    partitioningFields, thisCoordinates);
        } else {
            calculateCoordinatesForPartitionFromAnotherPartitioningUsingDefaultPartitioningRule(otherFields, otherFunctions,
                    otherCoordinates, partitioningFields, thisCoordinates);
        }
    }

    protected void calculateCoordinatesForPartitionFromAnotherPartitioningUsingDefaultPartitioningRule(int[] otherFields,
            IntIntFunction otherFunctions[], int[] otherCoordinates, int[] partitioningFields, int[] thisCoordinates) {

        // Each field of this node must appear in otherFields. indexOf would otherwise be -1 and
        // the array access would fail.
        for (int i = 0; i < fields.length; i++) {
            verifyPartitioningFieldInHierarchicalPartitioning(partitioningFields, fields[i]);
            int index = QfsArrays.indexOf(partitioningFields, fields[i]);
            verifyArrayPositionEquals(thisCoordinates, fields[i], index, -2);

            int indexInOtherFields = QfsArrays.indexOf(otherFields, fields[i]);
            thisCoordinates[index] = HierarchicalPartitioning.encode(
                    functions[i].compute(otherFunctions[indexInOtherFields], otherCoordinates[indexInOtherFields]));

        }
    }

    /**
     * These assert-only checks do nothing when assertions are disabled.
     */
    protected void verifyPartitioningFieldInHierarchicalPartitioning(int[] partitioningFields, int field) {
        assert (QfsArrays.contains(partitioningFields, field)) :
                "The field " + field + " is not one of the partitioning fields of the hierarchical partitioning " +
                        Arrays.toString(partitioningFields);
    }

    /**
     * -2 is the marker for an unset position. Any other value means the field was reached twice on
     * one path.
     */
    protected void verifyArrayPositionEquals(int[] array, int field, int index, int expectedValue) {
        assert (array[index] == expectedValue) :
                "The array position corresponding to the field " + field + " has already been filled. We must have a cyclical " +
                        "path in the hierarchical partitioning.";
    }

    /**
     * Test if a partial list of records corresponds to a dropped partition by using the default partitioning rule.
     * The returned coordinates start from the current partioning level.
     *
     * @param coordinatesWithWildCard the array describing the unknown coordinates of the record on the left as -1.
     * @param fields                  The fields on which the partitioning is defined. The array passed as
     *                                <code>coordinatesWithWildCard</code> is assumed to correspond to them.
     * @param knownFields             The fields whose value is known.
     * @param knownValues             The values of the known fields encoded according to the hierarchical rule. The order
     *                                of the array must match the one of <code>knownFields</code>.
     * @param fromReducedPartitioning The coordinates are based on the reduced partitioning.
     * @return the coordinates of the partitions for the default partitioning rule
     */
    public int[] calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(int[] coordinatesWithWildCard,
            int[] fields, int[] knownFields, int[] knownValues, boolean fromReducedPartitioning) {
        // Works on a copy, so the caller's array is unchanged. Only the -1 wildcards are filled
        // in. A known field that this node does not cover is set to -2.
        int[] res = Arrays.copyOf(coordinatesWithWildCard, coordinatesWithWildCard.length);

        for (int i = 0; i < knownFields.length; i++) {
            int indexInHierarchy = QfsArrays.indexOf(fields, knownFields[i]);
            if (res[indexInHierarchy] == -1) {
                int indexInNodeFields = QfsArrays.indexOf(this.fields, knownFields[i]);

                // knownValues arrive encoded; they are decoded, passed through this node's
                // function, and encoded again.
                res[indexInHierarchy] = indexInNodeFields == -1
                        ? -2
                        : HierarchicalPartitioning
                                .encode(functions[indexInNodeFields].compute(HierarchicalPartitioning.decode(knownValues[i])));
            }
        }

        return res;
    }

    protected void getPartitioningFunctions(IntIntFunction[] functions, int[] hierarchyFields, int[] coordinates) {
        int indexInHierarchy = QfsArrays.indexOf(hierarchyFields, fields[0]);
        int coordinate = coordinates[indexInHierarchy];

        // An encoded coordinate means the default rule applied at this node, so every field of the
        // node takes its own function. A raw value names a child: the level field takes identity
        // and the search goes on in that child.
        if (HierarchicalPartitioning.isEncoded(coordinate)) {
            functions[indexInHierarchy] = this.functions[0];

            for (int i = 1; i < fields.length; i++) {
                int index = QfsArrays.indexOf(hierarchyFields, fields[i]);
                verifyPartitioningFieldInHierarchicalPartitioning(hierarchyFields, fields[i]);
                functions[index] = this.functions[i];
            }
        } else {
            verifyPartitioningFieldInHierarchicalPartitioning(hierarchyFields, fields[0]);
            functions[indexInHierarchy] = PartitioningUtil.IdentityFunction.INSTANCE;
            assert children != null : "This node has no child node.";
            APartitioningNode childLevel = children.get(coordinate);
            assert childLevel != null : "No child node is associated with the value " + dict.read(coordinate);
            childLevel.getPartitioningFunctions(functions, hierarchyFields, coordinates);
        }
    }

    public abstract APartitioningNode translate(TIntIntMap fieldMapping);

    protected void toHumanString(IFieldNameSupplier fieldNameSupplier, StringBuilder sb, int indentLevel) {
        // Writes one tab per depth level, one line per child key read from the dictionary, then
        // "For others" followed by the default rule.
        String indent = IntStream.range(0, indentLevel).mapToObj(i -> "\t").collect(Collectors.joining());
        String fieldName = fieldNameSupplier.apply(fields[0]);

        if (!children.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(LINE_SEPARATOR);
            }

            sb.append(indent).append("Field ").append(fieldName).append(LINE_SEPARATOR);

            children.forEachEntry((key, subLevel) -> {
                sb
                        .append(indent)
                        .append("For ")
                        .append(dict.read(key))
                        .append(ARROW);
                subLevel.toHumanString(fieldNameSupplier, sb, indentLevel + 1);

                return true;
            });

            sb.append(indent).append("For others").append(ARROW);
        }

        final String functionString = IntStream
                .range(0, fields.length)
                .mapToObj(i ->
                        functions[i].toHumanString(fieldNameSupplier.apply(fields[i])))
                .collect(Collectors.joining(" | "));

        sb.append(functionString).append(LINE_SEPARATOR);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        APartitioningNode that = (APartitioningNode) o;
        if (!Arrays.equals(this.fields, that.fields)) return false;
        if (!Arrays.equals(this.functions, that.functions)) return false;
        return Objects.equals(this.children, that.children);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(this.fields);
        result = 31 * result + Arrays.hashCode(this.functions);
        result = 31 * result + (this.children != null ? this.children.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + "fields=" + Arrays.toString(this.fields) + ", functions=" + Arrays.toString(this.functions) + ", children=" + this.children + "}";
    }

}

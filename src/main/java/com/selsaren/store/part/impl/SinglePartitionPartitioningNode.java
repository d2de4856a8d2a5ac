/*
 * The partitioning-tree node in which every record lands in one partition: it has no decision
 * field and no functions, and it computes no coordinates. Its coordinate and function hooks leave
 * the caller's arrays untouched. It reports itself as implied by any other node, and reduction and
 * field translation hand back the same singleton, so the single-partition case never multiplies
 * into new nodes.
 */
package com.selsaren.store.part.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.part.IFieldNameSupplier;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.util.IIntIntMultiMap;

import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;

/**
 * A {@link APartitioningNode} in which all records are in the same partition that does not provide any decision
 * function.
 */
public class SinglePartitionPartitioningNode extends APartitioningNode {
  /** Singleton. */
  public static final SinglePartitionPartitioningNode INSTANCE = new SinglePartitionPartitioningNode();

  /** Constructor. */
  private SinglePartitionPartitioningNode() {
    // The parent gets zero fields, zero functions and an empty int-keyed map, so this node
    // partitions on nothing.
    super(new int[0], new IntIntFunction[0], new TIntObjectHashMap<>(), null);
  }

  @Override
  public boolean hasDecisionField() {
    return false;
  }

  @Override
  public boolean isSinglePartitionNode() {
    return true;
  }

  @Override
  public <T> T accept(final PartitioningNodeWalkers.APartitioningNodeWalker<T> visitor) {
    return visitor.walk(this);
  }

  @Override
  protected boolean isImpliedBy(final APartitioningNode otherNode, final TIntIntMap fieldMapping) {
    // This returns true for any other node and any field mapping, because one partition can always
    // be reached from any finer split.
    return true;
  }

  @Override
  public int[] calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(int[] coordinatesWithWildCard,
                                                                                 int[] fields,
                                                                                 int[] knownFields,
                                                                                 int[] knownValues,
                                                                                 boolean fromReducedPartitioning) {
    // The result is a new array with the same length and values, for example three entries in give
    // a separate three-entry array out. The caller may then modify it without changing
    // coordinatesWithWildCard.
    return Arrays.copyOf(coordinatesWithWildCard, coordinatesWithWildCard.length);
  }

  @Override
  protected void calculateCoordinates(final IArrayReader record, final int[] coordinates, final int[] partitioningFields) {
    // Nothing to do
  }

  @Override
  protected void getPartitioningFunctions(final IntIntFunction[] functions, final int[] hierarchyFields, final int[] coordinates) {
    // Nothing to do
  }

  @Override
  protected void getPartitionedByValueFromCandidates(final TIntList candidates, final TIntSet visitedFields) {
    // Nothing to do
  }

  @Override
  protected boolean canDropPartition(final IIntIntMultiMap<TIntList> removeCondition) {
    // A partition may be dropped only when the removal condition is empty, because there is no
    // field here to test a condition against.
    return removeCondition.isEmpty();
  }

  @Override
  protected APartitioningNode createReducedPartitioning(final int[] selectedFields) {
    // The singleton is returned whatever fields are selected, since reducing a single partition
    // leaves a single partition.
    return INSTANCE;
  }

  @Override
  protected void calculateCoordinatesForPartitionFromAnotherPartitioning(int[] otherFields,
                                                                         IntIntFunction[] otherFunctions,
                                                                         int[] otherCoordinates,
                                                                         int[] partitioningFields,
                                                                         int[] thisCoordinates) {
    // Nothing to do
  }

  @Override
  public APartitioningNode translate(final TIntIntMap fieldMapping) {
    // Remapping fields has nothing to change, so the same instance is returned for any mapping.
    return INSTANCE;
  }

  @Override
  protected void toHumanString(final IFieldNameSupplier fieldNameSupplier, final StringBuilder sb, final int indentLevel) {
    // The field-name supplier and the indent level are ignored, and the output is always the same
    // one-line text.
    sb.append("Single partition").append(LINE_SEPARATOR);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{}";
  }
}

/*
 * A description that always builds the single-partition node, whatever format, dictionary provider
 * or parent fields are passed. Validation accepts anything. Cloning and equality are tied to the
 * one shared instance, so code can treat this description as a constant.
 */
package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.part.IPartitioningFormat;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

/**
 * Description of a {@link APartitioningNode} with a single partition.
 */
public class SinglePartitionPartitioningNodeDescription extends PartitioningNodeDescription {
  /** Singleton. */
  public static final SinglePartitionPartitioningNodeDescription INSTANCE = new SinglePartitionPartitioningNodeDescription();

  /** Constructor. */
  private SinglePartitionPartitioningNodeDescription() {
    // It is built from empty field, function and map collections.
    super(Collections.emptyList(), Collections.emptyList(), Collections.emptyMap());
  }

  @Override
  protected APartitioningNode toPartitioning(final IPartitioningFormat format,
                                             final Function<String, ? extends IWritableDictionary<?>> dictionaryProvider,
                                             final Set<String> parentUsedFields) throws IllegalArgumentException {
    return SinglePartitionPartitioningNode.INSTANCE;
  }

  @Override
  public SinglePartitionPartitioningNodeDescription clone() {
    // This returns the shared instance instead of a copy.
    return INSTANCE;
  }

  @Override
  protected void validate(final IPartitioningFormat.IStorePartitioningFormat format, final Set<String> parentUsedFields) {
    // Nothing to be done
  }

  @Override
  protected void toHumanString(final StringBuilder sb, final int indentLevel) {
    sb.append("Single partition").append(LINE_SEPARATOR);
  }

  /**
   * Only INSTANCE compares equal, even against another description whose collections are also
   * empty.
   */
  @Override
  public boolean equals(final Object o) { return o == INSTANCE; }
}

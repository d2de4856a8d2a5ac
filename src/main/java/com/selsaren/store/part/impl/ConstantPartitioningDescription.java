/*
 * Describes the configuration for a store with a single partition and no partitioning fields or
 * functions. Its only instance converts to the shared constant partitioning whatever format or
 * dictionaries are supplied. It passes validation unconditionally and claims no field. Copies and
 * equality keep the single-instance identity.
 */
package com.selsaren.store.part.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.IPartitioningFunctionDescription;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Implementation of {@link IPartitioningDescription} for stores which
 * have {@link ConstantPartitioning}.
 *
 */
public class ConstantPartitioningDescription implements IPartitioningDescription {

  /** Unique instance */
  public static final ConstantPartitioningDescription INSTANCE = new ConstantPartitioningDescription();

  private ConstantPartitioningDescription() {}

  @Override
  public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
    return Collections.emptyList();
  }

  @Override
  public List<String> getPartitioningFields() {
    return Collections.emptyList();
  }

  @Override
  public IPartitioning toPartitioning(
      IPartitioningFormat format,
      Function<String, ? extends IWritableDictionary<?>> dictionaryManager) {
    // The format and dictionary manager are not consulted, since there are no fields to resolve.
    return ConstantPartitioning.INSTANCE;
  }

  @Override
  public void validate(IPartitioningFormat.IStorePartitioningFormat format) throws ConfigurationException {
    // No validation to perform
  }

  @Override
  public boolean isUsedForPartitioning(final String fieldName) {
    return false;
  }

  @Override
  public ConstantPartitioningDescription clone() {
    // Returns INSTANCE rather than a copy, so a clone still passes the identity-based equals
    // below.
    return INSTANCE;
  }

  @Override
  public boolean equals(Object o) {
    // Equality is by reference, so it is true only for INSTANCE itself.
    return o == INSTANCE;
  }

  @Override
  public int hashCode() {
    // Both lists are empty, and an empty list hashes to 1 under the List contract, so this always
    // gives 31 * 1 + 1 = 32.
    return 31 * getPartitioningFunctions().hashCode() + getPartitioningFields().hashCode();
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }

  @Override
  public String toHumanString() {
    return "";
  }
}

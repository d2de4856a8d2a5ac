package com.selsaren.store.part.impl;

import com.selsaren.store.part.IFieldNameSupplier;

/**
 * {@link IFieldNameSupplier} that returns the given field index (converted to a {@link String}) as the field name.
 */
public class PositionToStringFieldSupplier implements IFieldNameSupplier {
  /** Singleton */
  public static final PositionToStringFieldSupplier INSTANCE = new PositionToStringFieldSupplier();

  private PositionToStringFieldSupplier() {
    // Singleton
  }

  @Override
  public String apply(final int fieldIndex) {
    // For example, field index 3 is named "3".
    return String.valueOf(fieldIndex);
  }
}

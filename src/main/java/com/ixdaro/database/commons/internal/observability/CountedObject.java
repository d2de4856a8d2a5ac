package com.ixdaro.database.commons.internal.observability;

/**
 * Element type used for {@link ObjectCount}.
 */
public enum CountedObject {
  /**
   * Labels are used as they stand, so ObjectCount prints "1 row(s)" and "3 row(s)" alike.
   */
  STREAM("stream(s)"),
  BATCH("batch(s)"),
  ROW("row(s)");


  /**
   * Text that will be returned by {@link #toString()}
   */
  private final String label;

  CountedObject(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return this.label;
  }
}

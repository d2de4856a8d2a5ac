package com.ixdaro.database.commons.internal.observability;

/**
 * Contains the type of objects that have been counted, as well as the amount counted.
 */
public class ObjectCount {
  /**
   * Type of object that was counted
   */
  private final CountedObject countedObject;
  /**
   * Nb of object counted
   */
  private final long count;

  @Override
  public String toString() {
    // Count, a space, then the label; 42 rows print as "42 row(s)".
    return count + " " + countedObject;
  }

  public ObjectCount(CountedObject countedObject, long count) {
    this.countedObject = countedObject;
    this.count = count;
  }
}

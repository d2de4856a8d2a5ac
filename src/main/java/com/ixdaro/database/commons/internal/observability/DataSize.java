/*
 * Wraps a byte count whose text form is the number followed by " B".
 */
package com.ixdaro.database.commons.internal.observability;

public class DataSize {
  private final long bytes;

  @Override
  public String toString() {
    return bytes + " B";
  }

  public DataSize(long bytes) {
    this.bytes = bytes;
  }
}

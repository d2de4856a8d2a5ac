/*
 * Holds a non-empty list of per-table updates in which each table name appears at most once. The
 * static create hands the list to the private constructor, which stores it and then validates it.
 * Equality, hash code and string form all derive from that list.
 */
package com.ixdaro.database.api.experimental.refresh;

import com.ixdaro.util.impl.StreamUtil;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class ChangeDescription {

  @Getter private final List<TableUpdateDetail> updates;

  private ChangeDescription(final List<TableUpdateDetail> updates) {
    this.updates = updates;
    // An empty or duplicated list throws here, so no invalid instance is ever returned to the
    // caller of create; a null list fails on isEmpty.
    validate(updates);
  }

  /**
   * Creates a change description with the specified updates.
   *
   * @param updates an update list
   */
  public static ChangeDescription create(final List<TableUpdateDetail> updates) {
    return new ChangeDescription(updates);
  }

  private static void validate(List<TableUpdateDetail> updates) {
    if (updates.isEmpty()) {
      throw new IllegalArgumentException("There should at least one impacted table");
    }
    // For tables A, B, A the collected duplicates are non-empty, so creation fails.
    var duplicates =
        updates.stream()
            .map(TableUpdateDetail::getTableName)
            .collect(StreamUtil.toDuplicatesCollector());
    if (!duplicates.isEmpty()) {
      throw new IllegalArgumentException(
          "Only one update per table allowed : tableUpdates= " + updates + " duplicates=" + duplicates);
    }
  }
}

/*
 * Orders join paths by their number of joins first, then by comparing join names position by
 * position as strings. So [b] comes before [a, c], and [a, c] comes before [a, d]; two paths with
 * the same names in the same order compare as equal.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.schema.JoinPath;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Provides a consistent sorting of join paths.
 * <p>
 * Joins are sorted by size, then join by join by the joins at the same indexes.
 */
public class JoinPathComparator implements Comparator<JoinPath>, Serializable {
  private static final long serialVersionUID = 51_200L;

  private JoinPathComparator() {
  }

  public static JoinPathComparator create() {
    return new JoinPathComparator();
  }

  @Override
  public int compare(final JoinPath p1, final JoinPath p2) {
    final List<String> path1 = p1.asList();
    final List<String> path2 = p2.asList();

    final int sizeComp = this.compareSize(path1, path2);
    if (sizeComp != 0) {
      return sizeComp;
    }

    return this.compareJoinNames(path1, path2);
  }

  private int compareSize(final List<String> path1, final List<String> path2) {
    return Integer.compare(path1.size(), path2.size());
  }

  /**
   * Only reached when both sizes are equal, so indexing path2 within the bounds of path1 stays in
   * range.
   */
  private int compareJoinNames(final List<String> path1, final List<String> path2) {
    for (int i = 0; i < path1.size(); i++) {
      final int elementComp = path1.get(i).compareTo(path2.get(i));
      if (elementComp != 0) {
        return elementComp;
      }
    }
    return 0;
  }
}

package com.ixdaro.database.internal.schema;

import java.util.Collection;

/**
 * Interface of the filters that can be applied on an aggregate table.
 */
public interface IAggregateTableFilter {

  /**
  * The type of a filter.
  */
  enum FilterType {
    /** An equality filter. The {@link #value()} is expected to be an {@link Object}. */
    EQUAL,
    /** An "is in" filter. The {@link #value()} is expected to be a {@link Collection}. */
    IS_IN;
  }

  /**
   * The filter type.
   *
   * @return the filter type
   */
  FilterType getFilterType();

  /**
   * The value of the filter.
   *
   * @return the value of the filter
   */
  Object value();

  /**
   * Basic {@link IAggregateTableFilter} creation factory method.
   *
   * @param value the value to filter
   *
   * @return the {@link IAggregateTableFilter}
   */
  static IAggregateTableFilter equalFilter(final Object value) {
    // Equality and hash depend only on type and value. An EQUAL filter and an IS_IN filter holding
    // the same object are therefore unequal.
    return new IAggregateTableFilter() {
      @Override
      public FilterType getFilterType() {
        return FilterType.EQUAL;
      }

      @Override
      public Object value() {
        return value;
      }

      @Override
      public int hashCode() {
        return privateHashCode(this);
      }

      @Override
      public boolean equals(final Object obj) {
        return privateEquals(this, obj);
      }
    };
  }

  /**
   * Basic {@link IAggregateTableFilter} creation factory method.
   *
   * @param values the values to filter
   *
   * @return the {@link IAggregateTableFilter}
   */
  static IAggregateTableFilter isInFilter(final Collection<Object> values) {
    // The collection is held as passed. Changing it later changes this filter's hash and equality.
    return new IAggregateTableFilter() {
      @Override
      public FilterType getFilterType() {
        return FilterType.IS_IN;
      }

      @Override
      public Object value() {
        return values;
      }

      @Override
      public int hashCode() {
        return privateHashCode(this);
      }

      @Override
      public boolean equals(final Object obj) {
        return privateEquals(this, obj);
      }
    };
  }

  private static int privateHashCode(final IAggregateTableFilter filter) {
    int result = 17;
    result = 31 * result + filter.getFilterType().hashCode();
    // A null value throws here and in privateEquals, so both factories expect non-null values.
    result = 31 * result + filter.value().hashCode();
    return result;
  }

  private static boolean privateEquals(final IAggregateTableFilter filter, final Object obj) {
    if (obj == filter) {
      return true;
    }
    if (!(obj instanceof IAggregateTableFilter)) {
      return false;
    }
    final IAggregateTableFilter other = (IAggregateTableFilter) obj;
    // Any IAggregateTableFilter implementation with the same type and value compares equal, not
    // only these anonymous classes.
    return other.getFilterType().equals(filter.getFilterType())
        && other.value().equals(filter.value());
  }
}

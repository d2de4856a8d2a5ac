package com.ixdaro.database.api.query;

import com.ixdaro.database.internal.query.DatabaseQueryValidator;
import com.selsaren.condition.ICondition;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Query for run distinct query.
 *
 * @see IDistinctQueryBuilder
 * @see DistinctQueryBuilder
 */
@Getter
@EqualsAndHashCode
@ToString
public final class DistinctQuery {

  /** Constant for no limit on queries. */
  public static final int NO_SIZE_LIMIT = 0;

  /**
   * Immutable empty map shared by every query built without tags.
   */
  private static final Map<String, String> DEFAULT_TAGS = Map.of();

  /** Name of the table to query. */
  @NonNull private final String baseTable;
  /** Defines the filter of the query. */
  @NonNull private final ICondition condition;
  /** The fields to fetch. */
  @NonNull private final List<AliasedField> fields;
  /** The maximum number of rows the query can have (no limit if {@link #NO_SIZE_LIMIT}). */
  private final int limit;
  /** Optional Map of query Tags to apply */
  @NonNull private final Map<String, String> queryTags;

  /**
   * Package-private constructor skips validation; only the builder's build method validates.
   */
  @Builder(toBuilder = true)
  DistinctQuery(
      @NonNull String baseTable,
      @NonNull ICondition condition,
      @NonNull List<AliasedField> fields,
      int limit,
      @NonNull Map<String, String> queryTags) {
    this.baseTable = baseTable;
    this.condition = condition;
    this.fields = fields;
    this.limit = limit;
    this.queryTags = queryTags;
  }

  /**
   * Computes a detailed description of this query.
   *
   * <p>To be used in logs.
   */
  public String describe() {
    return toString();
  }

  /** Builder of {@link DistinctQuery}. */
  public static class DistinctQueryBuilder {

    /**
     * Builds a new {@link DistinctQuery} with the attributes previously set.
     *
     * <p>It will be invalid if no base table or condition have been defined, or if no queried field
     * have been defined.
     *
     * @return the built {@link DistinctQuery}.
     */
    public DistinctQuery build() {
      // Unset tags fall back to the default empty tags
      DistinctQuery q =
          new DistinctQuery(
              baseTable, condition, fields, limit, queryTags != null ? queryTags : DEFAULT_TAGS);
      // Validation runs after construction, so an invalid query is thrown away and never returned.
      DatabaseQueryValidator.validateDistinctQuery(q);
      return q;
    }

    @Override
    public String toString() {
      // Written out by hand in the style of the generated toString, with limit$value and
      // queryTags$value labels.
      return "DistinctQuery.DistinctQueryBuilder(baseTable=" + baseTable + ", condition=" + condition
          + ", fields=" + fields + ", limit$value=" + limit + ", queryTags$value=" + queryTags
          + ")";
    }
  }
}

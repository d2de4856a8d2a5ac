package com.ixdaro.database.api.query;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.internal.query.DatabaseQueryValidator;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Query for get-by-key queries.
 *
 * @see IGetByKeyQueryBuilder
 */
@Getter
@EqualsAndHashCode
@ToString
public final class GetByKeyQuery {

  /**
   * Immutable empty map shared by queries created without tags.
   */
  private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

  /** Name of the table to query. */
  @NonNull
  private final String baseTable;
  /** The fields to fetch. */
  @NonNull
  private final List<AliasedField> fields;
  /** Optional Map of query Tags to apply */
  @NonNull
  private final Map<String, String> queryTags;

  /**
   * Constructor.
   *
   * @deprecated Use the default builder instead.
   */
  @Deprecated(since = "6.0.4", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.1", rationale = "The builder should be used.")
  public GetByKeyQuery(final String baseTable, final List<AliasedField> fields) {
    // Delegates so the validation in the main constructor also runs here.
    this(baseTable, fields, DEFAULT_QUERY_TAGS);
  }

  /**
   * Constructor.
   *
   * @deprecated Use the default builder instead.
   */
  @Deprecated(since = "6.0.4", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.1", rationale = "The builder should be used.")
  @Builder(toBuilder = true)
  public GetByKeyQuery(
      final String baseTable,
      final List<AliasedField> fields,
      final Map<String, String> queryTags) {
    this.baseTable = baseTable;
    this.fields = fields;
    // Null tags become the shared empty map, so getQueryTags never returns null.
    this.queryTags = queryTags != null ? queryTags : DEFAULT_QUERY_TAGS;
    // Runs at the end, after every field is assigned, so the validator sees a complete query; a
    // failure means the object is never returned.
    DatabaseQueryValidator.validateGetByKeyQuery(this);
  }

  /**
   * Computes a detailed description of this query.
   *
   * <p>To be used in logs.
   */
  public String describe() {
    return this.toString();
  }
}

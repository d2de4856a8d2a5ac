package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

/**
 * {@link IDistinctQueryBuilder}'s standard implementation
 *
 */
public abstract class ADistinctQueryBuilder implements IDistinctQueryBuilder,
    IDistinctQueryBuilder.IBuilderForCondition<IDistinctQueryBuilder.IDistinctQueryCompiler>,
    IDistinctQueryBuilder.IBuilderForFields<IDistinctQueryBuilder.IDistinctQueryCompiler>,
    IDistinctQueryBuilder.IDistinctQueryCompiler {

  /** The resolver used to resolve schema entities. */
  protected final IDatabaseSchemaEntityResolver entityResolver;
  /** The base table. */
  protected String baseTable;
  /** The library-specific query object being filled. */
  protected DistinctQuery.DistinctQueryBuilder builder;

  /**
   * Constructor.
   *
   * @param entityResolver The resolver used to resolve schema entities.
   */
  protected ADistinctQueryBuilder(final IDatabaseSchemaEntityResolver entityResolver) {
    this.builder = DistinctQuery.builder();
    this.entityResolver = entityResolver;
  }

  @Override
  public final IBuilderForCondition<IDistinctQueryCompiler> forTable(final String tableName) {
    // Kept in a field as well as in the builder because withAliasedFields reads the table name
    // from here.
    this.baseTable = tableName;
    this.entityResolver.getTable(tableName); // trigger a check
    this.builder.baseTable(tableName);
    return this;
  }

  @Override
  public final IDistinctQueryCompiler withAliasedFields(final List<AliasedField> fields) {
    // forTable must run first; without it this throws NullPointerException before validation.
    final String table =
        Objects.requireNonNull(this.baseTable, "the table name was not set");
    QueryBuilderUtils.validateFields(this.entityResolver, table, fields);

    this.builder = this.builder.fields(fields);
    return this;
  }

  @Override
  public IDistinctQueryCompiler withFieldsWithoutAlias(final List<FieldPath> fields) {
    // Fields without aliases become positional aliased fields and then get the same validation as
    // aliased ones.
    return this.withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  @Override
  public IBuilderForFields<IDistinctQueryCompiler> withoutCondition() {
    // "No condition" becomes the always-true condition, never null.
    return this.withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IBuilderForFields<IDistinctQueryCompiler> withCondition(@NonNull final ICondition condition) {
    this.builder = this.builder.condition(condition);
    return this;
  }

  @Override
  public final IDistinctQueryCompiler withResultsLimit(final int limit) {
    // The limit is passed on as given; no range check is made here.
    this.builder = this.builder.limit(limit);
    return this;
  }

  @Override
  public final IDistinctQueryCompiler withQueryTags(final Map<String, String> tags) {
    // An immutable snapshot of the tags; null keys or values make Map.copyOf throw.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }

  @Override
  public final DistinctQuery toQuery() {
    return this.builder.build();
  }

  @Override
  public final IPreparedDistinctQuery compile() {
    return compileQuery(toQuery());
  }

  /**
   * Returns a prepared query based on the given {@link DistinctQuery}. The {@link DistinctQuery}
   * has been built with the methods of this class previously.
   *
   * @param query The query to prepare
   * @return The compiled query, ready to be executed.
   */
  protected abstract IPreparedDistinctQuery compileQuery(final DistinctQuery query);

}

/*
 * Fluent builder that gathers an aggregate query's settings in one AggregateQuery builder and
 * returns itself, typed as the next-step interface, from each step. forTable must come first,
 * because groupBy reads the base table back from the builder and fails when it is missing. The
 * other steps only store their value. toQuery enriches the stored aggregations with a contributors
 * count before building, and compile passes that built query to the subclass's compileQuery. The
 * entity resolver is shared with subclasses and is used here to look up the table and to check
 * group-by fields.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

/**
 * {@link IAggregateQueryBuilder}' standard implementation
 *
 *
 */
public abstract class AAggregateQueryBuilder
    implements
        IAggregateQueryBuilder,
        IAggregateQueryBuilder.IAggregateQueryBuilderWithTable,
        IAggregateQueryBuilder.IAggregateQueryBuilderWithCondition,
        IAggregateQueryBuilder.IAggregateQueryBuilderWithElement,
        IAggregateQueryBuilder.IAggregateQueryCompiler {
  /** The resolver used to resolve schema entities. */
  protected final IDatabaseSchemaEntityResolver entityResolver;

  /** The library-specific query object being filled. */
  private AggregateQuery.AggregateQueryBuilder builder;

  /**
   * Constructor.
   *
   * @param entityResolver The resolver used to resolve schema entities.
   */
  protected AAggregateQueryBuilder(final IDatabaseSchemaEntityResolver entityResolver) {
    this.builder = AggregateQuery.builder();
    this.entityResolver = entityResolver;
  }

  @Override
  public final IAggregateQueryBuilderWithTable forTable(final String tableName) {
    // The returned table is discarded; the lookup runs only as a check on the name before it is
    // recorded as the base table.
    this.entityResolver.getTable(tableName);
    this.builder = this.builder.baseTable(tableName);
    return this;
  }

  @Override
  public final IAggregateQueryCompiler groupBy(final List<AliasedField> fields) {
    // The table name is read back from the builder rather than kept in a field, so calling groupBy
    // before forTable throws a NullPointerException with this message.
    final String table =
        Objects.requireNonNull(this.builder.getBaseTable(), "the table name was not set");
    // The group-by fields are checked against the base table here, before they are stored in the
    // builder.
    QueryBuilderUtils.validateFields(this.entityResolver, table, fields);

    this.builder = this.builder.groupByFields(fields);
    return this;
  }

  @Override
  public final IAggregateQueryBuilderWithElement aggregate(
      final List<? extends IAggregatedElement> aggregations) {
    this.builder = this.builder.aggregations(aggregations);
    return this;
  }

  @Override
  public final IAggregateQueryBuilderWithCondition withoutCondition() {
    // Skipping the condition stores the constant TRUE condition, so on this path the query gets a
    // condition object rather than nothing.
    return this.withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IAggregateQueryBuilderWithCondition withCondition(@NonNull final ICondition condition) {
    this.builder = this.builder.condition(condition);
    return this;
  }

  @Override
  public final IAggregateQueryCompiler withChunkSize(final int chunkSize) {
    this.builder = this.builder.chunkSize(chunkSize);
    return this;
  }

  /**
   * The return type is the NUMA-selector step, so after a custom partitioning the caller reaches
   * the compiler again through withCustomNumaNodeSelector.
   */
  @Override
  public final INeedNumaNodeSelector withCustomPartitioning(final IPartitioning partitioning) {
    this.builder = this.builder.partitioning(partitioning);
    return this;
  }

  @Override
  public final IAggregateQueryCompiler withCustomNumaNodeSelector(
      final INumaNodeSelector numaNodeSelector) {
    this.builder = this.builder.numaNodeSelector(numaNodeSelector);
    return this;
  }

  @Override
  public IAggregateQueryCompiler withQueryTags(final Map<String, String> tags) {
    // Map.copyOf stores an unmodifiable snapshot, so later changes to the caller's map do not
    // reach the query; null keys or values make it throw.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }

  /**
   * The aggregations stored by aggregate go through enrichWithContributorsCount and are written
   * back into the builder just before build, so the enrichment happens here and not when aggregate
   * is called.
   */
  @Override
  public final AggregateQuery toQuery() {
    return this.builder
        .aggregations(AggregationUtil.enrichWithContributorsCount(this.builder.getAggregations()))
        .build();
  }

  /**
   * The query is built through toQuery, so the prepared query carries the enriched aggregations;
   * preparation itself is left to the subclass.
   */
  @Override
  public IPreparedAggregateQuery compile() {
    return compileQuery(toQuery());
  }

  /**
   * Returns a prepared query based on the given {@link AggregateQuery}. The {@link AggregateQuery}
   * has been built with the methods of this class previously.
   *
   * @param query The query to prepare
   * @return The compiled query, ready to be executed.
   */
  protected abstract IPreparedAggregateQuery compileQuery(final AggregateQuery query);

}

package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQueryOptimizer;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.sql.internal.query.model.QueryReworkResult;
import com.ixdaro.database.sql.internal.query.resolution.DictionaryResolverUtil;
import com.ixdaro.database.sql.internal.query.resolution.QueryPart;
import com.ixdaro.database.sql.internal.query.resolution.QueryResolver;
import com.ixdaro.database.sql.internal.query.resolution.ResolvedQuery;
import com.ixdaro.database.sql.internal.query.resolution.ResolvedQueryBuilder;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnResultReference;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.util.impl.StreamUtil;

import java.util.Map;
import java.util.Optional;

/**
 * An object able to compute a {@link ISqlComputedQuery query} from its {@link UnifiedApiQuery}.
 *
 * @param <ComputedQueryT> the specific {@link ISqlComputedQuery} used to compute the query
 * @param <ExecutableQueryT> the executed query type
 */
@SuppressWarnings("ReturnValueIgnored")
public abstract class AQueryComputer<ComputedQueryT extends ISqlComputedQuery<ExecutableQueryT>,
    ExecutableQueryT extends IExecutableQuery> {

  protected final ISqlFlavor sqlFlavor;

  private final UnifiedApiQuery apiQuery;

  private final QueryResolver resolver;

  /** Builds the {@link ResolvedQuery}. */
  private final ResolvedQueryBuilder resolvedQueryBuilder;

  /** The {@link ASqlDataVersion} to use for queries. */
  protected final ASqlDataVersion version;

  /**
   * Constructor.
   *
   * @param sqlFlavor manager of the original SQL query
   * @param apiQuery original query to compute
   * @param version data version to use for the query
   */
  protected AQueryComputer(
      ISqlFlavor sqlFlavor,
      UnifiedApiQuery apiQuery,
      ASqlDataVersion version) {
    this.sqlFlavor = sqlFlavor;
    this.apiQuery = apiQuery;
    this.resolver = new QueryResolver(sqlFlavor, version.getEntityResolver());
    this.version = version;
    this.resolvedQueryBuilder =
        new ResolvedQueryBuilder(
            version.getEntityResolver(),
            DictionaryResolverUtil.fromVersion(version),
            sqlFlavor::resolveAggregationFunction);
  }

  /**
   * Builds the {@link ComputedQueryT} for the computed query.
   *
   * @param resultModel graph representing the resulting fields and aggregated elements
   * @param executableQuery splitted query to execute
   * @return a {@link ComputedQueryT} for the query
   */
  protected abstract ComputedQueryT buildComputedQuery(
      SqlResultModel resultModel,
      ExecutableQueryT executableQuery);

  /**
   * Build the SQL generator to transform the resolved query.
   *
   * @param optimizedApiQuery the optimized query which is then resolved
   * @return a generator for the resolved query
   */
  protected abstract ISqlSelectGenerator<ExecutableQueryT> buildSqlGenerator(UnifiedApiQuery optimizedApiQuery);

  /**
   * Run the computation to produce a {@link ComputedQueryT}.
   *
   * @return a {@link ComputedQueryT} for the query
   */
  public ComputedQueryT compute() {
    // The aggregate-table match is looked for on the optimized query, so it sees the same shape
    // that is later resolved.
    UnifiedApiQuery optimizedApiQuery =
        UnifiedApiQueryOptimizer.optimize(this.apiQuery, resolver.getSchemaResolver());

    // Rewrite the query on a matching aggregate table, if any
    Optional<InternalAggregateTable> aggregateTable =
        AggregateTableQueryOptimizer.findMatchingAggregateTable(
            optimizedApiQuery, resolver.getSchemaResolver());
    if (aggregateTable.isPresent()) {
      optimizedApiQuery =
          AggregateTableQueryOptimizer.optimizeQuery(optimizedApiQuery, aggregateTable.get());
    }
    QueryPart queryPart = this.resolver.resolve(optimizedApiQuery);
    // Both the original and the rewritten query are passed so the result model can still answer in
    // terms of the fields that were asked for, even when an aggregate table is used.
    ResolvedQuery queryWithModel =
        this.resolvedQueryBuilder
            .toResolvedQuery(this.apiQuery, optimizedApiQuery, queryPart, aggregateTable.orElse(null));

    ISqlSelectGenerator<ExecutableQueryT> sqlGenerator = buildSqlGenerator(optimizedApiQuery);

    // Deduplication may merge identical columns, so the SQL is generated from the deduplicated
    // query while the result model is remapped afterwards.
    QueryReworkResult deduplicateQuery = SqlQueryOptimizer.deduplicate(
        queryWithModel.getQuery(), sqlFlavor.sqlDialect());

    ExecutableQueryT executableQuery = sqlGenerator.generate(
        deduplicateQuery.getQuery(),
        optimizedApiQuery.getTags(),
        optimizedApiQuery.getTimeout());

    // Without this remapping, result references for columns removed by deduplication would point
    // at columns that no longer exist in the SQL.
    SqlResultModel resultModel = rewriteResultModel(queryWithModel, deduplicateQuery);
    return this.buildComputedQuery(resultModel, executableQuery);
  }

  private static SqlResultModel rewriteResultModel(ResolvedQuery resolvedQuery, QueryReworkResult reworkResult) {
    return resolvedQuery.getResultModel().toBuilder()
        .referenceToResultReference(rewriteMapping(resolvedQuery, reworkResult))
        .build();
  }

  private static Map<SqlColumnReference, SqlColumnResultReference> rewriteMapping(
      ResolvedQuery resolvedQuery, QueryReworkResult reworkResult
  ) {
    Map<SqlColumnReference, SqlColumnResultReference> oldResultMapping =
        resolvedQuery.getResultModel().getReferenceToResultReference();
    Map<SqlColumnReference, SqlColumnReference> remapping = reworkResult.getMapping();
    return oldResultMapping.entrySet().stream()
        // Get old result reference of new column reference
        .map(entry -> {
          // A column with no remapping was kept by deduplication and keeps its own result
          // reference.
          SqlColumnReference reference = remapping.get(entry.getKey());
          if (null == reference) {
            return entry;
          }
          // A merged column takes the result reference of the column it was merged into, from the
          // mapping as it was before deduplication.
          SqlColumnResultReference newResultReference = oldResultMapping.get(reference);
          return Map.entry(entry.getKey(), newResultReference);
        })
        .collect(StreamUtil.entriesToUnmodifiableMap());
  }

}

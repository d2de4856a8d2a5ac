/*
 * Builds and prepares SQL get-by-key, list, distinct and aggregate queries. Each builder method
 * returns an anonymous subclass of a shared builder base, seeded with the entity resolver, whose
 * compileQuery hook calls back into this manager so a finished query ends in the matching
 * preparation step. List, distinct and aggregate preparation compute a result format from the
 * query's fields and base table using the dictionary provider and entity resolver. Each then wraps
 * query and format in a SQL prepared query. Get-by-key preparation is handed whole to a factory on
 * its prepared class.
 */
package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.query.AAggregateQueryBuilder;
import com.ixdaro.database.commons.internal.query.ADistinctQueryBuilder;
import com.ixdaro.database.commons.internal.query.AGetByKeyQueryCompiler;
import com.ixdaro.database.commons.internal.query.AListQueryCompiler;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import lombok.RequiredArgsConstructor;

/**
 * Implementation of {@link IInternalQueryManager} for SQL databases.
 * 
 */
@RequiredArgsConstructor
public class SqlQueryManager implements IInternalQueryManager {

  /** Domain dictionary provider. */
  private final IDomainDictionaryProvider dictionaryProvider;

  /** The database entity resolver. */
  private final SqlDatabaseEntityResolver entityResolver;

  @Override
  public IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery() {
    return new AGetByKeyQueryCompiler(this.entityResolver) {

      @Override
      protected IPreparedGetByKeyQuery compileQuery(GetByKeyQuery query) {
        // The qualified this reaches the enclosing manager's prepare, so compiling a built query
        // takes the same path as calling prepare directly.
        return SqlQueryManager.this.prepare(query);
      }
    };
  }

  @Override
  public IListQueryBuilder listQuery() {
    return new AListQueryCompiler(this.entityResolver) {

      @Override
      protected IPreparedListQuery compileQuery(ListQuery query) {
        return SqlQueryManager.this.prepare(query);
      }
    };
  }

  @Override
  public IDistinctQueryBuilder distinctQuery() {
    return new ADistinctQueryBuilder(this.entityResolver) {

      @Override
      protected IPreparedDistinctQuery compileQuery(DistinctQuery query) {
        return SqlQueryManager.this.prepare(query);
      }
    };
  }

  @Override
  public IPreparedListQuery prepare(ListQuery query) {
    // The format is derived from the selected fields resolved against the base table; distinct
    // preparation repeats the same computation, and aggregates use their group-by fields instead.
    final QueryResultFormat format = SqlSchemaHelper.getQueryResultFormat(
        query.getFields(),
        query.getBaseTable(),
        this.dictionaryProvider,
        this.entityResolver
    );
    return new SqlPreparedListQuery(query, format);
  }

  @Override
  public IPreparedDistinctQuery prepare(DistinctQuery query) {
    final QueryResultFormat format = SqlSchemaHelper.getQueryResultFormat(
        query.getFields(),
        query.getBaseTable(),
        this.dictionaryProvider,
        this.entityResolver
    );
    return new SqlPreparedDistinctQuery(query, format);
  }

  @Override
  public IPreparedGetByKeyQuery prepare(GetByKeyQuery query) {
    // Unlike list and distinct preparation, format work is left to the prepared query's factory,
    // which receives both collaborators.
    return SqlPreparedGetByKeyQuery.fromQuery(query, this.dictionaryProvider, this.entityResolver);
  }

  @Override
  public IAggregateQueryBuilder aggregateQuery() {
    return new AAggregateQueryBuilder(this.entityResolver) {

      @Override
      protected IPreparedAggregateQuery compileQuery(AggregateQuery query) {
        // Only the group-by fields feed the result format, and the prepared aggregate is created
        // here rather than through a prepare overload.
        return new SqlPreparedAggregateQuery(query, SqlSchemaHelper.getQueryResultFormat(
            query.getGroupByFields(),
            query.getBaseTable(),
            SqlQueryManager.this.dictionaryProvider,
            SqlQueryManager.this.entityResolver
        ));
      }
    };
  }

  @Override
  public boolean supportsCustomQueryPartitioning(String baseTable) {
    // The table name is ignored, so custom query partitioning is reported as supported for every
    // base table.
    return true;
  }
}

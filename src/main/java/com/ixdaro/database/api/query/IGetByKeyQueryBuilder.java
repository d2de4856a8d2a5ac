package com.ixdaro.database.api.query;

import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;
import java.util.List;

/**
 * Builder class for {@link GetByKeyQuery} entities.
 *
 * @param <R> the type of the builder stage following the table selection
 */
public interface IGetByKeyQueryBuilder<R> {

  /**
   * Restricts the query to the given target table.
   *
   * @param baseTable name of the target table
   * @return a builder to restrict the query to specific fields
   */
  IGetByKeyQueryBuilderWithTable<R> forTable(String baseTable);

  /**
   * Selects the fields to fetch once the target table is known.
   *
   * @param <R> the type of the next builder stage
   */
  interface IGetByKeyQueryBuilderWithTable<R> extends IListQueryBuilder.IBuilderForFields<R> {}

  /**
   * A query for getting the value of a row based on its primary key fields, that can be tagged and
   * compiled.
   */
  interface IGetByKeyCompiler extends ListQueryOptionsBuilders.IBuilderForTags<IGetByKeyCompiler> {

    /**
     * Builds a query that can be run multiple times.
     *
     * @return query object with the cache
     * @see IPreparedGetByKeyQuery
     */
    IPreparedGetByKeyQuery compile();

    /**
     * Builds a query that can be serialized and sent through network.
     *
     * @return the query
     */
    GetByKeyQuery toQuery();
  }

  /** Sets the key of the record to fetch. */
  interface INeedValues {

    /**
     * Sets the primary key of the record to fetch.
     *
     * @param key primary key of the desired record
     * @return the query runner
     * @see #withKey(Object...)
     */
    IGetByKeyQueryRunner withKey(final List<Object> key);

    /** @see #withKey(List) */
    default IGetByKeyQueryRunner withKey(final Object... key) {
      // Key values keep argument order, which must match the table's key field order; an empty
      // call gives an empty key list.
      return withKey(Arrays.asList(key));
    }
  }

  /** Sets the key of the record to fetch, possibly in its dictionarized form. */
  interface INeedDictionarizedValues extends INeedValues {

    /**
     * Sets the dictionarized primary key of the record to fetch.
     *
     * @param key dictionarized primary key of the desired record
     * @return the query runner
     * @see #withKey(List)
     * @see #withKey(Object...)
     */
    IGetByKeyQueryRunner withDictionarizedKey(final int[] key);
  }

  /** Runs the query. */
  interface IGetByKeyQueryRunner {

    /**
     * Runs the query to generate a {@link IRecordReader}.
     *
     * @return a reader over the fetched record
     * @see IRecordReader
     */
    IRecordReader run();
  }
}

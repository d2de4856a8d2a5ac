package com.ixdaro.database.api.query;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.condition.ICondition;
import com.selsaren.store.query.ICursor;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * {@link DistinctQuery} builders.
 */
public interface IDistinctQueryBuilder {

  /**
   * Restricts the query to the given target table.
   *
   * @param baseTable name of the target table
   * @return a builder to restrict the query to specific rows
   * @see IBuilderForCondition
   */
  IBuilderForCondition<IDistinctQueryCompiler> forTable(final String baseTable);

  /**
   * Restricts the query to certain rows of the target table.
   *
   * @param <R> the type of the next builder stage
   * @see #forTable(String)
   * @see IBuilderForFields
   */
  interface IBuilderForCondition<R> {

    /**
     * Restricts the query to rows that match the given condition.
     *
     * @param condition query condition that can use negation and parameters
     * @return a builder to restrict the query to specific fields
     * @see IBuilderForFields
     */
    IBuilderForFields<R> withCondition(final ICondition condition);

    /**
     * Does not restrict the query to specific rows.
     *
     * <p>All the rows of the target table will be returned.
     *
     * @return a builder to restrict the query to specific fields
     * @see IBuilderForFields
     */
    IBuilderForFields<R> withoutCondition();
  }

  /**
   * Selects the list of fields to fetch.
   *
   * @param <R> The type of the next builder step
   * @see #forTable(String)
   * @see IBuilderForFields
   */
  interface IBuilderForFields<R> {

    /**
     * Sets the list of fields to fetch.
     *
     * <p>This method is mutually exclusive with {@link #withTableFields(List)} and {@link
     * #withTableFields(String...)} method.
     *
     * @param fields A non null list of fields to fetch
     * @return the builder of the next step
     * @see #withTableFields(List)
     * @see #withTableFields(String...)
     * @see #withFieldsWithoutAlias(List)
     */
    R withAliasedFields(final List<AliasedField> fields);

    /** @see #withAliasedFields(List) */
    default R withAliasedFields(final AliasedField... fields) {
      // Arrays.asList wraps the varargs array without copying; the list has a fixed size.
      return withAliasedFields(Arrays.asList(fields));
    }

    /**
     * Sets the list of fields to fetch.
     *
     * <p>This method is mutually exclusive with {@link #withAliasedFields(List)} and {@link
     * #withAliasedFields(AliasedField...)} method.
     *
     * @param fieldNames A non-null list of fields to fetch
     * @return the builder of the next step
     * @see #withAliasedFields(List)
     * @see #withAliasedFields(AliasedField...)
     * @see #withFieldsWithoutAlias(List)
     */
    default R withTableFields(final List<String> fieldNames) {
      // Each name becomes an AliasedField through fromFieldName, keeping order, then goes through
      // the same path as explicit aliased fields.
      final List<AliasedField> fields =
              fieldNames.stream().map(AliasedField::fromFieldName).collect(Collectors.toList());
      return withAliasedFields(fields);
    }

    /** @see #withTableFields(List) */
    default R withTableFields(final String... fieldNames) {
      // A null array makes Arrays.asList throw NullPointerException.
      return withTableFields(Arrays.asList(fieldNames));
    }

    /**
     * Sets the list of fields to fetch.
     *
     * <p>This method is mutually exclusive with {@link #withTableFields(List)} and {@link
     * #withTableFields(String...)} method.
     *
     * @param fields A non null list of fields to fetch
     * @return the builder of the next step
     * @see #withTableFields(List)
     * @see #withTableFields(String...)
     * @see #withAliasedFields(List)
     */
    R withFieldsWithoutAlias(final List<FieldPath> fields);

    /** @see #withFieldsWithoutAlias(List) */
    default R withFieldsWithoutAlias(final FieldPath... fields) {
      // Same fixed-size list view as the aliased varargs overload.
      return withFieldsWithoutAlias(Arrays.asList(fields));
    }

    /**
     * Sets the list of fields to fetch.
     *
     * @param fields A non null list of fields to fetch
     * @return the builder of the next step
     * @deprecated Use {@link #withFieldsWithoutAlias(List)} instead
     */
    @Deprecated(since = "6.0.8", forRemoval = true)
    @DeprecatedApi(
            forRemoval = "6.1",
            rationale = "The method withFieldsWithoutAlias should be used.")
    default R withFields(final List<FieldPath> fields) {
      // Deprecated alias; behaviour is identical to withFieldsWithoutAlias.
      return withFieldsWithoutAlias(fields);
    }

    /** @see #withFields(List) */
    @Deprecated(since = "6.0.8", forRemoval = true)
    @DeprecatedApi(
            forRemoval = "6.1",
            rationale = "The method withFieldsWithoutAlias should be used.")
    default R withFields(final FieldPath... fields) {
      // Goes straight to the list form of withFieldsWithoutAlias, not through the deprecated list
      // overload.
      return withFieldsWithoutAlias(Arrays.asList(fields));
    }
  }

  /**
   * Selects the parameterized values for the query.
   *
   * @param <R> the type of the next builder stage
   * @see IBuilderForFields
   * @see ListQueryOptionsBuilders.IBuilderForTags
   * @see ListQueryOptionsBuilders.IBuilderWithResultLimit
   */
  interface INeedValues<R> {

    /**
     * Does not add any value in the query context.
     *
     * <p>If the query requires values to work, an error might occur when running it.
     *
     * @return the query compiler or runners
     * @see ListQueryOptionsBuilders.IBuilderForTags
     * @see ListQueryOptionsBuilders.IBuilderWithResultLimit
     */
    R withoutParameters();

    /**
     * Adds parameterized values in the query context.
     *
     * @param parameters the values to add to the context
     * @return the same object for chaining
     * @see ListQueryOptionsBuilders.IBuilderForTags
     * @see ListQueryOptionsBuilders.IBuilderWithResultLimit
     */
    R withParameters(final Map<String, Object> parameters);
  }

  /**
   * Is able to modify the query by specifying a result limit or some tags, or to compile the
   * query.
   *
   * @see ListQueryOptionsBuilders.IBuilderWithResultLimit
   * @see ListQueryOptionsBuilders.IBuilderForTags
   * @see IPreparedDistinctQuery
   */
  interface IDistinctQueryCompiler
          extends ListQueryOptionsBuilders.IBuilderForTags<IDistinctQueryCompiler>,
          ListQueryOptionsBuilders.IBuilderWithResultLimit<IDistinctQueryCompiler> {

    /**
     * Builds a query that can be run synchronously or asynchronously.
     *
     * @return executor
     * @see IPreparedDistinctQuery
     */
    IPreparedDistinctQuery compile();

    /**
     * Builds a query that can be serialized and sent through network.
     *
     * @return the query
     * @see DistinctQuery
     */
    DistinctQuery toQuery();
  }

  /**
   * Runs the query.
   *
   * @see IDistinctQueryRunnerWithTimeout
   * @see IDistinctQueryBuilderWithAcceptor
   */
  interface IDistinctQueryRunner {

    /**
     * Alters the query to add a timeout after which the execution should stop.
     *
     * @param timeout how long to wait for the query to finish
     * @return the same object with timeout enabled
     * @see IDistinctQueryRunnerWithTimeout
     */
    IDistinctQueryRunnerWithTimeout withTimeout(final Duration timeout);

    /**
     * Runs the query to generate a {@link ICursor}, i.e. a subscription-less update stream of tuples.
     *
     * @return a cursor to iterate over the result tuples
     * @see ICursor
     */
    ICursor run();

    /**
     * Runs the query in the current thread.
     *
     * @return a cursor to iterate over the result tuples.
     */
    ICursor runCurrentThread();

    /**
     * Make this query asynchronous by providing a listener.
     *
     * <p>{@link IAsyncResultAcceptor#onResult(Object)} will be called when the query is finished.
     *
     * @param acceptor listener to call when a cursor is ready.
     * @return a builder to run the query.
     * @see IDistinctQueryBuilderWithAcceptor
     */
    IDistinctQueryBuilderWithAcceptor withAcceptor(final IAsyncResultAcceptor<ICursor> acceptor);
  }

  /**
   * Runs a query with a timeout.
   *
   * <p>This type of query will make {@code run} methods throw an {@link TimeoutException} when the
   * timeout is reached without having executed the query.
   */
  interface IDistinctQueryRunnerWithTimeout {

    /**
     * Runs the query to generate a {@link ICursor}, i.e. a subscription-less update stream of tuples.
     *
     * @return a cursor to iterate over the result tuples
     * @throws TimeoutException when time out is reached without having finished to run the query
     * @see ICursor
     * @see IDistinctQueryRunner#withTimeout(Duration)
     */
    ICursor run() throws TimeoutException;

    /**
     * Adds an acceptor for the query.
     *
     * @param acceptor listener to call when a cursor is ready.
     * @return a builder to run the query.
     * @see IDistinctQueryBuilderWithAcceptor
     */
    IDistinctQueryBuilderWithAcceptor withAcceptor(final IAsyncResultAcceptor<ICursor> acceptor);
  }

  /** Runs an asynchronous query. */
  interface IDistinctQueryBuilderWithAcceptor {

    /**
     * Runs the query asynchronously.
     *
     * @return a sync object that can be used to wait for the query to finish
     */
    ICompletionSync run();

    /**
     * Runs the query asynchronously.
     *
     * @param completer a task to execute after the asynchronous task finishes
     */
    void runAsync(final CountedCompleter<?> completer);
  }
}

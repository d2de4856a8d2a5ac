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
 * Interface for {@link IListQueryCompiler} sub builders.
 */
public interface IListQueryBuilder {

	/**
	 * Entry point of the chain: a table, then a condition or none, then the fields, then options,
	 * ending in an IListQueryCompiler.
	 */
	IBuilderForCondition<IListQueryCompiler> forTable(final String tableName);

	/**
	 * Specify query condition.
	 */
	public interface IBuilderForCondition<R> {
		/**
		 * The condition filters the rows of the table named in forTable.
		 */
		IBuilderForFields<R> withCondition(ICondition condition);

		/**
		 * Use this when every row of the table is wanted.
		 */
		IBuilderForFields<R> withoutCondition();
	}

	/**
	 * Each method here picks the result columns and hands back the continuation builder R.
	 */
	public interface IBuilderForFields<R> {
		/**
		 * Assign fields to query via {@link AliasedField}.
		 */
		R withAliasedFields(List<AliasedField> aliasedFields);

		/**
		 * Assign fields to query via {@link AliasedField}.
		 * @see #withAliasedFields(List)
		 */
		default R withAliasedFields(AliasedField... aliasedFields) {
			// Arrays.asList wraps the varargs array without copying it, so the list is fixed-size.
			return withAliasedFields(Arrays.asList(aliasedFields));
		}

		/**
		 * Assign fields to query using the store field names. Aliases will be the same.
		 */
		default R withTableFields(List<String> fields) {
			// Each store field name becomes an AliasedField whose alias is that same name,
			// collected into an unmodifiable list.
			final List<AliasedField> aliasedFields = fields.stream()
					.map(AliasedField::fromFieldName)
					.collect(Collectors.toUnmodifiableList());
			return withAliasedFields(aliasedFields);
		}

		/**
		 * Assign fields to query using the store field names. Aliases will be the same.
		 * @see #withTableFields(List)
		 */
		default R withTableFields(String... fields) {
			// Routes through the List overload so that both forms map names to aliases in one
			// place.
			return withTableFields(Arrays.asList(fields));
		}

		/**
		 * Assign fields to query via {@link FieldPath}. This API is less flexible than
		 * {@link #withAliasedFields(List)} but is more concise.
		 */
		R withFieldsWithoutAlias(List<FieldPath> fields);

		/**
		 * Assign fields to query via {@link FieldPath}.
		 *
		 * @see #withFieldsWithoutAlias(List)
		 */
		default R withFieldsWithoutAlias(FieldPath... fields) {
			// The varargs form delegates to the List overload, which implementations must provide.
			return withFieldsWithoutAlias(Arrays.asList(fields));
		}

		/**
		 * Assign fields to query.
		 *
		 * @deprecated Use {@link #withFieldsWithoutAlias(List)} instead.
		 */
		@Deprecated(since = "6.0.8", forRemoval = true)
		@DeprecatedApi(forRemoval = "6.1", rationale = "The method withFieldsWithoutAlias should be used.")
		default R withFields(List<FieldPath> fields) {
			// This is kept only as a pass-through, so it behaves exactly like
			// withFieldsWithoutAlias.
			return withFieldsWithoutAlias(fields);
		}

		/**
		 * Assign fields to query.
		 *
		 * @deprecated Use {@link #withFieldsWithoutAlias(FieldPath...)} instead.
		 * @see #withFields(List)
		 */
		@Deprecated(since = "6.0.8", forRemoval = true)
		@DeprecatedApi(forRemoval = "6.1", rationale = "The method withFieldsWithoutAlias should be used.")
		default R withFields(FieldPath... fields) {
			// This wraps the array directly rather than calling withFields(List), so it avoids a
			// second deprecated call.
			return withFieldsWithoutAlias(Arrays.asList(fields));
		}

		/**
		 * Assign every field of the targeted base table to the query.
		 */
		R selectingAllTableFields();
	}

	/**
	 * Set multidimensional query options.
	 */
	interface IListQueryCompiler
			extends
				ListQueryOptionsBuilders.IBuilderForTags<IListQueryCompiler>,
				ListQueryOptionsBuilders.IBuilderWithResultLimit<IListQueryCompiler>,
				ListQueryOptionsBuilders.IBuilderSettingPartitioning<IListQueryCompiler> {

		/**
		 * Compile current query to executable artifact.
		 *
		 * @return A compiled query, which can be run with {@link IQueryRunner#listQuery(IPreparedListQuery)}.
		 */
		IPreparedListQuery compile();

		/**
		 * Exports a non-prepared query object.
		 * @return Returns query in non prepared state.
		 */
		ListQuery toQuery();
	}

	/**
	 * Running behavior configuration of the {@link IQueryRunner#listQuery(ListQuery)} building procedure.
	 */
	interface IListQueryRunner extends ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<IListQueryRunner> {

		/**
		 * Set timeout in order to limit running time to listen to result stream.
		 *
		 * @see #withAcceptor(IPartitionedResultAcceptor)
		 */
		IListQueryRunnerWithTimeout withTimeout(Duration timeout);

		/**
		 * Run query. This method will wait for the query to terminate.
		 *
		 * @return query results cursor.
		 * @see #withAcceptor(IPartitionedResultAcceptor)
		 */
		ICursor run();

		/**
		 * Run query on current thread.
		 * <p>
		 * Avoid running long-lasting queries with this method.
		 *
		 * @return query results cursor.
		 */
		ICursor runCurrentThread();

		/**
		 * Run query by acknowledging result to the partitioned acceptor. The acceptor
		 * will be called with results.
		 * @see IPartitionedGenericResultAcceptor
		 */
		IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor);
	}


	/**
	 * Returned once a timeout is set. From then on run() declares TimeoutException, unlike
	 * IListQueryRunner.run().
	 */
	interface IListQueryRunnerWithTimeout
			extends
				ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<IListQueryRunnerWithTimeout> {
		/**
		 * Run query. This method will wait for the query to terminate, and might throw {@link TimeoutException}
		 * if computation timeout was reached.
		 *
		 * @return query results cursor.
		 * @throws TimeoutException if the query run exceeded given timeout.
		 * @see #withAcceptor(IPartitionedResultAcceptor)
		 */
		ICursor run() throws TimeoutException;

		/**
		 * The acceptor path here keeps the timeout that was set earlier in the chain.
		 */
		IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor);
	}


	/**
	 * This is the final stage when results are pushed to an acceptor instead of returned as a
	 * cursor.
	 */
	interface IListQueryBuilderWithAcceptor
			extends
				ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<IListQueryBuilderWithAcceptor> {
		/**
		 * Block thread and run query to the acceptor.
		 *
		 * @return A completion synchronization to handle potential error or timeout.
		 * @see IListQueryRunner#withAcceptor(IPartitionedResultAcceptor)
		 * @see ICompletionSync
		 */
		ICompletionSync run();

		/**
		 * Run query asynchronously to an acceptor. Method to use when a task completer is already configured.
		 *
		 * @param completer Completer to use to attach additional callbacks.
		 * @see IListQueryRunner#withAcceptor(IPartitionedResultAcceptor)
		 * @see CountedCompleter
		 */
		void runAsync(CountedCompleter<?> completer);
	}


	/**
	 * Stage for supplying parameter values to a prepared query before it is run.
	 */
	interface INeedValues<R> {
		/**
		 * Indicates that there are no parameters to pass in, use if the query has no parameters.
		 * @return The next builder for configuration.
		 */
		R withoutParameters();

		/**
		 * Passes in the parameter values for the query.
		 * @param parameterValues Values to provide to the query.
		 * @return The next builder for configuration.
		 */
		R withParameters(Map<String, Object> parameterValues);
	}
}

package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Chained builder of an {@link AggregateQuery}: table, condition, aggregations, group-by fields, then options.
 */
public interface IAggregateQueryBuilder {

	/**
	 * @param tableName the base table of the query
	 * @return the next step of the builder
	 */
	IAggregateQueryBuilderWithTable forTable(String tableName);

	/**
	 * Step choosing the condition of the query.
	 */
	interface IAggregateQueryBuilderWithTable {

		/**
		 * @param condition the condition the aggregated rows match
		 * @return the next step of the builder
		 */
		IAggregateQueryBuilderWithCondition withCondition(ICondition condition);

		/**
		 * Aggregates all rows.
		 *
		 * @return the next step of the builder
		 */
		IAggregateQueryBuilderWithCondition withoutCondition();
	}

	/**
	 * Step choosing the aggregations of the query.
	 */
	interface IAggregateQueryBuilderWithCondition {

		/**
		 * @param aggregations the aggregations to compute
		 * @return the next step of the builder
		 */
		IAggregateQueryBuilderWithElement aggregate(List<? extends IAggregatedElement> aggregations);

		/**
		 * @param aggregations the aggregations to compute
		 * @return the next step of the builder
		 */
		default IAggregateQueryBuilderWithElement aggregate(final IAggregatedElement... aggregations) {
			// Arrays.asList wraps the array without copying it. Later writes to the array show
			// through, and adding to the list throws UnsupportedOperationException.
			return this.aggregate(Arrays.asList(aggregations));
		}
	}

	/**
	 * Step choosing the group-by fields of the query.
	 */
	interface IAggregateQueryBuilderWithElement {

		/**
		 * @param fields the fields the aggregates are grouped by
		 * @return the compiler of the query
		 */
		IAggregateQueryCompiler groupBy(List<AliasedField> fields);

		/**
		 * @param fields the fields the aggregates are grouped by
		 * @return the compiler of the query
		 */
		default IAggregateQueryCompiler groupBy(final AliasedField... fields) {
			// The array is wrapped, not copied, and its order becomes the order of the point
			// coordinates. A call with no argument gives an empty list.
			return this.groupBy(Arrays.asList(fields));
		}
	}

	/**
	 * Last step: options, then the query or its compiled form.
	 */
	interface IAggregateQueryCompiler extends INeedNumaNodeSelector {

		/**
		 * @param chunkSize the number of rows of the chunks holding the aggregates
		 * @return this compiler
		 */
		IAggregateQueryCompiler withChunkSize(int chunkSize);

		/**
		 * @param partitioning the partitioning of the result
		 * @return the step choosing the NUMA node selector
		 */
		INeedNumaNodeSelector withCustomPartitioning(IPartitioning partitioning);

		/**
		 * @param tags user-defined tags
		 * @return this compiler
		 */
		IAggregateQueryCompiler withQueryTags(Map<String, String> tags);

		/**
		 * @return the built query
		 */
		AggregateQuery toQuery();

		/**
		 * @return the compiled query
		 */
		IPreparedAggregateQuery compile();
	}

	/**
	 * Step choosing the NUMA node selector of a custom partitioning.
	 */
	interface INeedNumaNodeSelector {

		/**
		 * @param numaNodeSelector the NUMA node selector of the partitions
		 * @return the compiler of the query
		 */
		IAggregateQueryCompiler withCustomNumaNodeSelector(INumaNodeSelector numaNodeSelector);
	}

	/**
	 * Step giving the values of the parameters of a prepared query.
	 *
	 * @param <R> the next step
	 */
	interface INeedValues<R> {

		/**
		 * @return the next step, the query having no parameter
		 */
		R withoutParameters();

		/**
		 * @param parameters the values of the parameters of the query condition, by name
		 * @return the next step
		 */
		R withParameters(Map<String, Object> parameters);
	}

	/**
	 * Runner of an aggregate query.
	 */
	interface IAggregateQueryRunner {

		/**
		 * @param sizeTracker supplies the tracker of the result size
		 * @return this runner
		 */
		IAggregateQueryRunner withSizeTracker(Supplier<IRetrievalResultTracker> sizeTracker);

		/**
		 * @param tags user-defined tags, replacing those of the query
		 * @return this runner
		 */
		IAggregateQueryRunner withQueryTags(Map<String, String> tags);

		/**
		 * @param timeout the maximum duration of the query
		 * @return the runner with this timeout
		 */
		IAggregateQueryRunnerWithTimeout withTimeout(Duration timeout);

		/**
		 * @param resultAcceptor the acceptor of the results
		 * @return the runner feeding this acceptor
		 */
		IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor);

		/**
		 * Runs the query and waits for its result.
		 *
		 * @return the result of the query
		 */
		IAggregateQueryResult run();
	}

	/**
	 * Runner of an aggregate query with a timeout.
	 */
	interface IAggregateQueryRunnerWithTimeout {

		/**
		 * @param resultAcceptor the acceptor of the results
		 * @return the runner feeding this acceptor
		 */
		IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor);

		/**
		 * Runs the query and waits for its result.
		 *
		 * @return the result of the query
		 * @throws TimeoutException if the query took longer than its timeout
		 */
		IAggregateQueryResult run() throws TimeoutException;
	}

	/**
	 * Runner of an aggregate query feeding an acceptor.
	 */
	interface IAggregateQueryRunnerWithAcceptor {

		/**
		 * Runs the query.
		 *
		 * @return the completion of the query
		 */
		ICompletionSync run();

		/**
		 * Runs the query as a child of the given task.
		 *
		 * @param parent the parent task
		 */
		void runAsync(CountedCompleter<?> parent);
	}
}

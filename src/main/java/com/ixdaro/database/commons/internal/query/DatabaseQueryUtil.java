package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.commons.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.commons.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.commons.internal.query.resolution.IResultModel;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompletableExecutionStage;
import com.selsaren.concurrent.impl.ForkJoinPoolNonStealableCompletionSync;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.record.impl.DictionaryProviderFromArray;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.util.impl.QfsConcurrency;
import com.syvirel.fwk.format.impl.DateTimeUtils;
import com.syvirel.fwk.util.MessageUtil;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.NonNull;

/**
 * Util class for database queries.
 *
 */
public class DatabaseQueryUtil {

	/**
	 * 1 hour, default query timeout limit, used by {@link #getTimeoutOrLimit}.
	 */
	public static final Duration DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT = Duration.ofHours(1);
	
	/**
	 * 1 minute, default query timeout limit for discovery query on the first chunk with an
	 * infinite time travel configuration.
	 */
	public static final Duration DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT_LIMIT = Duration
			.ofMinutes(1);

	/**
	 * The minimal acceptable value to use instead of a query timeout. Smaller timeouts are raised to
	 * this value.
	 */
	public static final Duration MINIMAL_QUERY_TIMEOUT = Duration.ofSeconds(1);

	/**
	 * Message to throw on query timeout with {@code timeout -1: query -2: id -3}
	 */
	private static final String QUERY_TIMEOUT_TEMPLATE =
			"Query timed out after {0}: {1} : {2}";
	/**
	 * Message to throw on query timeout with {@code no timeout}. {@code query -1: query -2: id -3}
	 */
	private static final String QUERY_TIMEOUT_TEMPLATE_WITHOUT_TIME =
			"Query timed out: {1} : {2}";

	/**
	 * Private so the class is only used through its static helpers.
	 */
	private DatabaseQueryUtil() {
		// Utility class
	}

	/**
	 * Attribute a useful value to a timeout according to possible contexts. If the {@code
	 * providedTimeout} is null, then we return {@code defaultTimeout}. If the {@code defaultTimeout}
	 * is equal or greater than {@code providedTimeout}, then we return {@code providedTimeout}. If
	 * the {@code providedTimeout} is too small for the query to be started, we put a small minimal
	 * query timeout instead. Otherwise, we return {@code defaultTimeout} (meaning the {@code
	 * defaultTimeout} is lower than {@code providedTimeout}, in which case we cap the value to {@code
	 * defaultTimeout}).
	 *
	 * @param providedTimeout the timeout provided to the query. Can be null.
	 * @param defaultTimeout the maximum timeout possible for a query.
	 * @return a not {@code null} timeout with the logic described.
	 */
	public static Duration getTimeoutOrLimit(
			@Nullable final Duration providedTimeout,
			@NonNull final Duration defaultTimeout) {
		// Examples with a one-hour default: null gives 1h, 2h gives 1h, 30min gives 30min, and
		// 200ms, zero or negative values give 1s. The 1s floor wins even over a default below one
		// second.
		return providedTimeout == null ?
				defaultTimeout :
				max(MINIMAL_QUERY_TIMEOUT, min(defaultTimeout, providedTimeout));
	}

	/**
	 * Compute minimal after {@link Duration#compareTo(Duration)} the given two {@link Duration}.
	 *
	 * @param d1 first duration to compute.
	 * @param d2 second duration to compute.
	 * @return the minimum of the given {@link Duration}.
	 */
	private static Duration min(Duration d1, Duration d2) {
		// When both durations are equal, d1 is returned; the two are interchangeable.
		return (d1.compareTo(d2) > 0) ? d2 : d1;
	}

	/**
	 * Compute maximal after {@link Duration#compareTo(Duration)} the given two {@link Duration}.
	 *
	 * @param d1 first duration to compute.
	 * @param d2 second duration to compute.
	 * @return the maximum of the given {@link Duration}.
	 */
	private static Duration max(Duration d1, Duration d2) {
		// When both durations are equal, d2 is returned.
		return (d1.compareTo(d2) > 0) ? d1 : d2;
	}

	/**
	 * Build an {@link IDictionaryProvider} for the underlying {@link IWritableDictionary} of query
	 * result.
	 *
	 * @param resultModel The query model containing the logic required to find the underlying {@link
	 * 		IWritableDictionary dictionary} form column coordinates.
	 * @return The built {@link IDictionaryProvider}.
	 */
	public static IDictionaryProvider buildDictionaryProvider(
			final IResultModel<? extends IResolvedSelectionField, ? extends IResolvedAggregatedElement> resultModel) {
		// The array index of each dictionary is the position of its selection field, which is how
		// the provider maps column coordinates to dictionaries.
		return new DictionaryProviderFromArray(resultModel
				.getSelectionFields()
				.stream()
				.map(IResolvedSelectionField::getDictionary)
				.toArray(IWritableDictionary[]::new));
	}

	/**
	 * Create a query task with {@link QfsConcurrency#createBlockingTask}, run it and return a
	 * {@link ICompletionSync} referencing this task and the execution status.
	 * Useful when we want to implement query runners that have synchronous return, but where the
	 * query is still incremental in reality.
	 *
	 * @param <TaskT> The type of the query task.
	 * @param taskCreator The current task constructor for the query, using an existing completer as a
	 * 		reference.
	 * @param taskExecutor The task executor for the query task, called before the sync is built
	 * @return The completion sync of the query task, see {@link QfsConcurrency#createBlockingTask}.
	 */
	public static <TaskT extends CancellableCountedCompleter<Void>> ICompletionSync runQueryInThreadAndBlock(
			final Function<CountedCompleter<?>, TaskT> taskCreator,
			final Consumer<TaskT> taskExecutor) {
		// Create the blocking task holder, errors are passed through as exceptions.
		final QfsConcurrency.BlockingQueryHolder<Void, TaskT> queryHolder =
				QfsConcurrency.createBlockingTask(taskCreator, (t, err) -> (Exception) err);

		// The executor runs before the sync is built, so the task is already launched when the
		// caller receives the sync.
		taskExecutor.accept(queryHolder.getQueryTask());

		// Wrap the result and the task interruptor into a completion sync.
		return new ForkJoinPoolNonStealableCompletionSync<>(
				queryHolder.getResult(),
				queryHolder.getQueryTask().getInterruptor());
	}

	/**
	 * Get the query timeout message, in order to build
	 * {@link com.ixdaro.database.api.exception.DatabaseQueryTimeoutException
	 * DatabaseQueryTimeoutException} or {@link java.util.concurrent.TimeoutException}.
	 *
	 * @param duration the timeout or null, where is null, the query timeout message is different.
	 * @param query the query that timed out.
	 * @param id the query Id.
	 * @return the correct query timeout message, as explained in documentation of {@link
	 * 		#QUERY_TIMEOUT_TEMPLATE} and {@link #QUERY_TIMEOUT_TEMPLATE_WITHOUT_TIME}.
	 */
	public static String getQueryTimeoutMessage(
			@Nullable Duration duration,
			Object query,
			String id) {
		// Only a non-null duration is formatted into words; otherwise the template without a time
		// part is used.
		return duration != null ?
				MessageUtil.formMessage(
						QUERY_TIMEOUT_TEMPLATE,
						DateTimeUtils.formatDurationWords(duration),
						query,
						id) :
				MessageUtil.formMessage(
						QUERY_TIMEOUT_TEMPLATE_WITHOUT_TIME,
						query,
						id);
	}


	/**
	 * Runs the query asynchronously with a blocking {@link ICompletionSync}.
	 *
	 * @param runner list query builder to execute
	 */
	public static ICompletionSync runAsyncWithBlockingSync(
			final IListQueryBuilder.IListQueryBuilderWithAcceptor runner) {
		// The method reference adapts runAsync to the shared consumer-based overload.
		return runAsyncWithBlockingSync(runner::runAsync);
	}

	/**
	 * Runs the query asynchronously with a blocking {@link ICompletionSync}.
	 *
	 * @param runner distinct query builder to execute
	 */
	public static ICompletionSync runAsyncWithBlockingSync(
			final IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor runner) {
		return runAsyncWithBlockingSync(runner::runAsync);
	}

	/**
	 * Runs the query asynchronously with a blocking {@link ICompletionSync}.
	 *
	 * @param runner aggregate query builder to execute
	 */
	public static ICompletionSync runAsyncWithBlockingSync(
			final IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor runner) {
		return runAsyncWithBlockingSync(runner::runAsync);
	}

	/**
	 * Errors are wrapped in IxdaRoRuntimeException here, whereas runQueryInThreadAndBlock
	 * passes them through as Exception.
	 */
	private static ICompletionSync runAsyncWithBlockingSync(
			final Consumer<CancellableCountedCompleter<Void>> taskConsumer) {
		// The runner must receive the task before tryComplete below, because completing the task
		// is what starts execution.
		final CompletableExecutionStage<Void> task = CompletableExecutionStage.justComplete();

		// Configure the query with async execution and the completion of the task.
		taskConsumer.accept(task);

		// Finish the task to start the query execution.
		task.tryComplete();

		// Finally, create a blocking query for the task.
		final QfsConcurrency.BlockingQueryHolder<Void, CompletableExecutionStage<Void>> queryHolder =
				QfsConcurrency.createBlockingQueryHolder(
						task,
						(realTask, error) -> new IxdaRoRuntimeException(error));

		// Execute with interruption.
		return new ForkJoinPoolNonStealableCompletionSync<>(
				queryHolder.getResult(),
				task.getInterruptor());
	}
}

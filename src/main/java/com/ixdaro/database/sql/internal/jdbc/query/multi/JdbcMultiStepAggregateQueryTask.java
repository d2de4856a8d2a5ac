/*
 * Runs an aggregate query over JDBC in two steps. computeSafely resolves the clustering fields and
 * builds a distinct pre-query over them. It then submits that pre-query as a child task on a
 * connection it takes from the connection provider. When the pre-query's rows arrive,
 * processPreQueryResult reads each row as a list of values and turns those tuples into aggregate
 * sub-queries through MultiStepQueryUtil. It forks one sub-task per sub-query, each registered as
 * a child of this completer. The fields set in computeSafely are read by the later callbacks, so
 * computeSafely must run first; either completion path closes the pre-query connection, ends the
 * span and signals the acceptor.
 */
package com.ixdaro.database.sql.internal.jdbc.query.multi;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.commons.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.cursor.JdbcCursorGenerator;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcAggregateRunnableQueryTask;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcAggregateRunnableQueryTaskFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryExecutionTask;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryExecutionTaskHandler;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcRunnableQueryComputer;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.impl.QfsConcurrency;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class JdbcMultiStepAggregateQueryTask extends CancellableCountedCompleterWithChildren<Void> {

    private static final Logger LOGGER = Logger.getLogger(JdbcMultiStepAggregateQueryTask.class.getName());

    private final transient ASqlDataVersion version;
    private final transient AggregateRunnableQuery initialRunnableQuery;
    private final transient JdbcRunnableQueryComputer queryComputer;
    /**
     * Used only to open the pre-query connection; the sub-tasks get whatever they need from the
     * aggregate task factory.
     */
    private final transient IJdbcConfiguration connectionProvider;
    private final transient JdbcQueryExecutionTaskHandler queryTaskHandler;
    /**
     * Signalled once on either completion path; also handed to the pre-query task as its error
     * callback.
     */
    private final transient IPartitionedAggregateResultAcceptor acceptor;
    private final transient IResultSetReaderFactory resultSetReaderFactory;
    private final transient JdbcAggregateRunnableQueryTaskFactory aggregateQueryTaskFactory;

    // Set during computeSafely
    private transient Span span;
    /**
     * Opened in doPrepareQuery and closed only by the completion callbacks, so it stays open while
     * the pre-query result is read and the sub-tasks run.
     */
    private transient IJdbcConnectionHolder preQueryConnectionHolder;
    /**
     * Resolved once and reused both to build the pre-query and to split the initial query, so both
     * steps work on the same columns.
     */
    private transient List<FieldPath> splitFieldPaths;
    /**
     * Kept after submission because readResultSet builds its cursor generator from it to decode
     * the pre-query rows.
     */
    private transient ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedPreQuery;

    public JdbcMultiStepAggregateQueryTask(
            CountedCompleter<?> parent,
            ASqlDataVersion version,
            AggregateRunnableQuery query,
            IPartitionedAggregateResultAcceptor acceptor,
            JdbcRunnableQueryComputer queryComputer,
            IJdbcConfiguration connectionProvider,
            JdbcQueryExecutionTaskHandler queryTaskHandler,
            IResultSetReaderFactory resultSetReaderFactory,
            JdbcAggregateRunnableQueryTaskFactory aggregateQueryTaskFactory
    ) {
        super(parent);
        this.version = version;
        this.initialRunnableQuery = query;
        this.acceptor = acceptor;
        this.queryComputer = queryComputer;
        this.connectionProvider = connectionProvider;
        this.queryTaskHandler = queryTaskHandler;
        this.aggregateQueryTaskFactory = aggregateQueryTaskFactory;
        this.resultSetReaderFactory = resultSetReaderFactory;
    }

    @Override
    protected void computeSafely() throws Throwable {
        // The span is started before any other work, so a failure in any later step can be
        // recorded on it in onExceptionalCompletion.
        this.span = ObservabilityUtil.buildSpanNotStarted(
                this.parentSpan, "DirectQuery multi-step aggregated query", this.initialRunnableQuery.getQuery().getQueryTags()
        )
                .setAttribute("database", "JDBC")
                .setAttribute("dq-multi-step-aggregate-query", this.initialRunnableQuery.describe())
                .startSpan();

        LOGGER.fine(() -> "Executing aggregate query : " + this.initialRunnableQuery.describe());
        // While the span is current, the work started in this block runs in its tracing context.
        try (Scope ignored = this.span.makeCurrent()) {
            // Must come before computePreQuery, which reads splitFieldPaths.
            this.splitFieldPaths = MultiStepQueryUtil.resolveClusteringFields(this.initialRunnableQuery.getQuery(), this.version);
            this.computedPreQuery = computePreQuery();

            final JdbcQueryExecutionTask preQueryTask = prepareQuery();
            // The child is registered before it is submitted, so this completer cannot finish
            // before the pre-query task is counted.
            addChild(preQueryTask);
            this.queryTaskHandler.submit(preQueryTask);
        }
    }

    @Override
    protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
        // Runs after the pre-query task and every forked sub-task have completed, so the acceptor
        // is told the whole result is in.
        super.onRegularCompletion(caller);
        this.acceptor.complete();
        this.preQueryConnectionHolder.close();
        if (this.span != null) {
            this.span.end();
        }
    }

    @Override
    public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
        // The span is still null if the failure came before it was started.
        if (this.span != null) {
            this.span
                    .recordException(ex)
                    .end();
        }
        this.acceptor.completeExceptionally(ex);
        // The holder is null when the failure came before doPrepareQuery ran, so there is no
        // connection to close.
        if (null != this.preQueryConnectionHolder) {
            this.preQueryConnectionHolder.close();
        }
        // The superclass result decides whether the exception propagates to the parent.
        return super.onExceptionalCompletion(ex, caller);
    }

    private ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computePreQuery() {
        // Builds a distinct query over the split fields; its rows become the slicing tuples later.
        final DistinctRunnableQuery runnableQuery = MultiStepQueryUtil.preparePreQuery(
                this.version,
                this.initialRunnableQuery,
                this.splitFieldPaths
        );

        return this.queryComputer.compute(runnableQuery);
    }

    private JdbcQueryExecutionTask prepareQuery() {
        final SpanBuilder prepareQuerySpan = ObservabilityUtil.buildSpanNotStarted(this.span, "Jdbc query preparation");

        // Runs doPrepareQuery inside a child span of this task's span, which times connection
        // acquisition and task building.
        return ObservabilityUtil.supplyInSpan(prepareQuerySpan, this::doPrepareQuery);
    }

    private JdbcQueryExecutionTask doPrepareQuery() {
        this.preQueryConnectionHolder = this.connectionProvider.getConnectionHolder();
        // processPreQueryResult receives the rows on success; acceptor.completeExceptionally
        // receives any execution error.
        return this.queryTaskHandler.build(
                this, this.preQueryConnectionHolder, this.computedPreQuery.getQuery(), this::processPreQueryResult, this.acceptor::completeExceptionally
        );
    }

    private void processPreQueryResult(ResultSetHolder result) {
        // All rows are read and the result set is closed before any sub-task is created.
        final List<AggregateRunnableQuery> subQueries = computeSubQueries(result);
        try (Scope ignored = this.span.makeCurrent()) {
            final List<JdbcAggregateRunnableQueryTask> subTasks = subQueries
                    .stream()
                    .map(this::createSubTask)
                    .collect(Collectors.toUnmodifiableList());

            // Every sub-task is added as a child before any is forked, so this completer keeps
            // waiting until all of them finish.
            subTasks.forEach(this::addChild);
            QfsConcurrency.smartForkAll(subTasks);
        }
    }

    private JdbcAggregateRunnableQueryTask createSubTask(AggregateRunnableQuery aggregateRunnableQuery) {
        return this.aggregateQueryTaskFactory.build(this, aggregateRunnableQuery);
    }

    private List<AggregateRunnableQuery> computeSubQueries(ResultSetHolder preQueryResult) {
        // One list of values per pre-query row, in row order.
        final List<List<Object>> slicingTuples = readSlicingTuples(preQueryResult);
        // The configuration settings are passed along with the tuples; MultiStepQueryUtil decides
        // how they map to sub-queries.
        return MultiStepQueryUtil.computeSubQueries(
                this.version.getConfiguration().getSettings(),
                this.initialRunnableQuery,
                this.splitFieldPaths,
                slicingTuples
        );
    }

    private List<List<Object>> readSlicingTuples(ResultSetHolder preQueryResult) {
        final List<List<Object>> slicingTuples;
        // The cursor is closed by try-with-resources, and the result set is closed in finally even
        // when reading throws.
        try (final ICursor cursor = readResultSet(preQueryResult)) {
            slicingTuples = StreamUtil.toStream(cursor).map(IRecordReader::toList).toList();
        } finally {
            preQueryResult.closeIfNotClosed();
        }
        return slicingTuples;
    }

    private ICursor readResultSet(ResultSetHolder preQueryResult) {
        return new JdbcCursorGenerator(this.computedPreQuery, this.resultSetReaderFactory, false).generate(preQueryResult);
    }
}

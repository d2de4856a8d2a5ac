package com.ixdaro.database.commons.internal;

import com.ixdaro.tracing.impl.Tracing;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.context.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Utility-class for database observability.
 *
 */
public class ObservabilityUtil {

	public static final String SPAN_DATA_CONTRIBUTION = "Data contribution";

	public static final String SPAN_TIME_TRAVEL_FETCHING = "Fetch time of last remote update";

	/* DirectQuery queries */

	public static final String SPAN_AGG_QUERY_TASK = "DirectQuery aggregated query";
	public static final String SPAN_MULTI_STEP_QUERY_TASK = "DirectQuery multi-step aggregated query";
	public static final String SPAN_LIST_QUERY = "DirectQuery list query";
	public static final String SPAN_DISTINCT_QUERY = "DirectQuery distinct query";
	public static final String SPAN_GET_BY_KEY_QUERY = "DirectQuery get-by-key query";
	public static final String SPAN_CURSOR_QUERY_TASK = "DirectQuery cursor query";

	/* Bigquery queries */
	public static final String SPAN_BIGQUERY_QUERY_TASK = "Bigquery query task";

	public static final String SPAN_BIGQUERY_JOB_INIT = "Bigquery job Creation";

	public static final String SPAN_BIGQUERY_JOB_EXEC = "Bigquery job Execution";

	public static final String SPAN_BIGQUERY_RESULT_PROCESSING = "Bigquery result Processing";

	public static final String SPAN_BIGQUERY_ARROW_STREAM_READING = "Arrow stream reading";

	/* Clickhouse queries */
	public static final String SPAN_CLICKHOUSE_QUERY_COMPUTATION = "Clickhouse query computation";

	public static final String SPAN_CLICKHOUSE_QUERY_PREPARATION = "Clickhouse query preparation";

	public static final String SPAN_CLICKHOUSE_QUERY_TASK = "Clickhouse query task";

	public static final String SPAN_CLICKHOUSE_RESULT_PROCESSING = "Clickhouse result Processing";

	/* Jdbc queries */
	public static final String SPAN_JDBC_QUERY_COMPUTATION = "Jdbc query computation";

	public static final String SPAN_JDBC_QUERY_PREPARATION = "Jdbc query preparation";

	public static final String SPAN_JDBC_QUERY_EXECUTION_TASK = "Jdbc query execution task";

	public static final String SPAN_JDBC_QUERY_RESULT_PROCESSING = "Jdbc result Processing";

	public static final String SPAN_JDBC_QUERY_RESULT_READING = "Jdbc result set reading";

	/* Tag names */
	public static final String TAG_DATABASE = "database";

	/* DirectQuery tag names */
	public static final String TAG_AGGREGATE_QUERY = "dq-aggregate-query";
	public static final String TAG_MULTI_STEP_AGG_QUERY = "dq-multi-step-aggregate-query";

	public static final String TAG_RUNNABLE_QUERY = "dq-runnable-query";
	public static final String TAG_LIST_QUERY = "dq-list-query";
	public static final String TAG_DISTINCT_QUERY = "dq-distinct-query";
	public static final String TAG_GET_BY_KEY_QUERY = "dq-get-by-key-query";
	public static final String TAG_AGGREGATE_TABLE = "dq-aggregate-table";


	public static final String TAG_SQL_QUERY_TEXT = "sql-query";
	public static final String TAG_SQL_QUERY_PARAMETERS = "sql-query-params";

	/* Bigquery tag names */
	public static final String TAG_BIGQUERY_JOB_ID = "bigquery-job-id";
	public static final String TAG_BIGQUERY_JOB_STATUS = "bigquery-job-status";
	public static final String TAG_BIGQUERY_JOB_STATS = "bigquery-job-statistics";
	public static final String TAG_BIGQUERY_STREAM_STATS = "bigquery-stream-statistics";

	/* Clickhouse tag names */
	public static final String TAG_CLICKHOUSE_QUERY_ID = "clickhouse-query-id";
	public static final String TAG_CLICKHOUSE_STATS = "clickhouse-response-statistics";

	/* Snowflake tag names */
	public static final String TAG_SNOWFLAKE_QUERY_ID = "snowflake-query-id";
	public static final String TAG_SNOWFLAKE_RESULTSET_COUNT = "snowflake-resultset-count";
	public static final String TAG_SNOWFLAKE_RESULTSET_STATS = "snowflake-resultset-statistics";


	private ObservabilityUtil() {
		// Do nothing
	}

	/**
	 * Takes some query tags and some span context data
	 * and outputs a new {@link Map} of query tags with span context data added (if there are any).
	 *
	 * @param queryTags The query tags to complete.
	 * @return a copy of queryTags with trace_id and/or span_id, or queryTags itself if there is no span context.
	 */
	public static Map<String, String> propagateTraceInTags(Map<String, String> queryTags) {
		// The OpenTelemetry API returns a non-null context, possibly invalid, so this null branch
		// is defensive and an invalid context still yields a copied map.
		final SpanContext spanContext = Span.current().getSpanContext();
		if (null == spanContext) {
			return queryTags;
		}
		// Copies before adding, so the caller's map is never mutated, even if it is immutable.
		final Map<String, String> newTags = new HashMap<>(queryTags);
		propagateContextBaggage(newTags, "trace_id", spanContext::getTraceId);
		propagateContextBaggage(newTags, "span_id", spanContext::getSpanId);

		return newTags;
	}


	/**
	 * Takes some query tags and a baggage supplier and adds the baggage of the current span context as a new tag.
	 * If there is no baggage set in the context, the tag map is not modified.
	 *
	 * @param queryTags      The query tags to complete
	 * @param tag            The tag to add
	 * @param baggageSupplier Supplier for the Baggage of the current context.
	 */
	private static void propagateContextBaggage(Map<String, String> queryTags,
																							String tag,
																							Supplier<String> baggageSupplier) {
		// Only non-null ids are written; an existing tag with the same key is overwritten.
		final String baggage = baggageSupplier.get();
		if (null != baggage) {
			queryTags.put(tag, baggage);
		}
	}

	/**
	 * A null parent falls back to the invalid span, which makes the new span a root rather than a
	 * child of whatever is current.
	 */
	public static SpanBuilder buildSpanNotStarted(@Nullable Span parentSpan, String name) {
		return Tracing.getSpanBuilder(name)
				.setParent(Context.current().with(Objects.requireNonNullElse(parentSpan, Span.getInvalid())));
	}

	/**
	 * No parent is set explicitly, so the builder keeps its default behaviour of parenting to the
	 * current context.
	 */
	public static SpanBuilder buildSpanNotStarted(String name) {
		return Tracing.getSpanBuilder(name);
	}

	/**
	 * Same parent rule as the two-argument overload; every tag is then set as a string attribute
	 * before the span is started.
	 */
	public static SpanBuilder buildSpanNotStarted(@Nullable Span parentSpan, String name, Map<String, String> tags) {
		final SpanBuilder span = Tracing.getSpanBuilder(name)
				.setParent(Context.current().with(Objects.requireNonNullElse(parentSpan, Span.getInvalid())));
		tags.forEach(span::setAttribute);
		return span;
	}

	/**
	 * Tags the current span with tags computed by the given supplier.
	 * <p>
	 * Re-uses the other {@link #tagCurrentSpan} method with a supplier returning a single-entry map.
	 *
	 * @param key          Tag key.
	 * @param valueSupplier Lazy-loaded tag value.
	 */
	public static void tagCurrentSpan(String key, Supplier<String> valueSupplier) {
		// Map.of rejects null, so a supplier returning null throws here instead of tagging.
		tagCurrentSpan(() -> Map.of(key, valueSupplier.get()));
	}

	/**
	 * Tags the current span with tags computed by the given supplier.
	 *
	 * @param tagSupplier Lazy-loaded tags.
	 */
	public static void tagCurrentSpan(Supplier<Map<String, String>> tagSupplier) {
		final Span span = Span.current();
		// The supplier is evaluated once per call, and only here, so tag values are computed
		// lazily even when tracing is off.
		tagSupplier.get().forEach(span::setAttribute);
	}

	public static <T> T supplyInSpan(SpanBuilder span, Supplier<T> supplier) {
		// The span is started but not made current, so Span.current() inside the supplier does not
		// see it.
		final Span startedSpan = span.startSpan();
		try {
			return supplier.get();
		} catch (final Exception ex) {
			// Only unchecked exceptions can reach here; they are recorded and rethrown unchanged.
			// Errors skip recording but still end the span.
			startedSpan.recordException(ex);
			throw ex;
		} finally {
			// The span is ended on every exit path, so it never leaks an open span.
			startedSpan.end();
		}
	}

	public static void runInSpan(SpanBuilder span, Runnable runnable) {
		// Same start, record and end rules as supplyInSpan, for work with no result.
		final Span startedSpan = span.startSpan();
		try {
			runnable.run();
		} catch (final Exception ex) {
			startedSpan.recordException(ex);
			throw ex;
		} finally {
			startedSpan.end();
		}
	}
}

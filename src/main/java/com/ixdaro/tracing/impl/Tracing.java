package com.ixdaro.tracing.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;

/**
 * Access to the OpenTelemetry tracing of the library.
 * <p>
 * Spans are created through the globally registered {@link io.opentelemetry.api.OpenTelemetry}
 * instance. When none is registered, the no-op implementation is used and no span is recorded.
 */
public final class Tracing {

	/** The name of the instrumentation scope of the spans of the library. */
	public static final String INSTRUMENTATION_SCOPE = "com.ixdaro";

	private Tracing() {
		// Static helpers only
	}

	/**
	 * Returns the tracer of the library.
	 *
	 * @return the tracer
	 */
	public static Tracer getTracer() {
		// The tracer is looked up on each call, so an implementation registered later is used from
		// then on. getOrNoop does not register the no-op.
		return GlobalOpenTelemetry.getOrNoop().getTracer(INSTRUMENTATION_SCOPE);
	}

	/**
	 * Returns a builder of a span with the given name, from the tracer of the library.
	 *
	 * @param name the name of the span
	 * @return the span builder
	 */
	public static SpanBuilder getSpanBuilder(final String name) {
		return getTracer().spanBuilder(name);
	}

	/**
	 * Decides whether a task gets its own span.
	 * <p>
	 * Tasks are the finest level of spans: they only get their own span when tracing is on, that is
	 * when an OpenTelemetry implementation is registered. Otherwise the task keeps the span of its
	 * parent, and no span is built for it.
	 *
	 * @param task the task about to run
	 * @return {@code true} if the task must get its own span
	 */
	public static boolean shouldTraceAccordingToSpanLevel(final ICancellableTask task) {
		// The answer depends only on whether a global instance is registered, and is the same for
		// every task.
		return GlobalOpenTelemetry.isSet();
	}

	/**
	 * Removes the leading and trailing whitespace of a text, and replaces each run of whitespace
	 * inside it by a single space, so that it fits in a span attribute.
	 *
	 * @param text the text, possibly {@code null}
	 * @return the normalized text, or {@code null} for a {@code null} text
	 */
	public static String normalizeSpace(final String text) {
		if (text == null) {
			return null;
		}
		// Example: "  select *\n\tfrom t  " gives "select * from t". A null text stays null rather
		// than becoming empty.
		return text.strip().replaceAll("\\s+", " ");
	}
}

/*
 * Translates a runnable query into SQL with positional parameters inside its own tracing span. The
 * query is first converted to the unified API form. The injected factory then makes a computer for
 * that form. The computed query's tags, SQL text and parameters are written to the current span.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.IRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithPositionalParameters;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;

import java.util.function.Function;

/**
 * Computes the JDBC query associated to an {@link IRunnableQuery}.
 */
public class JdbcRunnableQueryComputer {


  /**
   * Given each unified query, it produces the computer that builds that query's SQL.
   */
  private final Function<UnifiedApiQuery, JdbcQueryComputer> computerFactory;

  /**
   * Computes the JDBC query associated to the given {@link IRunnableQuery}.
   */
  public ComputedQueryWithPositionalParameters compute(final IRunnableQuery runnableQuery) {
    // The span is built unstarted as a child of the caller's current span and handed to
    // supplyInSpan together with the computation.
    final SpanBuilder span = ObservabilityUtil.buildSpanNotStarted(Span.current(), "Jdbc query computation");

    return ObservabilityUtil.supplyInSpan(span, () -> doCompute(runnableQuery));
  }

  private ComputedQueryWithPositionalParameters doCompute(IRunnableQuery runnableQuery) {
    try {
      final UnifiedApiQuery unifiedQuery = runnableQuery.toUnifiedApiQuery();

      final ComputedQueryWithPositionalParameters computedQuery =
          this.computerFactory.apply(unifiedQuery).compute();
      ObservabilityUtil.tagCurrentSpan(() -> computedQuery.getQuery().getTags());
      Span.current()
          .setAttribute("sql-query", computedQuery.getQuery().getSql())
          .setAttribute("sql-query-params", computedQuery.getQuery().getParameters().toString());
      return computedQuery;
    } catch (final Exception e) {
      throw new IxdaRoRuntimeException("Failed to compute query: " + runnableQuery, e);
    }
  }

  public JdbcRunnableQueryComputer(
      final Function<UnifiedApiQuery, JdbcQueryComputer> computerFactory) {
    this.computerFactory = computerFactory;
  }
}

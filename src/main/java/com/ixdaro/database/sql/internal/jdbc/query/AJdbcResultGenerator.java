package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.query.QueryExceptionUtil;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.record.IRecordFormat;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Base class for generators driving the building of specific result formats. <br>
 * It is responsible for decorating building with an OpenTelemetry {@link Span}.
 *
 * @param <R> The type of result produced.
 */
public abstract class AJdbcResultGenerator<R> {

  /** Computed query at the origin of the result to generate. */
  protected final ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedQuery;

  /**
   * Factory used by resolveReaders to build one reader per selection field from the result set
   * columns.
   */
  protected final IResultSetReaderFactory readerFactory;

  /**
   * Generate the result from the provided {@link ResultSetHolder}.
   *
   * <p>This method is surrounded by an OpenTelemetry Span.
   *
   * @param resultSetHolder Holder of JDBC execution result.
   * @return The resulting data.
   */
  public R generate(ResultSetHolder resultSetHolder) {
    // Create a span for result processing
    SpanBuilder resultProcessingSpan =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Jdbc result Processing");

    // The span is started and closed by supplyInSpan, so the whole of innerGenerate, including any
    // failure, is timed inside it.
    return ObservabilityUtil.supplyInSpan(resultProcessingSpan, () -> doGenerate(resultSetHolder));
  }

  /**
   * Any exception from innerGenerate, checked or not, is rethrown wrapped together with the
   * originating query, so callers always see it tied to that query.
   */
  private R doGenerate(ResultSetHolder resultSetHolder) {
    try {
      return this.innerGenerate(resultSetHolder);
    } catch (Exception e) {
      throw QueryExceptionUtil.wrapResultProcessingException(this.computedQuery.getQuery(), e);
    }
  }

  /**
   * Implementation of {@link #generate(ResultSetHolder)} without any safety.
   *
   * @param resultSetHolder Holder of JDBC execution result.
   * @return The resulting data.
   */
  protected abstract R innerGenerate(ResultSetHolder resultSetHolder);

  /**
   * Retrieves a reader for each of the selection fields of the given result model.
   *
   * @param underlying attached {@link ResultSet}.
   * @param resultModel data about the selection fields that will appear in the retrieved columns.
   * @return {@link IResultSetReader} for each selection field.
   */
  protected List<IResultSetReader> resolveReaders(
      ResultSet underlying,
      final SqlResultModel resultModel) {
    // One adapter is shared by every field of the model, so all readers are built against the same
    // underlying result set.
    ResultSetAdapter adapter = new ResultSetAdapter(underlying, this.readerFactory);
    final List<IResultSetReader> readers = new ArrayList<>();

    // Readers are added in the order of the selection fields, so the index of a reader in the
    // returned list matches the index of its field.
    for (SqlResolvedSelectionField field : resultModel.getSelectionFields()) {
      // retrieve the SqlResultColumn describing this field:
      List<SqlResultColumn> sqlColumns = resultModel.getSqlResultColumn(field);
      // A field may span several SQL columns; all their references go to a single reader, which
      // the factory turns into a multi-column reader when there is more than one.
      List<SanitizedColumnIdentifier> columnReferences = sqlColumns
              .stream()
              .map(SqlResultColumn::getReference)
              .collect(Collectors.toUnmodifiableList());
      // A null custom reader creator means the factory falls back to its default reader for the
      // field type.
      IResultSetReader reader = adapter.createReader(
              columnReferences,
              field.getType(),
              IResultSetReaderFactory.getCustomReaderCreator(field));
      readers.add(reader);
    }

    return readers;
  }

  /**
   * Builds a record format whose field types follow the selection field order, the same order
   * resolveReaders uses.
   */
  protected IRecordFormat resolvePlainRecordFormat() {
    List<IFieldType> fieldTypes = this.computedQuery
            .getResultModel()
            .getSelectionFields()
            .stream()
            .map(SqlResolvedSelectionField::getType)
            .collect(Collectors.toUnmodifiableList());
    return SqlSchemaHelper.getPlainRecordFormat(
        fieldTypes,
        this.computedQuery.getResultModel());
  }

  /**
   * Builds new instance.
   *
   * @param computedQuery Computed query at the origin of the result to generate.
   * @param readerFactory Factory of the readers used on the result set.
   */
  public AJdbcResultGenerator(
          final ISqlComputedQuery<ExecutableQueryWithPositionalParameters> computedQuery,
          final IResultSetReaderFactory readerFactory) {
    this.computedQuery = computedQuery;
    this.readerFactory = readerFactory;
  }
}

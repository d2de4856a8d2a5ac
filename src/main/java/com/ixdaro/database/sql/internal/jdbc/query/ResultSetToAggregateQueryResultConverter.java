package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.AResultToAggregateQueryResultConverter;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.ResultSetFieldReader;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.part.IPartitionMapper;
import com.selsaren.chunk.IArrayReader;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Converter from a {@link ResultSet} to a list of data containers ordered by partition. It applies
 * on one result set at a time with incremental update of the converter. The updates will be subject
 * to by-partition grouping of the readers created for that point.
 */
public class ResultSetToAggregateQueryResultConverter
    extends AResultToAggregateQueryResultConverter<
        SqlResolvedSelectionField, SqlResolvedAggregatedElement> {

  private final SqlResultModel resultModel;
  private final Function<ResultSet, ResultSetAdapter> adapterSupplier;

  // Result set currently being read, set by {@link #appendResultSet}
  private ResultSet resultSet = null;

  /**
   * Constructor.
   *
   * @param resultModel the {@link SqlResultModel} to read in result sets
   * @param resultChunkSize the size of the list of results
   * @param trackerSupplier the {@link IRetrievalResultTracker} supplier
   * @param resultPartitionMapper the {@link IPartitionMapper} to group results
   * @param adapterSupplier the adapter creator to read result sets
   */
  public ResultSetToAggregateQueryResultConverter(
      final SqlResultModel resultModel,
      final int resultChunkSize,
      final Supplier<? extends IRetrievalResultTracker> trackerSupplier,
      final IPartitionMapper resultPartitionMapper,
      final Function<ResultSet, ResultSetAdapter> adapterSupplier) {
    super(resultChunkSize, trackerSupplier, resultPartitionMapper);
    this.resultModel = resultModel;
    this.adapterSupplier = adapterSupplier;
  }

  /**
   * Initialize readers on the incoming result set and make it the current one before converting
   * its elements into data containers.
   *
   * @param resultSet result set to read from
   */
  public void appendResultSet(ResultSet resultSet) {
    ResultSetAdapter resultSetWrapper = this.adapterSupplier.apply(resultSet);
    final List<IArrayReader> pointReaders =
        this.resultModel.getSelectionFields().stream()
            .map(f -> this.resolvePointReader(resultSetWrapper, f))
            .collect(Collectors.toUnmodifiableList());
    final List<IArrayReader> measureReaders =
        this.resultModel.getAggregatedElements().stream()
            .map(f -> this.resolveMeasureReader(resultSetWrapper, f))
            .collect(Collectors.toUnmodifiableList());
    // Must be set before doAppend, which drives reading through advanceInResult on this result
    // set.
    this.resultSet = resultSet;
    doAppend(pointReaders, measureReaders);
  }

  @Override
  protected boolean advanceInResult() {
    // Calling advance before any result set was appended is a usage error.
    if (this.resultSet == null) {
      throw new IllegalStateException("");
    }

    return advanceInResultSet(this.resultSet);
  }

  private boolean advanceInResultSet(ResultSet resultSet) {
    try {
      return resultSet.next();
    } catch (SQLException throwable) {
      throw new IxdaRoRuntimeException("Cannot progress in result set", throwable);
    }
  }

  private IArrayReader resolvePointReader(
      ResultSetAdapter resultSet, SqlResolvedSelectionField selectionField) {
    final List<SqlResultColumn> sqlColumns = this.resultModel.getSqlResultColumn(selectionField);
    // Selection fields map to one column here; a vectorized field would need several and is
    // rejected, and an empty column list fails at get(0).
    if (sqlColumns.size() > 1) {
      throw new IxdaRoRuntimeException(
          "Cannot retrieve a vectorized selection field in an aggregated query: " + selectionField);
    }
    final SqlResultColumn sqlColumn = sqlColumns.get(0);
    final IResultSetReader reader =
        resultSet.createReader(
            List.of(sqlColumn.getReference()),
            sqlColumn.getType(),
            IResultSetReaderFactory.getCustomReaderCreator(selectionField));
    return new ResultSetFieldReader(resultSet.getUnderlying(), reader);
  }

  private IArrayReader resolveMeasureReader(
      ResultSetAdapter resultSet, SqlResolvedAggregatedElement aggregatedElement) {
    final List<IArrayReader> readers = resolveMeasureRawReaders(resultSet, aggregatedElement);

    final ISqlAggregation sqlAggregation = aggregatedElement.getSqlAggregation();
    // The aggregation combines its raw column readers, so an aggregation spanning several SQL
    // columns yields a single measure reader.
    return sqlAggregation.transformResultingColumn(readers);
  }

  private List<IArrayReader> resolveMeasureRawReaders(
      final ResultSetAdapter adapter, final SqlResolvedAggregatedElement agg) {
    final List<SqlResultColumn> sqlColumns = this.resultModel.getSqlResultColumn(agg);
    return sqlColumns.stream()
        .map(
            sqlColumn ->
                adapter.createReader(
                    List.of(sqlColumn.getReference()), sqlColumn.getType(), null))
        .map(reader -> new ResultSetFieldReader(adapter.getUnderlying(), reader))
        .collect(Collectors.toList());
  }

  @Override
  public SqlResultModel getResultModel() {
    return this.resultModel;
  }
}

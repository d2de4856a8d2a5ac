package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * SQL version of a {@link IResolvedAggregatedElement}.
 *
 * @see IResolvedAggregatedElement
 */
@Getter
@ToString
@RequiredArgsConstructor
public class SqlResolvedAggregatedElement implements IResolvedAggregatedElement, ISqlResolvedField {

  /** Aggregated element to read the data for. */
  private final IAggregatedElement aggregatedElement;

  /** SQL aggregation needed to see how to generate the SQL code for the given aggregation. */
  private final ISqlAggregation sqlAggregation;

  /** List of columns needed to generate the SQL code of the aggregation. */
  private final List<SqlColumn> sqlColumns;

  /** Reader creator to know how to read the value from the received {@link java.sql.ResultSet}. */
  private final IResponseReaderCreator<?> customReaderCreator;
}

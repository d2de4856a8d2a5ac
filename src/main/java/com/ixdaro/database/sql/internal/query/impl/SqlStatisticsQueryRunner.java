package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.query.DatabaseStatisticsQueryUtil;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.type.StandardTypes;
import com.selsaren.pivot.agg.impl.SingleFieldAggregatedElement;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;

/**
 * An {@link IStatisticsQueryRunner} for SQL backed databases.
 *
 */
@RequiredArgsConstructor
public class SqlStatisticsQueryRunner implements IStatisticsQueryRunner {

  /** The name used for approx count columns. */
  private static final String APPROX_COUNT_NAME = "Approx Count";

  /** The message displayed when cardinality estimation is not possible. */
  private static final String CANNOT_ESTIMATE_MESSAGE = "Cannot estimate cardinality of ";

  /** Explanation of how the cardinality of a vector table is defined. */
  private static final String VECTOR_CARDINALITY_DEFINITION =
      "Vector tables are not intended to be used on there own, hence the vector table cardinality"
          + " is defined by its usage in a join statement as the cardinality of the column"
          + " referencing the vector. ";

  /** The version. */
  private final ASqlDataVersion version;

  /**
   * Counts rows through a regular query, so the cost grows with table size rather than being read
   * from metadata.
   */
  @Override
  public long computeTableSize(String qualifiedTableName) {
    // Check that the schema contains the table.
    this.version.getEntityResolver().getTable(qualifiedTableName);
    return DatabaseStatisticsQueryUtil.naiveComputeTableSize(
        this.version.getQueryManager(),
        this.version.getQueryRunner(),
        qualifiedTableName);
  }

  @Override
  public long estimateColumnCardinality(StoreField tableField)
      throws CannotEstimateColumnCardinalityException {
    // Check the table type
    final ISqlDataTable table = this.version.getEntityResolver()
        .getTable(tableField.getStore());
    // Unnested vector tables cannot be counted directly; only their key columns can be estimated,
    // and only through the table that joins to them.
    if (table instanceof SqlUnnestedVectorDataTable vectorTable) {
      // The index column is expanded from the vector, so it has no stored values to count.
      if (vectorTable.getIndexColumn().getName().equals(tableField.getName())) {
        throw new CannotEstimateColumnCardinalityException(
            "Index field does not exist as it is vectorized for SqlUnnestedVectorDataTable");
      }
      // Any non-key column here holds vector element values, which are rejected rather than
      // counted.
      if (!vectorTable.getKeyFieldNames().contains(tableField.getName())) {
        throw new CannotEstimateColumnCardinalityException(
            "Distinct is not supported for vector values, as it would be too "
                + "expensive to compute");
      }
      return estimateColumnCardinalityUnnestedVector(tableField);
    }
    // Check that the column exists
    table.getField(tableField.getName());

    // fetch the number of distinct values using the APPROX_COUNT_DISTINCT function
    final SingleFieldAggregatedElement aggregation =
        AggregationUtil.createAggregation(
            APPROX_COUNT_NAME,
            FieldPath.of(tableField.getName()),
            StandardTypes.NULLABLE_LONG.getDataType(),
            "APPROX_COUNT_DISTINCT");

    // An aggregation with no condition and an empty group-by yields a single row holding the
    // approximate distinct count for the whole table.
    final AggregateQuery query =
        this.version
            .getQueryManager()
            .aggregateQuery()
            .forTable(tableField.getStore())
            .withoutCondition()
            .aggregate(aggregation)
            .groupBy()
            .toQuery();
    final IPointAggregateStore result = this.version
        .getQueryRunner()
        .aggregateQuery(query)
        .run()
        .getPointAggregateStore();
    return DatabaseStatisticsQueryUtil.extractFirstRowFirstColumnValue(result);
  }

  /**
   * For example, if table A maps its column x to the vector table's key column k and no other join
   * targets k, the cardinality of k is the one estimated for A.x.
   */
  private Long estimateColumnCardinalityUnnestedVector(StoreField tableField) {
    // In the case of a key column from an unnested vector table, the cardinality is
    // inferred from the source table if the following conditions are met:
    // - Exactly one table has a join towards the unnested vector table on this column
    // - Only one column from the source table is mapped to the unnested one
    // If those condition are met, the cardinality of the mapped source column is the cardinality
    // of the unnested vector column
    final List<ITableJoin> incomingJoins =
        getJoinsGoingTo(this.version.getEntityResolver().getSchema(), tableField.getStore());
    ITableJoin incomingJoin = null;
    // look for a join going to the vector table through the requested column
    for (final ITableJoin join : incomingJoins) {
      final Set<ITableJoin.FieldMapping> mapping = join.getFieldMappings();
      // skip joins without field mappings
      if (mapping.isEmpty()) {
        continue;
      }
      final Set<String> mappingTarget =
          mapping.stream().map(ITableJoin.FieldMapping::getTargetField)
              .collect(Collectors.toUnmodifiableSet());
      // Only joins that map onto the requested column count; joins that reach the table through
      // other columns are ignored.
      if (mappingTarget.contains(tableField.getName())) {
        // Another join points to this tables, we cannot estimate cardinality then
        if (incomingJoin != null) {
          throw new CannotEstimateColumnCardinalityException(
              CANNOT_ESTIMATE_MESSAGE
                  + tableField
                  + " because"
                  + " several joins point to this table. "
                  + VECTOR_CARDINALITY_DEFINITION
                  + "In the current case, more than one join were "
                  + "referencing the vector, which make the cardinality definition ambiguous. You"
                  + " should estimate the vector cardinality within the context of its use "
                  + "by performing the estimation on the column of the table referencing the "
                  + "vector");
        }
        incomingJoin = join;
      }
    }
    if (incomingJoin == null) {
      throw new CannotEstimateColumnCardinalityException(
          CANNOT_ESTIMATE_MESSAGE
              + tableField
              + " because no"
              + " join points to this table. "
              + VECTOR_CARDINALITY_DEFINITION
              + "With such definition, at least one table must reference the vector table in a"
              + " join, which was not the case here");
    }

    // check that only one column is mapped to the vector table
    final Set<String> sourceColumns =
        incomingJoin.getFieldMappings().stream()
            .filter(mapping -> mapping.getTargetField().equals(tableField.getName()))
            .map(ITableJoin.FieldMapping::getSourceField)
            .collect(Collectors.toUnmodifiableSet());
    // Zero cannot occur here because the chosen join maps to this column; the check rejects two or
    // more distinct source columns.
    if (sourceColumns.size() != 1) {
      throw new CannotEstimateColumnCardinalityException(
          CANNOT_ESTIMATE_MESSAGE
              + tableField
              + " as"
              + " multiple columns are referenced in the mapping to this table. "
              + VECTOR_CARDINALITY_DEFINITION
              + "In order to get an estimate, you should estimate the cardinality of the columns "
              + "of the source table");
    }
    // Finally, the cardinality can be defined as the cardinality of the mapped column
    final StoreField storeField =
        new StoreField(incomingJoin.getSourceTableName(), sourceColumns.iterator().next());

    // This recursive call can again reach an unnested vector table if the source table is itself
    // one, and the same rules then apply to that table.
    return estimateColumnCardinality(storeField);
  }

  /**
   * Scans every join in the schema, so the cost is linear in the number of joins.
   */
  private static List<ITableJoin> getJoinsGoingTo(
      final IDatabaseSchema schema, final String tableName) {
    return schema.getJoins().stream()
        .filter(join -> join.getTargetTableName().equals(tableName))
        .collect(Collectors.toList());
  }

  @Override
  public Map<String, List<PartitionStatistics>> getTablesStatistics() {
    return DatabaseStatisticsQueryUtil.getTablesStatistics(this.version);
  }
}

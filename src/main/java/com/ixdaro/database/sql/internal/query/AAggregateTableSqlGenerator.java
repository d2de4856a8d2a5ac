/*
 * Builds the SQL that creates and fills an aggregate table from its base table. The table's
 * group-by fields, filters and measure mappings are turned into an aggregate query. That query is
 * computed by the subclass, whose result model supplies the column names and types for the CREATE
 * statement. The subclass also renders the query to SQL, which is wrapped in an INSERT-SELECT into
 * the target table. The result also records which aggregations span several columns and which
 * remaining columns hold arrays.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.query.IComputedQuery;
import com.ixdaro.database.commons.internal.query.resolution.IResultModel;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.database.sql.internal.reagg.impl.SqlReAggregationFunctionPlugin;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.impl.AggregateTableFilterUtil;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Common logic to generate SQL queries from {@link AggregateTable aggregate tables}.
 *
 * @param <ComputedQueryT> the type of query.
 */
public abstract class AAggregateTableSqlGenerator<VersionT extends ASqlDataVersion, ComputedQueryT extends IComputedQuery<SqlResolvedSelectionField, SqlResolvedAggregatedElement>>
    implements IAggregateTableSqlGenerator {

  /**
   * Data version supplying the schema, the query manager used to build the aggregate query, and
   * the entity resolver.
   */
  protected final VersionT version;

  /** SQL generator for table management queries */
  protected final ITableManagementSqlGenerator createTableSqlGenerator;

  protected AAggregateTableSqlGenerator(VersionT version,
      ITableManagementSqlGenerator createTableSqlGenerator) {
    this.version = version;
    this.createTableSqlGenerator = createTableSqlGenerator;
  }

  /**
   * Turns the unified query into a computed query whose result model gives the resolved selection
   * fields and aggregated elements, each with its SQL columns.
   */
  protected abstract ComputedQueryT computeQuery(UnifiedApiQuery apiQuery);

  /**
   * Renders a computed query to the SQL text used as the SELECT part of the insert query.
   */
  protected abstract String replaceParameters(ComputedQueryT computedQuery);

  @Override
  public AggregateTableSqlQueries generateCreationQueriesForAggregateTable(
      InternalAggregateTable sqlAggregateTable,
      AggregateTableSqlGeneratorInfo inputParameters) {
    // Schema passed to the re-aggregation plugins so they can build pre-aggregations on the origin
    // fields.
    final SqlDataSchema databaseSchema = version.getEntityResolver().getSchema();

    final List<AliasedField> groupByFields = getAliasedFields(sqlAggregateTable);
    final List<IAggregatedElement> singleColumnAggregations =
        getQueryAggregations(sqlAggregateTable, databaseSchema);
    // Evaluates to TRUE when the table declares no filters, so every base row is aggregated.
    final IConstantCondition condition = getQueryCondition(sqlAggregateTable);

    final AggregateQuery query = version.getQueryManager().aggregateQuery()
        .forTable(sqlAggregateTable.getOriginBaseTableName())
        .withCondition(condition)
        .aggregate(singleColumnAggregations)
        .groupBy(groupByFields)
        .toQuery();

    // The query is wrapped with an empty map and a zero duration, then stripped of automatic COUNT
    // aggregations when an explicit COUNT is present.
    UnifiedApiQuery apiQuery =
        removeCountIfNecessary(
            UnifiedApiQuery.from(query, Map.of(), Duration.ofSeconds(0)),
            singleColumnAggregations);
    final ComputedQueryT computedQuery = computeQuery(apiQuery);

    // Gives one entry per output column, selection fields first, used for both the CREATE
    // statement and the vector-column detection below.
    final List<IPair<String, IFieldType>> columns = getColumnsAndTypes(computedQuery);

    // The target table takes the aggregate table's own name but the database and schema given by
    // the caller.
    final SqlTableId targetTableId =
        new SqlTableId(
            inputParameters.getTargetDatabaseName(),
            inputParameters.getTargetSchemaName(),
            sqlAggregateTable.getTableName());

    String creationString = createTableSqlGenerator.createTableQuery(targetTableId, columns);
    String querySqlString = replaceParameters(computedQuery);
    String insertIntoString = createTableSqlGenerator.insertSelectQuery(targetTableId,
        querySqlString);

    // These aggregations are stored as several numbered columns (name_0, name_1, ...) rather than
    // one, as produced by getColumnsAndTypes.
    final List<String> multiColumnVectorsAggName =
        computedQuery.getResultModel().getAggregatedElements()
            .stream()
            // get all the sql aggregations that represent multiple columns
            .filter(agg -> agg.getSqlColumns().size() > 1)
            // get the aggregated elements representing them
            .map(SqlResolvedAggregatedElement::getAggregatedElement)
            .map(IAggregatedElement::getName)
            .collect(Collectors.toUnmodifiableList());

    // Keeps only array-typed columns whose name is not one of the multi-column aggregation names.
    final Map<String, IFieldType> nativeVectorColumnNames = columns.stream()
        .filter(pair -> pair.getRight().isArray())
        .filter(pair -> !multiColumnVectorsAggName.contains(pair.getLeft()))
        .collect(StreamUtil.entriesToUnmodifiableMap());

    return new AggregateTableSqlQueries(creationString, insertIntoString,
        multiColumnVectorsAggName, nativeVectorColumnNames);
  }

  private List<IPair<String, IFieldType>> getColumnsAndTypes(ComputedQueryT computedQuery) {
    final IResultModel<SqlResolvedSelectionField, SqlResolvedAggregatedElement>
        resultModel = computedQuery.getResultModel();

    final Stream<IPair<String, IFieldType>> streamFields =
        resultModel.getSelectionFields()
            .stream()
            .map(field -> new Pair<>(field.getFieldAlias(), field.getType()));

    final Stream<IPair<String, IFieldType>> streamAggs =
        resultModel.getAggregatedElements()
            .stream()
            .map(AAggregateTableSqlGenerator::getColumnsAndTypes)
            .flatMap(Collection::stream);

    return Stream.concat(streamFields, streamAggs).collect(Collectors.toUnmodifiableList());
  }

  /**
   * Resolves the table columns for one aggregation. With one SQL column, the column keeps the
   * aggregation name and gets the aggregation's resolved output type.
   */
  private static List<IPair<String, IFieldType>> getColumnsAndTypes(
      SqlResolvedAggregatedElement sqlAgg) {
    final IAggregatedElement agg = sqlAgg.getAggregatedElement();
    final String name = agg.getName();
    final List<SqlColumn> sqlColumns = sqlAgg.getSqlColumns();
    if (sqlColumns.size() == 1) {
      return List.of(new Pair<>(name, AggregationUtil.resolveOutputType(agg)));
    } else {
      // Several SQL columns become suffixed columns, each with its own SQL type; for example an
      // aggregation named m over three columns yields m_0, m_1 and m_2.
      return IntStream.range(0, sqlColumns.size())
          .mapToObj(i -> new Pair<>(
              name + "_" + i,
              sqlColumns.get(i).getType()))
          .collect(Collectors.toUnmodifiableList());
    }
  }

  /**
   * @return the list of {@link AliasedField} to use for the SELECT keyword.
   */
  private static List<AliasedField> getAliasedFields(InternalAggregateTable sqlAggregateTable) {
    // Each group-by entry maps an origin field path (key) to a target field path (value). The
    // query selects the origin field under the target's field name.
    return sqlAggregateTable.getGroupByFields()
        .entrySet()
        .stream()
        .map((entry) -> AliasedField.create(entry.getValue().getField(), entry.getKey()))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * @return the {@link IConstantCondition} filtering the rows to be included in the
   *     {@link AggregateTable aggregate table}.
   */
  private static IConstantCondition getQueryCondition(InternalAggregateTable sqlAggregateTable) {
    // Filters are keyed by target fields, so each one is mapped back to its origin field before
    // becoming a condition. All filter conditions are combined with AND.
    return sqlAggregateTable.getFilters().isEmpty() ? BaseConditions.TRUE :
        BaseConditions.and(sqlAggregateTable.getFilters().entrySet().stream()
            .map((e) -> AggregateTableFilterUtil
                .toCondition(getOriginField(sqlAggregateTable, e.getKey()), e.getValue()))
            .collect(Collectors.toUnmodifiableList()));
  }

  private static List<IAggregatedElement> getQueryAggregations(
      InternalAggregateTable sqlAggregateTable, SqlDataSchema databaseSchema) {
    // Distinct target column names, in the order they first appear across the measure mappings.
    // This order decides the order of the aggregations in the query.
    final List<String> measureColumnNames =
        sqlAggregateTable.getMeasureMappings().stream()
            .map(InternalMeasureMapping::getTargetFields)
            .flatMap(Collection::stream)
            .map(FieldPath::getField)
            .distinct()
            .collect(Collectors.toUnmodifiableList());

    final Map<String, IAggregatedElement> columnNameToSingleColumnAggregatedElement =
        getAggregatedElementPerColumnName(sqlAggregateTable.getMeasureMappings(),
            sqlAggregateTable.getOriginBaseTableName(), databaseSchema);

    // Each column name is replaced by the single-column aggregation registered for it in the map
    // built from the same mappings.
    return QfsCollections.map(measureColumnNames, columnNameToSingleColumnAggregatedElement::get);
  }

  /**
   * Reverse lookup in the group-by map: finds the first entry whose target equals the given path
   * and returns its origin. Throws when a filter targets a field that is not a group-by target.
   */
  private static FieldPath getOriginField(InternalAggregateTable sqlAggregateTable,
      FieldPath targetField) {
    return sqlAggregateTable.getGroupByFields()
        .entrySet()
        .stream()
        .filter(e -> e.getValue().equals(targetField))
        .map(Map.Entry::getKey)
        .findFirst()
        .orElseThrow(() -> new IxdaRoRuntimeException(
            "No origin field mapped for target field " + targetField + " in "
                + sqlAggregateTable));
  }

  /**
   * Returns the query unchanged unless an explicit aggregation uses the COUNT key under a name
   * other than contributors.COUNT. In that case every aggregation named contributors.COUNT is
   * dropped.
   */
  private static UnifiedApiQuery removeCountIfNecessary(UnifiedApiQuery apiQuery,
      List<IAggregatedElement> explicitAggregations) {
    // We need to remove COUNT aggregations that are only automatically added when
    // no COUNT is explicitly used in an aggregate table.
    final boolean keepAutoCount = explicitAggregations.stream().noneMatch(
        agg -> agg.getAggregationFunction().key().equals("COUNT")
            && !agg.getName().equals("contributors.COUNT"));
    if (keepAutoCount) {
      // The aggregations of the base query already only contain the expected different
      // aggregations so just return it
      return apiQuery;
    } else {
      // Remove all automatic COUNT aggregations to explicit the aggregations
      final List<? extends IAggregatedElement> explicitAggs =
          QfsCollections.filter(apiQuery.getAggregations(),
              agg -> !"contributors.COUNT".equals(agg.getName()));
      return apiQuery.toBuilder().aggregations(explicitAggs).build();
    }
  }

  /**
   * Get the {@link IAggregatedElement} to apply for each field of the aggregate table. All
   * {@link IAggregatedElement} are single-column.
   *
   * @param mappings Measure mappings
   * @param baseTable Base table of the aggregate table
   * @return The {@link IAggregatedElement} per aggregate table column
   */
  private static Map<String, IAggregatedElement> getAggregatedElementPerColumnName(
      List<InternalMeasureMapping> mappings, String baseTable, SqlDataSchema schema) {
    // Shared across all mappings, so two mappings that write the same target column are checked
    // against each other.
    final Map<String, IAggregatedElement> aggregatedElementMap = new HashMap<>();
    mappings.forEach(mapping -> {
      // The mapping's aggregation key selects the re-aggregation plugin, which decides which
      // pre-aggregations the base query must compute.
      final ISqlReAggregationFunction reAgg = SqlReAggregationFunctionPlugin
          .getReAggregation(mapping.getAggregationKey());
      final List<String> fieldNames =
          QfsCollections.map(mapping.getTargetFields(), FieldPath::getField);
      // Origin fields are resolved against the base table of the aggregate table.
      final List<ReachableField> originFields =
          QfsCollections.map(mapping.getOriginFields(),
              f -> new ReachableField(baseTable, f));
      final List<IAggregatedElement> preAggregations =
          reAgg.getPreAggregations(schema, originFields, fieldNames);
      // Pre-aggregation i is stored under target field i. The plugin must therefore return no more
      // pre-aggregations than the mapping has target fields, or fieldNames.get(i) throws.
      for (int i = 0; i < preAggregations.size(); i++) {
        addAggregationToMap(aggregatedElementMap, fieldNames.get(i), preAggregations.get(i));
      }
    });
    return aggregatedElementMap;
  }

  /**
   * Registers the aggregation for a column, allowing a column to be claimed twice only by
   * compatible aggregations.
   */
  private static void addAggregationToMap(
      Map<String, IAggregatedElement> aggregationPerColumnName,
      String columnName,
      IAggregatedElement agg) {
    // The new aggregation replaces any earlier one before the check. A compatible duplicate simply
    // leaves the later aggregation in place.
    final IAggregatedElement previousAgg = aggregationPerColumnName.put(columnName, agg);
    // For example, two mappings writing SUM of the same field with the same data type to one
    // column pass. A MIN and a SUM on that column throw.
    if (previousAgg != null && !areCompatibleAggs(agg, previousAgg)) {
      throw new IllegalArgumentException("Cannot add the aggregation "
          + agg
          + " to the aggregate table for column "
          + columnName
          + " because there already is another incompatible aggregation "
          + previousAgg);
    }
  }

  /**
   * Compatible means the same data type, the same field names in the same order, and the same
   * aggregation function key. Aggregation names are not compared.
   */
  private static boolean areCompatibleAggs(IAggregatedElement agg1, IAggregatedElement agg2) {
    return agg1.getDataType() == agg2.getDataType()
        && agg1.getFieldNames().equals(agg2.getFieldNames())
        && agg1.getAggregationFunction().key().equals(agg2.getAggregationFunction().key());
  }
}

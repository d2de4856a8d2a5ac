package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.IClone;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

/**
 * An internal representation of an Aggregate Table.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@EqualsAndHashCode
@Getter
public class InternalAggregateTable implements IClone<InternalAggregateTable> {

  /**
   * Public prefix for generated names. An explicitly chosen name with this prefix could equal a
   * generated one.
   */
  public static final String DEFAULT_NAME_PREFIX = "AggregateTable-";

  /**
   * This counter is shared by the whole JVM, so default names stay unique across instances and
   * threads, but the numbers are not contiguous for any one schema.
   */
  private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

  /** Name of the AggregateTable. If null, a default name will be generated. */
  @NonNull
  String name;

  /** Name of the base table on which the aggregation is performed. */
  @NonNull
  String originBaseTableName;

  /** Name of the table where the aggregation will be stored to. */
  @NonNull
  String tableName;

  /**
   * Group by statements for the aggregate table. The keys of the map are paths to fields in the base
   * table used for Group By.
   */
  @NonNull
  Map<FieldPath, FieldPath> groupByFields;

  /**
   * List of Measure mappings for the aggregate table.
   */
  @NonNull
  List<InternalMeasureMapping> measureMappings;

  /**
   * Filters.
   */
  Map<FieldPath, IAggregateTableFilter> filters;

  /**
   * Constructor of {@link InternalAggregateTable}
   *
   * @param name The name of the Aggregate Table
   * @param originBaseTableName Name of the base table on which the aggregation is performed.
   * @param tableName Name of the table where agg data is stored to.
   * @param groupByFields The map of group by fields
   * @param measureMappings The measure mappings
   */
  private InternalAggregateTable(
      String name,
      @NonNull String originBaseTableName,
      @NonNull String tableName,
      @NonNull Map<FieldPath, FieldPath> groupByFields,
      @NonNull List<InternalMeasureMapping> measureMappings,
      Map<FieldPath, IAggregateTableFilter> filters) {
    // Validation runs before any field is set, so an invalid mapping list never yields a partly
    // built instance. A null list is rejected by Lombok's null check before this point.
    validateMeasureContainsCount(measureMappings);
    // Every instance built without a name takes the next counter value, so a clone or a builder
    // round-trip without a name gets a new name each time.
    this.name = (name == null) ? getDefaultName() : name;
    this.originBaseTableName = originBaseTableName;
    this.tableName = tableName;
    this.groupByFields = groupByFields;
    this.measureMappings = measureMappings;
    // A null filter map becomes an empty immutable map, so filters is never null and clone's
    // Map.copyOf cannot fail on it.
    this.filters = filters == null ? Map.of() : filters;

  }

  /**
   * Validate the {@link InternalMeasureMapping measure mapping} contains at least an entry for the
   * count measure
   *
   * @param measureMappings The measure mappings from builder
   */
  private static void validateMeasureContainsCount(List<InternalMeasureMapping> measureMappings) {
    // The match is exact and case-sensitive, so "count" does not satisfy the check. At least one
    // mapping must have the aggregation key "COUNT".
    if (measureMappings.stream()
        .noneMatch(measureMapping -> measureMapping.getAggregationKey().equals("COUNT"))) {
      throw new IxdaRoRuntimeException(
          "An Aggregate Table should contain a column for the count measure.");
    }
  }

  @Override
  public InternalAggregateTable clone() {
    // Collections are copied, so the clone does not share mutable maps or lists with this
    // instance. The name is reused, so a default name is not regenerated here.
    return new InternalAggregateTable(
        name,
        originBaseTableName,
        tableName,
        Map.copyOf(groupByFields),
        List.copyOf(measureMappings),
        Map.copyOf(filters)
    );
  }

  /**
   * Get the default name for an Aggregate Table.
   *
   * @return a name
   */
  private static String getDefaultName() {
    return DEFAULT_NAME_PREFIX + ID_GENERATOR.getAndIncrement();
  }

  public static InternalAggregateTableBuilder builder() {
    return new InternalAggregateTableBuilder();
  }

  public InternalAggregateTableBuilder toBuilder() {
    // The builder gets this instance's collections without copying them, so changing them through
    // the builder also affects this instance.
    return new InternalAggregateTableBuilder()
        .name(name)
        .originBaseTableName(originBaseTableName)
        .tableName(tableName)
        .groupByFields(groupByFields)
        .measureMappings(measureMappings)
        .filters(filters);
  }

  /** Builder of {@link InternalAggregateTable}. */
  public static class InternalAggregateTableBuilder {

    private String name;
    private String originBaseTableName;
    private String tableName;
    private Map<FieldPath, FieldPath> groupByFields;
    private List<InternalMeasureMapping> measureMappings;
    private Map<FieldPath, IAggregateTableFilter> filters;

    InternalAggregateTableBuilder() {}

    public InternalAggregateTableBuilder name(@NonNull String name) {
      this.name = name;
      return this;
    }

    public InternalAggregateTableBuilder originBaseTableName(@NonNull String originBaseTableName) {
      this.originBaseTableName = originBaseTableName;
      return this;
    }

    public InternalAggregateTableBuilder tableName(@NonNull String tableName) {
      this.tableName = tableName;
      return this;
    }

    public InternalAggregateTableBuilder groupByFields(
        @NonNull Map<FieldPath, FieldPath> groupByFields) {
      this.groupByFields = groupByFields;
      return this;
    }

    public InternalAggregateTableBuilder measureMappings(
        @NonNull List<InternalMeasureMapping> measureMappings) {
      this.measureMappings = measureMappings;
      return this;
    }

    public InternalAggregateTableBuilder filters(Map<FieldPath, IAggregateTableFilter> filters) {
      this.filters = filters;
      return this;
    }

    /**
     * All checks, the default name and the filter defaulting happen in the constructor. An empty
     * builder fails on the first null required field.
     */
    public InternalAggregateTable build() {
      return new InternalAggregateTable(
          name,
          originBaseTableName,
          tableName,
          groupByFields,
          measureMappings,
          filters);
    }

    @Override
    public String toString() {
      return "InternalAggregateTable.InternalAggregateTableBuilder(name=" + name
          + ", originBaseTableName=" + originBaseTableName
          + ", tableName=" + tableName
          + ", groupByFields=" + groupByFields
          + ", measureMappings=" + measureMappings
          + ", filters=" + filters + ")";
    }
  }

}

package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Wraps an SQL query and its model for the values to be read.
 * A query part can be:
 * <ul>
 *   <li>A base query part, that queries the data tables.
 *   <li>The result of a composite query part, that queries the results of at least one part
 *    to create its own model.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class QueryPart {

  private final SqlQuery sqlQuery;
  private final QueryPartModel model;

  /**
   * The alias lives on the SQL query; it is null for a top-level flat query.
   */
  public SanitizedTableIdentifier alias() {
    return sqlQuery.getAlias();
  }

  /**
   * Returns a new part sharing the same model; the original part and its query are left unchanged.
   */
  public QueryPart reAlias(SanitizedTableIdentifier newAlias) {
    return new QueryPart(
        sqlQuery.toBuilder().alias(newAlias).build(),
        model
    );
  }

  @Getter
  @EqualsAndHashCode
  @ToString
  @RequiredArgsConstructor
  public static class QueryPartModel {

    /**
     * Map where selection fields are keys and where their values are a list of
     * {@link SqlSelectionField}
     */
    private final LinkedHashMap<AliasedField, List<SqlSelectionField>> selectionFields;
    /**
     * Map where values are lists of {@link ISqlSelectField}.
     * The aggregations are the keys of the map.
     */
    private final LinkedHashMap<IAggregatedElement, List<ISqlSelectField>> aggregatedFields;

    /**
     * Returns null when the field was never added to the model.
     */
    public List<SqlSelectionField> getSelectionField(final AliasedField field) {
      return this.selectionFields.get(field);
    }

    /**
     * Returns null when the aggregation was never added to the model.
     */
    public List<ISqlSelectField> getAggregatedFields(final IAggregatedElement field) {
      return this.aggregatedFields.get(field);
    }

    /**
     * Order follows insertion into the LinkedHashMap, which matches the order the fields were
     * added by the builder.
     */
    public List<AliasedField> getSelectedFields() {
      return this.selectionFields.keySet().stream().collect(Collectors.toUnmodifiableList());
    }

    public List<IAggregatedElement> getAggregatedElements() {
      return this.aggregatedFields.keySet().stream().collect(Collectors.toUnmodifiableList());
    }
  }

  public static class QueryPartModelBuilder {

    /**
     * LinkedHashMap keeps insertion order so the model lists fields in the order they were added.
     */
    private final LinkedHashMap<AliasedField, List<SqlSelectionField>> selectionFields = new LinkedHashMap<>();
    private final LinkedHashMap<IAggregatedElement, List<ISqlSelectField>> aggregatedFields = new LinkedHashMap<>();

    /**
     * Each field may be added only once; a duplicate throws rather than replacing the earlier
     * column list.
     */
    public void addSelectionField(AliasedField field, List<SqlSelectionField> selectionField) {
      if (this.selectionFields.containsKey(field)) {
        throw new IxdaRoRuntimeException("There is already a field " + field + " queried in the model.");
      }
      this.selectionFields.put(field, selectionField);
    }

    public void addAggregatedField(IAggregatedElement field, List<ISqlSelectField> aggFields) {
      if (this.aggregatedFields.containsKey(field)) {
        throw new IxdaRoRuntimeException("There is already an aggregation " + field + " queried in the model.");
      }
      this.aggregatedFields.put(field, aggFields);
    }

    /**
     * The built model holds this builder's maps directly, so fields added to the builder
     * afterwards also show up in models it already built.
     */
    public QueryPartModel build() {
      return new QueryPartModel(selectionFields, aggregatedFields);
    }
  }

}

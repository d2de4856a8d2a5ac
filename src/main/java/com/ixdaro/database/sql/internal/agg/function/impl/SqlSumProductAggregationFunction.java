/*
 * Builds sum-product aggregations over several fields, of which at most one may be a vector. The
 * nested ExtractedFieldDescriptions sorts the inputs into scalar fields, a native vector field and
 * a multi-column vector field, and throws IllegalArgumentException when more than one vector is
 * present. createAggregation then picks one of three aggregation classes from what was found. The
 * key is given at construction, so this class can be registered under more than one key.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.ASumProductSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.SumProductOnScalarsSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.SumProductWithMultiColumnsVectorSqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.SumProductWithNativeVectorSqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.type.IFieldType;

import java.util.ArrayList;
import java.util.List;

public class SqlSumProductAggregationFunction extends ASqlAggregationFunction {

  /**
   * Key given at construction; returned by key() and handed to the scalar-only aggregation.
   */
  private final String key;

  public SqlSumProductAggregationFunction(final String key) {
    this.key = key;
  }

  @Override
  public String key() {
    return key;
  }

  @Override
  public ISqlAggregation createAggregation(
      final List<ISqlFieldDescription> fields, final IFieldType outputType) {
    final ExtractedFieldDescriptions extractedFieldDescriptions = new ExtractedFieldDescriptions(fields);
    // The multi-column vector is checked first, but since extraction allows only one vector in
    // total, this branch and the native vector branch never both apply.
    if (extractedFieldDescriptions.hasMultiColumnVectorField()) {
      return getSumProductWithMultiColumnsVectorSqlAggregation(
          extractedFieldDescriptions.getSingleColumnFields(),
          extractedFieldDescriptions.getMultiColumnVectorField(),
          outputType);
    }
    // With a native vector only the vector field is passed on; its operator takes the scalar
    // fields given alongside it from the query's fields when it writes the SQL.
    if (extractedFieldDescriptions.hasSingleColumnVectorField()) {
      return getSumProductWithNativeVectorSqlAggregation(
          extractedFieldDescriptions.getSingleColumnVectorField(), outputType);
    }
    // With no vector at all, e.g. fields [price, quantity], every scalar goes to
    // SumProductOnScalarsSqlAggregation along with this function's key; an empty field list also
    // ends here with an empty scalar list.
    return getSumProductWithoutVectorSqlAggregation(
        extractedFieldDescriptions.getSingleColumnFields(), outputType);
  }

  private ASumProductSqlAggregation getSumProductWithoutVectorSqlAggregation(
      final List<ISingleColumnFieldDescription> singleColumnFields, final IFieldType outputType) {
    return new SumProductOnScalarsSqlAggregation(key(), singleColumnFields, outputType);
  }

  private ASumProductSqlAggregation getSumProductWithNativeVectorSqlAggregation(
      final ISingleColumnFieldDescription vectorField, final IFieldType outputType) {
    return new SumProductWithNativeVectorSqlAggregation(vectorField, outputType);
  }

  private ISqlAggregation getSumProductWithMultiColumnsVectorSqlAggregation(
      final List<ISingleColumnFieldDescription> singleColumnFields,
      final IMultiColumnVectorFieldDescription vectorField,
      final IFieldType outputType) {
    return new SumProductWithMultiColumnsVectorSqlAggregation(
        singleColumnFields, vectorField, outputType);
  }

  /** Splits the input fields into scalar fields and at most one vector field. */
  private static class ExtractedFieldDescriptions {
    /**
     * Unmodifiable copy of the fields sorted as single fields, in input order.
     */
    private final List<ISingleColumnFieldDescription> singleColumnFields;
    /**
     * Null when no native vector was given; hasSingleColumnVectorField tests exactly this.
     */
    private final ISingleColumnFieldDescription singleColumnVectorField;
    /**
     * Null when no multi-column vector was given; hasMultiColumnVectorField tests exactly this.
     */
    private final IMultiColumnVectorFieldDescription multiColumnVectorField;

    public ExtractedFieldDescriptions(final List<ISqlFieldDescription> fields) {
      final List<ISingleColumnFieldDescription> singleFields = new ArrayList<>();
      final List<ISingleColumnFieldDescription> singleColumnVectors = new ArrayList<>();
      final List<IMultiColumnVectorFieldDescription> multiColumnVectors = new ArrayList<>();

      // Each field is dispatched on its description kind: a single-column field goes to the vector
      // list if its type is an array and to the scalar list otherwise, a multi-column vector goes
      // to its own list, and the third kind is added to the scalar list as it is.
      fields.forEach(
          field ->
              ISqlFieldDescriptionVisitor.switchOnType(
                  field,
                  f -> {
                    if (f.getType().isArray()) {
                      singleColumnVectors.add(f);
                    } else {
                      singleFields.add(f);
                    }
                    // Returns true, matching the boolean that List.add yields for the other two
                    // handlers.
                    return true;
                  },
                  multiColumnVectors::add,
                  singleFields::add));

      this.singleColumnFields = List.copyOf(singleFields);
      // Each call throws if its own list holds two or more vectors, e.g. two native array columns.
      this.singleColumnVectorField = ensureAtMostOneVectorField(singleColumnVectors);
      this.multiColumnVectorField = ensureAtMostOneVectorField(multiColumnVectors);

      // Counts vectors across all lists so mixed cases are caught too: one native array plus one
      // multi-column vector gives 0 + 1 + 1 = 2 and throws. Array-typed fields that reached the
      // scalar list through the third handler are counted as well.
      final long numVectors =
          singleColumnFields.stream().filter(f -> f.getType().isArray()).count()
              + singleColumnVectors.size()
              + multiColumnVectors.size();

      if (numVectors > 1) {
        throw multiVectorException();
      }
    }

    public boolean hasSingleColumnVectorField() {
      return singleColumnVectorField != null;
    }

    public boolean hasMultiColumnVectorField() {
      return multiColumnVectorField != null;
    }

    /**
     * Returns the only element, or null for an empty list; two or more elements throw.
     */
    private static <T> T ensureAtMostOneVectorField(final List<T> vectorFields) {
      if (vectorFields.size() > 1) {
        throw multiVectorException();
      }

      if (vectorFields.size() == 1) {
        return vectorFields.get(0);
      }

      return null;
    }

    /**
     * Built in one place so every vector-count failure carries the same message.
     */
    private static IllegalArgumentException multiVectorException() {
      return new IllegalArgumentException(
          "Cannot do a sum product on more than one vector field.");
    }

    public List<ISingleColumnFieldDescription> getSingleColumnFields() {
      return singleColumnFields;
    }

    public ISingleColumnFieldDescription getSingleColumnVectorField() {
      return singleColumnVectorField;
    }

    public IMultiColumnVectorFieldDescription getMultiColumnVectorField() {
      return multiColumnVectorField;
    }
  }
}

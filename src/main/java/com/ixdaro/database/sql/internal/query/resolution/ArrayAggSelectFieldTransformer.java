package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.query.model.ConstantSqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectFieldVisitor;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryUtil;
import com.ixdaro.type.IFieldType;

import java.util.List;
import java.util.function.Function;

/**
 * Turns a field read from a sub-query, whose rows hold one vector element each, into an
 * aggregated field of the wrapping query: vector values and aggregated values are gathered into
 * arrays, any other value is the same on all the rows of a group and is taken once.
 * Selection fields are given already pointing at the sub-query, aggregated fields as the
 * sub-query selects them. The reference and alias of the field are kept.
 */
public class ArrayAggSelectFieldTransformer implements Function<ISqlSelectField, ISqlSelectField> {

  /** Alias of the sub-query the fields are read from. */
  private final SanitizedTableIdentifier subQueryAlias;

  /** Creates the array aggregation of a field. */
  private final ArrayAggExpressionProviderFactory arrayAggProviderFactory;

  /** Provider taking the single value of a field in a group. */
  private final ConstantSqlExpressionProvider singleValueProvider;

  public ArrayAggSelectFieldTransformer(
      SanitizedTableIdentifier subQueryAlias,
      ArrayAggExpressionProviderFactory arrayAggProviderFactory,
      ConstantSqlExpressionProvider singleValueProvider) {
    this.subQueryAlias = subQueryAlias;
    this.arrayAggProviderFactory = arrayAggProviderFactory;
    this.singleValueProvider = singleValueProvider;
  }

  @Override
  public ISqlSelectField apply(ISqlSelectField field) {
    // A selection field becomes an aggregate over its own column. An aggregated field is read back
    // through the sub-query alias and its alias in the sub-query, and its per-row values are
    // gathered into an array.
    return ISqlSelectFieldVisitor.switchOnType(
        field,
        selectionField -> {
          // The type is known only for table columns. Other fields get a null type, left for the
          // provider to handle.
          final IFieldType type = selectionField.getField() instanceof SqlQueryTableField
              ? ((SqlQueryTableField) selectionField.getField()).getTableColumn().getLocalType()
              : null;
          // Unnested fields hold one vector element per row and are gathered back into an array.
          // Any other value is the same on all rows of a group and is taken once.
          final ISqlExpressionProvider provider = SqlQueryUtil.IS_UNNESTED_SELECTION_FIELD.test(selectionField)
              ? this.arrayAggProviderFactory.create(selectionField)
              : this.singleValueProvider;
          // The selection field already points at the sub-query, so it is read as is.
          return new SqlAggregatedField(
              selectionField.getReference(),
              type,
              provider,
              List.of(selectionField.getField()),
              selectionField.getAlias());
        },
        aggregatedField -> new SqlAggregatedField(
            aggregatedField.getReference(),
            aggregatedField.getExpectedType(),
            this.arrayAggProviderFactory.create(aggregatedField),
            List.of(new SqlQueryField(this.subQueryAlias, aggregatedField.getAlias())),
            aggregatedField.getAlias()));
  }
}

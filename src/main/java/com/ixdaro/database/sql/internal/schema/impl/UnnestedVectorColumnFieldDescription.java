package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.type.IFieldType;

import java.util.logging.Logger;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Implementation of the {@link ISingleColumnFieldDescription} used to reference an unnested vector.
 */
@Value
@NonFinal
@Builder(toBuilder = true)
public class UnnestedVectorColumnFieldDescription implements ISingleColumnFieldDescription {
  private static final Logger LOGGER =
      Logger.getLogger(UnnestedVectorColumnFieldDescription.class.getName());

  /** The name of the field. */
  String name;

  /** The name of the table that the field belongs to. */
  String tableName;

  /** The field type. */
  IFieldType type;

  /** The column of the unnested vector to forward the external column calls to. */
  ISingleColumnFieldDescription unnestedColumn;

  /**
   * Creates an instance that forwards the external column calls to the underlying {@code
   * unnestedColumn}.
   *
   * @param name Name of the unnested vector field
   * @param tableName Name of the table of the unnested vector field
   * @param type Type of the unnested vector field
   * @param unnestedColumn Column used to unnest the vector
   */
  public UnnestedVectorColumnFieldDescription(
      String name,
      String tableName,
      IFieldType type,
      ISingleColumnFieldDescription unnestedColumn) {
    this.name = name;
    this.tableName = tableName;
    this.type = type;
    this.unnestedColumn = unnestedColumn;
    // Calls getExternalColumn() on unnestedColumn, so a null unnestedColumn fails here with a
    // NullPointerException. A nullable source column only produces a warning; construction still
    // succeeds.
    if (unnestedColumn.getExternalColumn().isNullable()) {
      LOGGER.warning(
          "Using the nullable column "
              + unnestedColumn.getExternalColumn().getName()
              + " in table "
              + unnestedColumn.getTableName()
              + " as an unnested vector can lead to unwanted results with null values");
    }
  }

  @Override
  public boolean isDictionarized() {
    // Always false, and getDictionaryKey below returns null to match, so no dictionary is looked
    // up for this field.
    return false;
  }

  @Override
  public IExternalColumn getExternalColumn() {
    // External column calls go to the unnested column, so this field reports that column's name
    // and nullability rather than its own.
    return this.unnestedColumn.getExternalColumn();
  }

  @Override
  public ISingleColumnFieldDescription clone() {
    // Goes through the Lombok builder and the public constructor again, so a clone of a field
    // built on a nullable column logs the warning a second time.
    return toBuilder().build();
  }

  @Override
  public IApplicationDictionaryProvider.IDomainDictionaryKey getDictionaryKey() {
    return null;
  }

  @Override
  public IResponseReaderCreator<?> getCustomReaderCreator() {
    // Null means this field has no custom reader creator.
    return null;
  }

  @Override
  public <R> R accept(ISqlFieldDescriptionVisitor<R> visitor) {
    return visitor.visit(this);
  }
}

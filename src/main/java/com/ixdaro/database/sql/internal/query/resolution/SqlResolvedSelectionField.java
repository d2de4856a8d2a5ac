package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;
import com.selsaren.dic.IWritableDictionary;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Not final, so it can be subclassed; value semantics still make every field final and give
 * equality by content.
 */
@Value
@NonFinal
@RequiredArgsConstructor
public class SqlResolvedSelectionField implements IResolvedSelectionField, ISqlResolvedField {

  /** Name to be used as a means of identifying the column. */
  String fieldAlias;

  /** The type of the data contained in the column. */
  IFieldType type;

  /** Dictionary to decode column values. */
  IWritableDictionary<Object> dictionary;

  /** List of columns needed to extract this field. */
  List<SqlColumn> sqlColumns;

  /** Reader creator to know how to read the value from the received {@link java.sql.ResultSet}. */
  IResponseReaderCreator<?> customReaderCreator;
}

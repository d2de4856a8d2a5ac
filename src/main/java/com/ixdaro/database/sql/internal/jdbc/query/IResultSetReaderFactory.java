package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NullableBooleanResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NullableDoubleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NullableFloatResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NullableIntResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NullableLongResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ToStringNotEmptyResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.WithDefaultBooleanResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.WithDefaultDoubleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.WithDefaultFloatResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.WithDefaultIntResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.WithDefaultLongResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.WithDefaultObjectResultSetReader;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;

import java.sql.ResultSetMetaData;
import java.util.List;

/**
 * Function able to create the {@link IResultSetReader} for different JDBC sources
 * and return types.
 */
public interface IResultSetReaderFactory {

  /**
   * Relation between the nullability of a column declared by the external metadata
   * and the nullability of the values actually read.
   */
  enum NullitySyncState {
    /**
     * The column is declared as not nullable, and is read as such.
     */
    SYNC_NOT_NULL,
    /**
     * The column is declared as nullable, and is read as such.
     */
    SYNC_NULL,
    /**
     * The column is read as nullable although the external metadata declared it as not nullable.
     */
    DESYNC_NULL_EXTERNAL,
    /**
     * The column is read as not nullable although the external metadata declared it as nullable.
     */
    DESYNC_NULL_LOCAL,
  }

  /**
   * Create an {@link IResultSetReader} for the given columns, producing values of the given type.
   *
   * @param metaData            metadata of the result set.
   * @param columnIndexes       indexes of the columns to retrieve with the reader (0-based).
   * @param type                desired type of the produced field.
   * @param customReaderCreator creates a reader from the column indexes.
   *                            When provided it must be used instead of any other step of this method
   *                            (in particular, nullity handling, default value replacement, etc.).
   *                            This is meant to allow full customization.
   * @return The {@link IResultSetReader} for the provided columns.
   */
  IResultSetReader createReader(
      final ResultSetMetaData metaData,
      List<Integer> columnIndexes,
      IFieldType type,
      IResponseReaderCreator<List<Integer>> customReaderCreator);

  /**
   * Wraps the provided {@code baseReader} to transform it into a nullable reader.
   * <p>
   * Readers of primitive types are wrapped into the matching {@code NullableXXXResultSetReader};
   * readers of any other type are returned as they are.
   *
   * @param type       The expected type of the field in which to place the retrieved data.
   * @param baseReader the reader to be wrapped
   * @return the created nullable reader
   */
  @SuppressWarnings("null")
  static IResultSetReader wrapAsNullable(
      final IFieldType type,
      final ASingleResultSetReader baseReader) {
    // Only primitive scalars need a wrapper to carry null; strings, arrays and objects already
    // hold null as a reference.
    switch (type.getContentType()) {
      case INTEGER:
        return new NullableIntResultSetReader(baseReader);
      case LONG:
        return new NullableLongResultSetReader(baseReader);
      case FLOAT:
        return new NullableFloatResultSetReader(baseReader);
      case DOUBLE:
        return new NullableDoubleResultSetReader(baseReader);
      case BOOLEAN:
        return new NullableBooleanResultSetReader(baseReader);
      case STRING:
      case BOOLEAN_ARRAY:
      case INTEGER_ARRAY:
      case LONG_ARRAY:
      case FLOAT_ARRAY:
      case DOUBLE_ARRAY:
      case OBJECT_ARRAY:
      case OBJECT:
      default:
        return baseReader;
    }
  }

  /**
   * Wraps the provided {@code baseReader} to transform it into a reader
   * converting <code>null</code>s to the default value of the given type.
   * <p>
   * For strings and objects whose type does not support empty strings, the values
   * first go through a {@link ToStringNotEmptyResultSetReader}.
   *
   * @param type       The expected type of the field in which to place the retrieved data.
   * @param baseReader the reader to be wrapped
   * @return the created reader
   */
  @SuppressWarnings("null")
  static IResultSetReader wrapToConvertNullToDefault(
      final IFieldType type,
      final ASingleResultSetReader baseReader) {
    // The default value is cast to the boxed primitive, so a type whose default is not of that
    // class fails here with a ClassCastException.
    switch (type.getContentType()) {
      case INTEGER:
        return new WithDefaultIntResultSetReader(baseReader, (Integer) type.getDefaultValue());
      case LONG:
        return new WithDefaultLongResultSetReader(baseReader, (Long) type.getDefaultValue());
      case FLOAT:
        return new WithDefaultFloatResultSetReader(baseReader, (Float) type.getDefaultValue());
      case DOUBLE:
        return new WithDefaultDoubleResultSetReader(baseReader, (Double) type.getDefaultValue());
      case BOOLEAN:
        return new WithDefaultBooleanResultSetReader(baseReader, (Boolean) type.getDefaultValue());
      case STRING:
      case OBJECT:
        // Without empty string support, values are first turned into non-empty strings, then any
        // remaining null is replaced by the default.
        if (!type.supportsEmptyString()) {
          return new WithDefaultObjectResultSetReader(
              new ToStringNotEmptyResultSetReader(baseReader, type.getDefaultValue()),
              type.getDefaultValue());
        } else {
          return new WithDefaultObjectResultSetReader(baseReader, type.getDefaultValue());
        }
      case BOOLEAN_ARRAY:
      case INTEGER_ARRAY:
      case LONG_ARRAY:
      case FLOAT_ARRAY:
      case DOUBLE_ARRAY:
      case OBJECT_ARRAY:
      default:
        return new WithDefaultObjectResultSetReader(baseReader, type.getDefaultValue());
    }
  }

  /**
   * @return the custom reader creator of the field, or {@code null} when there is none.
   */
  @SuppressWarnings("unchecked")
  static IResponseReaderCreator<List<Integer>> getCustomReaderCreator(SqlResolvedSelectionField field) {
    // The unchecked cast assumes that the creator of a field takes the list of its column indexes.
    return (IResponseReaderCreator<List<Integer>>) field.getCustomReaderCreator();
  }


}

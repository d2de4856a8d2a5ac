package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.readers.IResponseByRowReader;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.selsaren.jackson.impl.JacksonSerializer;
import com.syvirel.fwk.serialization.SerializerException;
import com.syvirel.fwk.util.MessageUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.ObjIntConsumer;

/**
 * Reader of a SQL {@link ResultSet}. An implementation is aware of the jdbc interface and agnostic
 * of the column that it read from.
 */
public interface IResultSetReader extends IResponseByRowReader<ResultSet> {

  /**
   * Format placeholders are filled in the order the caller passes them to String.format.
   */
  String SQL_ERROR = "Failed to read SQL value at column %d and row %d";

  String NULL_PRIMITIVE_READING_ERROR =
      "Wrong reader usage. "
          + "Reader tried to read a primitive value which was null at column %d and row %d";

  /**
   * Wrap a {@link SQLException} in an unchecked exception.
   *
   * @param e Error to wrap.
   * @param resultSet Current result set.
   * @param position Position of the field that threw the error.
   * @return An {@link IxdaRoRuntimeException} wrapping the error.
   */
  static IxdaRoRuntimeException wrapError(
      final Throwable e, final ResultSet resultSet, final int position) {
    // The row may be null when the result set cannot report it; %d then prints "null" instead of
    // failing.
    final String message =
        String.format(SQL_ERROR, IResultSetReader.tryGetRow(resultSet), position);
    return new IxdaRoRuntimeException(message, e);
  }

  /**
   * Deserialize a JSON representation of an array of items of class <code>content</code> to an
   * actual array-type object.
   *
   * @param jsonArray Raw data in a JSON format to deserialize. Should be logically an array of
   *     items.
   * @param content Elements of the array resulting of item deserialization.
   * @param <T> Type of the array loaded.
   * @return An array with deserialized items typed as <code>T</code>.
   */
  static <T> T deserialize(final String jsonArray, final Class<?> content) {
    // Jackson needs the full array type; a plain Class would not say what the element class is.
    final TypeFactory typeFactory = JacksonSerializer.getObjectMapper().getTypeFactory();
    final ArrayType arrayType = typeFactory.constructArrayType(content);
    try {
      return JacksonSerializer.deserialize(arrayType, jsonArray);
    } catch (final SerializerException e) {
      // The raw JSON is put into the message so a bad sample can be identified.
      final String message =
          MessageUtil.formMessage(
              "Could not deserialize json {0} to type {1}", jsonArray, arrayType);
      throw new IxdaRoRuntimeException(message, e);
    }
  }

  /**
   * Ensure that the value at a given position was not null. If null then throws an {@link
   * IxdaRoRuntimeException} describing a programmatic error from the reader's implementation:
   * the correct getter has not been used.
   *
   * <p>If the last getter call on the {@link ResultSet} indeed returned a value which was null, one
   * should use a getter that returns null for the type that is read.
   *
   * @param resultSet Result set to test.
   * @param position Position in the result set to test.
   */
  static void ensurePrimitiveWasNotNull(final ResultSet resultSet, final int position) {
    // Only meaningful right after a primitive getter call, because wasNull reports on the last
    // value read.
    consumeIfWasNull(
        resultSet,
        position,
        (r, i) -> {
          throw new IxdaRoRuntimeException(
              String.format(
                  NULL_PRIMITIVE_READING_ERROR, IResultSetReader.tryGetRow(resultSet), position));
        });
  }

  /**
   * Best effort only: this is used while building error messages, so a failure here must not hide
   * the original error.
   */
  private static Integer tryGetRow(final ResultSet resultSet) {
    try {
      return resultSet.getRow();
    } catch (final SQLException e) {
      return null;
    }
  }

  /**
   * Test if the last getter on the result set returned <code>null</code>. If it was null, apply the
   * consumer on it.
   *
   * <p>It should be used in readers, after the value read cannot be null, to ensure that no error
   * occurred regarding nullability. When legitimate nulls are expected, it should not be called.
   *
   * @param resultSet Result set to test.
   * @param position Position in the result set to test.
   * @param consumer Action to perform when the value was null.
   */
  static void consumeIfWasNull(
      final ResultSet resultSet, final int position, final ObjIntConsumer<ResultSet> consumer) {
    // A SQLException from wasNull is itself wrapped, so callers only ever see unchecked
    // exceptions.
    try {
      if (resultSet.wasNull()) {
        consumer.accept(resultSet, position);
      }
    } catch (final SQLException e) {
      throw IResultSetReader.wrapError(e, resultSet, position);
    }
  }
}

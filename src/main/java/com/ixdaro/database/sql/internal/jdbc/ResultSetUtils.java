package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory.NullitySyncState;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DoubleArrayVectorResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.LongArrayVectorResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ToStringNotEmptyResultSetReader;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.ExtendedContentType;
import com.syvirel.fwk.util.MessageUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Utilities to work with {@link ResultSet}, {@link IResultSetReader} and {@link IArrayReader}.
 */
public class ResultSetUtils {

  // Utility class
  private ResultSetUtils() {
    // Private constructor
  }

  /**
   * Wrap the given {@link ASingleResultSetReader} so that the reader appropriately reads column(s)
   * that can be null. The reader must provide {@code null} values when relevant.
   *
   * @param externalFieldDesc JDBC description of the external field
   * @param type type of the local field
   * @param reader reader to use when the readable column is not {@code null}
   * @return the dynamically understanding reader
   */
  public static IResultSetReader wrapReaderWithNullHandling(
      ExternalFieldDescriptor externalFieldDesc,
      IFieldType type,
      ASingleResultSetReader reader) {
    // This overload always assumes that the declared nullability is accurate.
    return wrapReaderWithNullHandlingWithAccurateNullability(externalFieldDesc, type, reader);
  }

  /**
   * Wrap the given {@link ASingleResultSetReader} so that the reader appropriately reads column(s)
   * that can be null. The reader must provide {@code null} values when relevant.
   *
   * @param externalFieldDesc JDBC description of the external field
   * @param type type of the local field
   * @param reader reader to use when the readable column is not {@code null}
   * @param accurateLeftJoinNullability if {@code true}, assumes that the underlying data schema is
   *     accurate in its nullability, else assumes that the local schema should follow the external
   *     schema nullability
   * @return the dynamically understanding reader
   */
  public static IResultSetReader wrapReaderWithNullHandling(
      ExternalFieldDescriptor externalFieldDesc,
      IFieldType type,
      ASingleResultSetReader reader,
      boolean accurateLeftJoinNullability) {
    return accurateLeftJoinNullability
        ? wrapReaderWithNullHandlingWithAccurateNullability(externalFieldDesc, type, reader)
        : wrapReaderWithNullHandlingWithInccurateNullability(externalFieldDesc, type, reader);
  }

  private static IResultSetReader wrapReaderWithNullHandlingWithAccurateNullability(
      ExternalFieldDescriptor externalFieldDesc,
      IFieldType type,
      ASingleResultSetReader reader) {
    final NullitySyncState nullityStateSync = resolveNullitySyncState(externalFieldDesc, type);

    switch (nullityStateSync) {
        // both external and local can be null
      case SYNC_NULL:
        // When both sides allow null, a null from the database is kept as null in the local field.
        return IResultSetReaderFactory.wrapAsNullable(type, reader);

        // external can be null, type is not
      case DESYNC_NULL_EXTERNAL:
        // When only the database column allows null, a null read from it is replaced by the local
        // type's default value.
        return IResultSetReaderFactory.wrapToConvertNullToDefault(type, reader);

        // external can not be null, type can not be (nominal case)
      case SYNC_NOT_NULL:
        // when supportsEmptyString is false, we want to read the empty string from the database as
        // if null
        if ((ExtendedContentType.STRING == type.getContentType()
                || ExtendedContentType.OBJECT == type.getContentType())
            && !type.supportsEmptyString()) {
          // A string or object type that does not support the empty string reads an empty value as
          // the type's default, in the same way as a null.
          return new ToStringNotEmptyResultSetReader(reader, type.getDefaultValue());
        }
        return reader;
      // DESYNC_NULL_LOCAL ends up here: the column is declared never null, so the reader is
      // returned unwrapped.
      default:
        return reader;
    }
  }

  private static IResultSetReader wrapReaderWithNullHandlingWithInccurateNullability(
      ExternalFieldDescriptor externalFieldDesc,
      IFieldType type,
      ASingleResultSetReader reader) {
    final NullitySyncState nullityStateSync = resolveNullitySyncState(externalFieldDesc, type);

    switch (nullityStateSync) {
        // the local type can be null
      case SYNC_NULL:
      // When the declared nullability is not trusted, any local type that allows null is wrapped
      // to accept nulls from the database.
      case DESYNC_NULL_LOCAL:
        return IResultSetReaderFactory.wrapAsNullable(type, reader);

        // external can be null, type is not
      case DESYNC_NULL_EXTERNAL:

        // external can not be null, type can not be (nominal case)
      case SYNC_NOT_NULL:
        // Even a column declared not null is guarded, because with inaccurate nullability, for
        // example the missing side of a left join, the database can still return null.
        return IResultSetReaderFactory.wrapToConvertNullToDefault(type, reader);
      default:
        return reader;
    }
  }

  /**
   * Identifies the {@link NullitySyncState} to use based on the {@link ExternalFieldDescriptor
   * external column JDBC metadata} and on the local {@link IFieldType type}.
   *
   * @param externalType the JDBC metadata of the external column
   * @param type the local matched type for this external column
   * @return the nullity synchronization state
   */
  public static NullitySyncState resolveNullitySyncState(
      ExternalFieldDescriptor externalType, IFieldType type) {
    final boolean nullExternal = externalType.isNullable();
    final boolean nullLocal = type.isNullable();
    if (nullExternal == nullLocal) {

      // Both sides agree, so one flag decides between the synchronized states.
      return nullExternal ? NullitySyncState.SYNC_NULL : NullitySyncState.SYNC_NOT_NULL;
    } else {
      // Only one side is nullable: tell which one
      return nullExternal
          ? NullitySyncState.DESYNC_NULL_EXTERNAL
          : NullitySyncState.DESYNC_NULL_LOCAL;
    }
  }

  /**
   * Gives a reader that reads several columns and constructs a result.
   *
   * @param columnIndices The 0-based indexes of the columns to read.
   * @param type the type
   * @return The reader.
   */
  public static IResultSetReader getMultipleResultSetReader(
      final List<Integer> columnIndices, final IFieldType type) {
    // JDBC columns are 1-based
    final List<Integer> jdbcIndices =
        columnIndices.stream().map(i -> i + 1).collect(Collectors.toUnmodifiableList());

    // Only vector types can be built from several columns, and scalar types are rejected with an
    // explicit message. For example, indices [0, 2] are read as JDBC columns 1 and 3.
    switch (type.getContentType()) {
      case LONG_ARRAY:
        return new LongArrayVectorResultSetReader(jdbcIndices);
      case DOUBLE_ARRAY:
        return new DoubleArrayVectorResultSetReader(jdbcIndices);
      case BOOLEAN:
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case STRING:
      case OBJECT:
        final String message = MessageUtil.formMessage("Type {0} must be an array", type);
        throw new IllegalArgumentException(message);
      default:
        throw new UnsupportedOperationException(
            "Arrays of type " + type + " is not supported");
    }
  }
}

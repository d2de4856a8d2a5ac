/*
 * Builds the reader for one selection field. A custom creator takes priority, and several columns
 * get a multi-column reader. A single column gets a base reader from the flavor's provider, then
 * an optional strict JSON-primitive check, then null handling outermost. Callers pass 0-based
 * column indexes, which are shifted to JDBC's 1-based positions before the metadata lookup.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.ResultSetUtils;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonArrayStrictPrimitiveResultSetReader;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.type.IFieldType;

import java.sql.ResultSetMetaData;
import java.util.List;

/**
 * Function able to create the {@link IResultSetReader} for different JDBC sources
 * and return types.
 */
public class GenericResultSetReaderFactory implements IResultSetReaderFactory {

  private final IJdbcFlavor jdbcFlavor;

  private final JdbcBaseResultSetReaderProvider baseResultSetReaderProvider;

  public GenericResultSetReaderFactory(IJdbcFlavor jdbcFlavor) {
    this.jdbcFlavor = jdbcFlavor;
    this.baseResultSetReaderProvider = new JdbcBaseResultSetReaderProvider(jdbcFlavor);
  }

  @Override
  public IResultSetReader createReader(
      final ResultSetMetaData metaData,
      List<Integer> columnIndexes,
      final IFieldType type,
      final IResponseReaderCreator<List<Integer>> customReaderCreator) {
    // A custom reader is returned as it is, with no nullity or default handling, as the interface
    // contract requires.
    if (customReaderCreator != null) {
      return (IResultSetReader) customReaderCreator.apply(columnIndexes);
    }
    // With several columns the metadata is never consulted; the multi-column reader works from the
    // indexes and the type alone.
    if (columnIndexes.size() > 1) {
      return ResultSetUtils.getMultipleResultSetReader(columnIndexes, type);
    }
    // JDBC column indexes are 1-based
    int jdbcIndex = columnIndexes.get(0) + 1;
    // For example, 0-based index 2 becomes JDBC column 3, and both the metadata lookup and the
    // base reader use that 1-based value.
    ExternalFieldDescriptor externalFieldDesc = ExternalFieldDescriptor.fromQueryMetadata(metaData, jdbcIndex);
    return getSingleResultSetReader(externalFieldDesc, jdbcIndex, type);
  }

  private IResultSetReader getSingleResultSetReader(
          ExternalFieldDescriptor externalFieldDesc,
          int index,
          IFieldType type) {
    // The wrapping order matters, because the strict check inspects the raw array before null
    // handling replaces or wraps null values.
    final ASingleResultSetReader baseReader =
        this.baseResultSetReaderProvider.resolveBaseReader(externalFieldDesc, type, index);
    final ASingleResultSetReader strictReader = wrapWithStrictChecksIfNeeded(baseReader, type);
    // The dialect reports whether the nullability in query metadata can be relied on, and that
    // flag steers how nulls are handled.
    return ResultSetUtils.wrapReaderWithNullHandling(
            externalFieldDesc, type, strictReader, jdbcFlavor.sqlDialect().accurateFieldNullabilityInQueryResult());
  }

  private static ASingleResultSetReader wrapWithStrictChecksIfNeeded(
          ASingleResultSetReader reader,
          IFieldType fieldType) {
    // The property is read on each call and defaults to false, so strict checks apply only when it
    // is explicitly set to true.
    boolean loosePrimitiveParsing =
        !PropertyRegistry.getBoolean(IxdaRoProperty.JSON_STRONG_PRIMITIVE_PARSING, false);
    if (loosePrimitiveParsing) {
      // final reader defined.
      return reader;
    }

    // Only the five primitive array content types are checked; OBJECT_ARRAY and all scalar types
    // pass through unchanged.
    switch (fieldType.getContentType()) {
      case BOOLEAN_ARRAY:
      case INTEGER_ARRAY:
      case LONG_ARRAY:
      case FLOAT_ARRAY:
      case DOUBLE_ARRAY:
        // In a primitive array, primitives cannot be null.
        // We use a reader that checks that no JSON `null` appears in such array.
        return JsonArrayStrictPrimitiveResultSetReader.wrap(reader);
      default:
        // no specific check is done for this type of field.
        return reader;
    }
  }
}

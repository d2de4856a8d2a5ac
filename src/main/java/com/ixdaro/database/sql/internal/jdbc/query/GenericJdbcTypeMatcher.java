/*
 * Maps a JDBC column descriptor to an IFieldType by picking one of three paths. Native ARRAY
 * columns and string columns whose type name matches arrayTypeName go through
 * JdbcArrayTypeDiscoverer, and everything else goes through scalar inference in TypeMatcher. Both
 * array paths end in validateArrayType, which supplies the Object[] fallback and the nullability.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.JdbcArrayTypeDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.tech.jdbc.internal.types.TypeMatcher;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;

import jakarta.annotation.Nullable;

import java.sql.JDBCType;
import java.util.Set;
import java.util.logging.Logger;

public class GenericJdbcTypeMatcher implements IJdbcTypeMatcher {
  /**
   * Shared matcher whose JSON array columns are those named "ARRAY"; IJdbcFlavor.jdbcTypeMatcher
   * returns it by default.
   */
  public static final IJdbcTypeMatcher INSTANCE = new GenericJdbcTypeMatcher("ARRAY");
  private static final Logger LOGGER = Logger.getLogger(GenericJdbcTypeMatcher.class.getName());

  /**
   * JDBC types that could contain JSON strings.
   */
  protected static final Set<JDBCType> JDBC_STRING_TYPES = Set.of(
      JDBCType.VARCHAR
      , JDBCType.NVARCHAR
      , JDBCType.LONGNVARCHAR);

  /**
   * Type name identifying string columns that hold JSON arrays, e.g. "ARRAY".
   */
  @Nullable
  protected final String arrayTypeName;

  @Override
  public IFieldType matchType(
      ExternalFieldDescriptor externalFieldDesc,
      IJdbcConfiguration config,
      SqlTableId tableId, String name) {
    // A column is a JSON array only if its JDBC type is VARCHAR, NVARCHAR or LONGNVARCHAR and its
    // type name equals arrayTypeName ignoring case; with INSTANCE, a VARCHAR column typed "array"
    // qualifies.
    if (isNativeArray(externalFieldDesc)) {
      return matchNativeArrayType(externalFieldDesc, config, tableId, name);
    } else if (isJsonArray(externalFieldDesc)) {
      return matchJsonArrayType(externalFieldDesc, config, tableId, name);
    } else {
      return matchScalarType(externalFieldDesc);
    }
  }

  /**
   * Combines the same two tests that matchType uses to choose its branch.
   */
  protected boolean isArray(ExternalFieldDescriptor externalFieldDesc) {
    return isNativeArray(externalFieldDesc) || isJsonArray(externalFieldDesc);
  }

  private boolean isNativeArray(ExternalFieldDescriptor externalFieldDesc) {
    return externalFieldDesc.getJdbcType().equals(JDBCType.ARRAY);
  }

  /**
   * When arrayTypeName is null, equalsIgnoreCase returns false, so no string column counts as a
   * JSON array.
   */
  protected boolean isJsonArray(ExternalFieldDescriptor externalFieldDesc) {
    return JDBC_STRING_TYPES.contains(externalFieldDesc.getJdbcType())
        && externalFieldDesc.getTypeName().equalsIgnoreCase(arrayTypeName);
  }

  /**
   * Maps a DB type to an {@link IFieldType}.
   *
   * @param externalFieldDesc The type description from the external system.
   *                          The {@code typeName} is found in {@link ExternalFieldDescriptor#getTypeName()}.
   */
  protected IFieldType matchScalarType(ExternalFieldDescriptor externalFieldDesc) {
    // Scalar mapping is delegated to TypeMatcher; subclasses can override this to map
    // dialect-specific type names.
    return TypeMatcher.inferScalarType(externalFieldDesc);
  }


  /**
   * When discovery found no type, this logs and returns OBJECT_ARRAY whatever the column's
   * nullability. Otherwise a nullable column gets the nullable form of the discovered type, and a
   * non-nullable column keeps it unchanged.
   */
  protected static IFieldType validateArrayType(
      @Nullable IFieldType discoveredType,
      ExternalFieldDescriptor externalFieldDesc,
      SqlTableId tableId,
      String columnName) {
    if (discoveredType == null) {
      LOGGER.info(() -> "Cannot find vector type of the column " + columnName
          + " of table " + tableId + ". Using Object[].");
      return StandardTypes.OBJECT_ARRAY;
    } else if (externalFieldDesc.isNullable()) {
      return FieldType.setNullable(discoveredType);
    } else {
      return discoveredType;
    }
  }

  protected IFieldType matchJsonArrayType(
      ExternalFieldDescriptor externalFieldDesc,
      IJdbcConfiguration config,
      SqlTableId tableId,
      String name) {
    // The discoverer may return null when it cannot resolve the element type; validateArrayType
    // handles that case.
    @Nullable IFieldType dataType = JdbcArrayTypeDiscoverer.matchJsonArrayType(config, tableId, name);
    return validateArrayType(dataType, externalFieldDesc, tableId, name);
  }

  protected IFieldType matchNativeArrayType(
      ExternalFieldDescriptor externalFieldDesc,
      IJdbcConfiguration config,
      SqlTableId tableId,
      String name) {
    @Nullable IFieldType dataType = JdbcArrayTypeDiscoverer.matchNativeArrayType(config, tableId, name);
    return validateArrayType(dataType, externalFieldDesc, tableId, name);
  }

  /**
   * A null arrayTypeName turns off JSON array detection and leaves only native arrays.
   */
  public GenericJdbcTypeMatcher(@Nullable String arrayTypeName) {
    this.arrayTypeName = arrayTypeName;
  }
}

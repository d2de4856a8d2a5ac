/*
 * Contract for turning a column's external descriptor into an IFieldType.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.type.IFieldType;

/**
 * Given an external field descriptor, computes the corresponding {@link IFieldType}.
 */
public interface IJdbcTypeMatcher {
  /**
   * The configuration, table id and column name let array columns be inspected further than the
   * descriptor alone allows.
   */
  IFieldType matchType(
          ExternalFieldDescriptor externalFieldDesc,
          IJdbcConfiguration config,
          SqlTableId tableId,
          String name);
}

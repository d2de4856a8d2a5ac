package com.ixdaro.database.sql.internal.jdbc.query;

import jakarta.annotation.Nullable;
import lombok.AllArgsConstructor;
import lombok.Data;

/** Arbitrarily typed Object to wrap values that needs to be set on a PreparedStatement. */
@AllArgsConstructor
@Data
public class JdbcObject {
  /**
   * Value to set on the statement; targetSqlType is null when no explicit SQL type is to be given.
   */
  private final Object value;
  @Nullable private final Integer targetSqlType;
}

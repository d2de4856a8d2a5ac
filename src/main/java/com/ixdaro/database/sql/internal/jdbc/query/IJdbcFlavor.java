package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.syvirel.fwk.impl.Pair;

import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * {@link ISqlFlavor} specific to a JDBC database.
 */
public interface IJdbcFlavor extends ISqlFlavor {

  /**
   * Method to be implemented in order to set statement-level tags.
   * <p>
   * Does nothing by default.
   * </p>
   *
   * @param statement The statement that will be sent to the database for execution.
   * @param queryTags Mapping of tags.
   * @throws SQLException when the statement cannot be tagged.
   */
  default void addQueryTags(PreparedStatement statement, Map<String, String> queryTags) throws SQLException {
    // do nothing
  }

  /**
   * By default objects are passed to the driver unchanged, with no explicit SQL type.
   */
  default JdbcObject transformJavaObjectToJdbc(Object javaObject) {
    return new JdbcObject(javaObject, null);
  }

  /**
   * @return {@link IJdbcTypeMatcher} to use to interpret columns types.
   * By default, {@link GenericJdbcTypeMatcher#INSTANCE}.
   */
  default IJdbcTypeMatcher jdbcTypeMatcher(){
    return GenericJdbcTypeMatcher.INSTANCE;
  }

  /**
   * @return custom readers for the supplied (JDBCType, Class) pair
   */
  default Map<Pair<JDBCType, Class<?>>, BaseResultSetReaderFactory> customReaderMapping() {
    return Map.of();
  }

  /**
   * The default ignores targetNumTasks; only overriding flavors may use it to split parsing.
   */
  default IJdbcParsingTaskFactory parsingTaskFactory(
          IResultSetReaderFactory resultSetReaderFactory,
          int targetNumTasks) {
    return new JdbcParsingTaskFactory(resultSetReaderFactory);
  }

}

package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ASqlFlavor;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Default implementation of {@link IJdbcFlavor}.
 */
public class GenericJdbcFlavor extends ASqlFlavor implements IJdbcFlavor {

  /**
   * {@link ISqlDialect} specific to the implemented flavor.
   */
  private final ISqlDialect sqlDialect;

  /**
   * Constructor. Builds a new instance.
   *
   * @param aggregationFunctionMap mapping to the custom aggregation functions
   * @param sqlDialect             the dialect used by this flavor
   */
  public GenericJdbcFlavor(
      Map<String, ISqlAggregationFunction> aggregationFunctionMap,
      ISqlDialect sqlDialect) {
    super(aggregationFunctionMap);
    this.sqlDialect = sqlDialect;
  }

  @Override
  public ISqlDialect sqlDialect() {
    return this.sqlDialect;
  }


  /**
   * Default conversion of {@link ZonedDateTime}s and {@link Instant}s to JDBC {@link Timestamp}s.
   * Other objects are passed as they are.
   *
   * @param javaObject The object to convert.
   */
  @Override
  public JdbcObject transformJavaObjectToJdbc(final Object javaObject) {
    // Only the instant is kept: the zone of a ZonedDateTime is dropped, so two values naming the
    // same instant in different zones give equal timestamps.
    if (javaObject instanceof ZonedDateTime) {
      return new JdbcObject(
          Timestamp.from(((ZonedDateTime) javaObject).toInstant()),
          Types.TIMESTAMP);
    } else if (javaObject instanceof Instant) {
      return new JdbcObject(Timestamp.from((Instant) javaObject), Types.TIMESTAMP);
    } else {
      // A null JDBC type leaves the driver to infer the SQL type from the Java object.
      return new JdbcObject(javaObject, null);
    }
  }

}

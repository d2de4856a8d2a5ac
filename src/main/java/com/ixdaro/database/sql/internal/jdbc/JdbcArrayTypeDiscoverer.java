package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.store.ExtendedContentType;

import jakarta.annotation.Nullable;

import java.sql.Array;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Infers the element type of array columns by sampling up to SAMPLING_ROW_COUNT non-null rows of
 * the table.
 */
public class JdbcArrayTypeDiscoverer {

  private static final Logger LOGGER = Logger.getLogger(JdbcArrayTypeDiscoverer.class.getName());

  /** Number of rows to sample from a column to evaluate the data type. */
  private static final int SAMPLING_ROW_COUNT = 10;

  /**
   * Cap on array elements inspected across all sampled rows, so a few very large arrays cannot
   * make type guessing costly.
   */
  private static final int SAMPLING_ITEM_COUNT = 10 * 1000;

  /**
   * The sampled column is renamed to this alias so it can be read back by name, whatever its real
   * name is.
   */
  private static final String VECTOR_COLUMN_ALIAS = "VECTOR";

  /**
   * Whole numbers widen to LONG and decimals to DOUBLE. Any other class falls back to OBJECT,
   * which makes the guess fail.
   */
  private static final Map<Class<?>, ExtendedContentType> CLASS_TO_ARRAY_TYPES =
      Map.of(
          Integer.class, ExtendedContentType.LONG,
          Long.class, ExtendedContentType.LONG,
          Float.class, ExtendedContentType.DOUBLE,
          Double.class, ExtendedContentType.DOUBLE,
          String.class, ExtendedContentType.STRING);

  private JdbcArrayTypeDiscoverer() {
    // class only providing static methods
  }

  /**
   * For columns that store arrays as JSON text. Returns null when no type can be guessed.
   */
  @Nullable
  public static IFieldType matchJsonArrayType(
      final IJdbcConfiguration config, final SqlTableId tableId, final String columnName) {
    return matchArrayType(
        tableId,
        columnName,
        () -> {
          final Collection<String> vectorValues =
              retrieveSampleOfJsonValues(config, tableId, columnName);
          return guessTypeFromJsonValues(vectorValues);
        });
  }

  /**
   * For columns read as java.sql.Array. Returns null when the sample has no non-null array.
   */
  @Nullable
  public static IFieldType matchNativeArrayType(
      final IJdbcConfiguration config, final SqlTableId tableId, final String columnName) {
    return matchArrayType(
        tableId, columnName, () -> guessTypeForNativeValues(config, tableId, columnName));
  }

  @Nullable
  private static IFieldType matchArrayType(
      final SqlTableId tableId,
      final String columnName,
      final Supplier<IFieldType> fieldTypeGuesser) {
    if (LOGGER.isLoggable(Level.INFO)) {
      LOGGER.info(
          "Array detected for column "
              + columnName
              + " in table "
              + tableId
              + ". Inspecting table content to infer the array type.");
    }
    // This runs the sampling query, so it opens a database connection.
    final IFieldType guessedType = fieldTypeGuesser.get();
    if (guessedType != null) {
      if (LOGGER.isLoggable(Level.CONFIG)) {
        LOGGER.config(
            "Column "
                + columnName
                + " of table "
                + tableId
                + " detected as "
                + guessedType);
      }
      return guessedType;
    } else {
      if (LOGGER.isLoggable(Level.INFO)) {
        LOGGER.info(
            "Cannot guess vector type of the column "
                + columnName
                + " of table "
                + tableId
                + "from the first "
                + SAMPLING_ROW_COUNT
                + " rows.");
      }
      // Null tells callers that the column's type is still unknown.
      return null;
    }
  }

  /**
   * Retrieves a sample of <code>columnName</code> values from <code>tableId</code> table at <code>
   * datasource</code>.
   *
   * @param config The JDBC configuration targetting the database.
   * @param tableId The table id of the table to inspect.
   * @param columnName The name of the column to inspect.
   * @return The discovered values.
   */
  private static Collection<String> retrieveSampleOfJsonValues(
      final IJdbcConfiguration config, final SqlTableId tableId, final String columnName) {

    final IJdbcFlavor jdbcFlavor = config.getSqlFlavor();
    final Collection<String> vectorValues = new ArrayList<>();
    final String query = buildDiscoveryQuery(jdbcFlavor, tableId, columnName);
    try (Connection connection = config.openConnection();
        PreparedStatement statement = connection.prepareStatement(query)) {
      // Tags the query as discovery so it can be told apart from user queries where the flavor
      // supports tags.
      jdbcFlavor.addQueryTags(statement, Map.of("category", "discovery"));
      final ResultSet resultSet = statement.executeQuery();
      while (resultSet.next()) {
        final String columnValue = resultSet.getString(VECTOR_COLUMN_ALIAS);
        // Null cells carry no type information and are skipped; the query also filters them out.
        if (null != columnValue) {
          vectorValues.add(columnValue);
        }
      }
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to extract a sample with query : " + query, e);
    }
    return vectorValues;
  }

  /**
   * Retrieves a sample of <code>columnName</code> values from <code>tableId</code> table at <code>
   * datasource</code>.
   *
   * @return A guessed array type, to fill a single record, if type could be done
   */
  @Nullable
  private static IFieldType guessTypeForNativeValues(
      final IJdbcConfiguration config, final SqlTableId tableId, final String columnName) {

    final IJdbcFlavor jdbcFlavor = config.getSqlFlavor();
    final String query = buildDiscoveryQuery(jdbcFlavor, tableId, columnName);
    try (Connection connection = config.openConnection();
        PreparedStatement statement = connection.prepareStatement(query)) {
      jdbcFlavor.addQueryTags(statement, Map.of("category", "discovery"));
      final ResultSet resultSet = statement.executeQuery();
      // The first non-null array decides the type; later rows are never looked at.
      while (resultSet.next()) {
        final Array columnValue = resultSet.getArray(VECTOR_COLUMN_ALIAS);
        if (columnValue != null) {
          // getBaseType returns a java.sql.Types code; JDBCType.valueOf throws for codes it does
          // not know.
          final JDBCType jdbcType = JDBCType.valueOf(columnValue.getBaseType());
          return switch (jdbcType) {
            case CHAR,
                NCHAR,
                VARCHAR,
                NVARCHAR,
                LONGVARCHAR,
                LONGNVARCHAR -> StandardTypes.STRING_ARRAY;
            case TINYINT, SMALLINT, INTEGER -> StandardTypes.INT_ARRAY;
            case BIGINT -> StandardTypes.LONG_ARRAY;
            case REAL -> StandardTypes.FLOAT_ARRAY;
            case FLOAT, DOUBLE, NUMERIC, DECIMAL -> StandardTypes.DOUBLE_ARRAY;
            case BIT, BOOLEAN -> StandardTypes.BOOLEAN_ARRAY;
            // Unknown element types still produce an array type, but a generic object one.
            default -> StandardTypes.OBJECT_ARRAY;
          };
        }
      }
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to extract a sample with query : " + query, e);
    }
    return null;
  }

  /**
   * Guesses what would be a correct {@link IFieldType type} for a column storing vectors from a
   * list of primitive values.
   *
   * @param rawValues How values are returned by the {@link java.sql.ResultSet result set}, as a
   *     list of array raw values.
   * @return A guessed array type, to fill a single record, if type could be done.
   */
  @Nullable
  public static IFieldType guessTypeFromJsonValues(final Collection<String> rawValues) {
    final var typeStats = computeTypeStatistics(rawValues);
    // Empty stats mean every sampled array was empty or held only nulls.
    if (typeStats.isEmpty()) {
      return null;
    }
    return selectType(typeStats);
  }

  /**
   * Creates a query to get a sample of a column.
   *
   * @param sqlFlavor The product-specific flavor of the database.
   * @param tableId The table id of the table containing the column to inspect.
   * @param columnName The name of the column to inspect.
   * @return The query to execute.
   */
  private static String buildDiscoveryQuery(
      final IJdbcFlavor sqlFlavor, final SqlTableId tableId, final String columnName) {
    final ISqlDialect sqlDialect = sqlFlavor.sqlDialect();
    final StringBuilder builder = new StringBuilder(sqlDialect.selectKeyword());
    // The limit goes before or after the rest of the query depending on the dialect, so the clause
    // is placed in one of two spots.
    if (sqlDialect.resultLimitPosition().equals(ISqlDialect.ResultLimitPosition.BEFORE_FROM)) {
      builder.append(limitClause(sqlDialect)).append(sqlDialect.whiteSpace());
    }
    builder
        .append(sqlDialect.quoteIdentifier(columnName))
        .append(sqlDialect.asKeyword())
        .append(VECTOR_COLUMN_ALIAS)
        .append(sqlDialect.whiteSpace())
        .append(sqlDialect.fromKeyword())
        .append(sqlDialect.fullyQualifiedTableName(tableId))
        .append(sqlDialect.whereKeyword())
        .append(
            SqlGenerationUtil.applySqlDialectSingleFieldFunction(
                sqlDialect::isNotNull, sqlDialect.quoteIdentifier(columnName)));
    if (sqlDialect.resultLimitPosition().equals(ISqlDialect.ResultLimitPosition.QUERY_END)) {
      builder.append(sqlDialect.whiteSpace()).append(limitClause(sqlDialect));
    }
    return builder.toString();
  }

  private static String limitClause(final ISqlDialect sqlDialect) {
    return sqlDialect.limitKeyword() + sqlDialect.whiteSpace() + SAMPLING_ROW_COUNT;
  }

  /**
   * Choose a type from the discovered values options.
   *
   * @param typeStats Type statistics of array content.
   * @return The discovered vector type to fill a single record.
   */
  @Nullable
  private static IFieldType selectType(final Map<ExtendedContentType, Long> typeStats) {
    // The checks below go in priority order: objects, then strings, then floats, then integers.
    // Mixed integers and floats give DOUBLE_ARRAY.
    final boolean hasObjects =
        typeStats.keySet().stream().anyMatch(ExtendedContentType.OBJECT::equals);
    final boolean hasStrings =
        typeStats.keySet().stream().anyMatch(ExtendedContentType.STRING::equals);
    final boolean hasIntegers =
        typeStats.keySet().stream()
            .anyMatch(Set.of(ExtendedContentType.INTEGER, ExtendedContentType.LONG)::contains);
    final boolean hasFloats =
        typeStats.keySet().stream()
            .anyMatch(Set.of(ExtendedContentType.FLOAT, ExtendedContentType.DOUBLE)::contains);
    if (hasObjects) {
      // We cannot process arrays including objects
      return null;
    }
    if (hasStrings) {
      if (!hasIntegers && !hasFloats) {
        // If all elements are strings, then the vector is a sequence of string-compatible items
        return StandardTypes.STRING_ARRAY;
      } else {
        // If at least one appears that is not a string, then we must store an object vector
        return StandardTypes.OBJECT_ARRAY;
      }
    } else if (hasFloats) {
      return StandardTypes.DOUBLE_ARRAY;
    } else if (hasIntegers) {
      return StandardTypes.LONG_ARRAY;
    } else {
      // Unreachable when the stats are non-empty, because every key is OBJECT, STRING, LONG or
      // DOUBLE.
      throw new IllegalStateException(
          "Broken logic: cannot decide the type of the array items. Stats: " + typeStats);
    }
  }

  /**
   * Computes the various type counters for the values of an array column.
   *
   * @param values Values discovered from the sample.
   * @return Type statistics.
   */
  private static Map<ExtendedContentType, Long> computeTypeStatistics(
      final Collection<String> values) {
    // Nulls are dropped before the item limit, so they do not use up the SAMPLING_ITEM_COUNT
    // budget.
    return values.stream()
        .flatMap(
            value -> Arrays.stream((Object[]) IResultSetReader.deserialize(value, Object.class))
            // Object.class guessed by jackson: we then have to deduce the internal types found.
            )
        .filter(Objects::nonNull)
        .limit(SAMPLING_ITEM_COUNT)
        .collect(
            Collectors.groupingBy(JdbcArrayTypeDiscoverer::classToArrayType, Collectors.counting()));
  }

  /**
   * @return the array type the given object is storable as.
   */
  private static ExtendedContentType classToArrayType(final Object value) {
    // Matches on the exact class, so subclasses of a mapped class map to OBJECT.
    return CLASS_TO_ARRAY_TYPES.getOrDefault(value.getClass(), ExtendedContentType.OBJECT);
  }
}

/*
 * Chooses the single-column reader that decodes a JDBC result column into a requested local Java
 * type. A static table maps each pair of JDBC column type and local data class to a reader
 * factory. Each provider instance copies that table and then adds the flavor's custom mapping on
 * top, so a flavor entry with the same key replaces the default one. resolveBaseReader looks up
 * the pair for one column and calls the matching factory with the column index. When no pair
 * matches, it falls back to a generic object reader.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import static java.sql.JDBCType.*;

import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.BooleanResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DateResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DateTimeResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DoubleFromDecimalResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DoubleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.FloatResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.IntFromLongResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.IntResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonDoubleArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonFloatArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonIntArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonLongArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonObjectArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.LongFromDecimalResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.LongFromDoubleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.LongResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NativeDoubleArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NativeFloatArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NativeIntArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NativeLongArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.NativeObjectArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ObjectResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.StringResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.TimeResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.TimestampToInstantResultSetReader;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.type.IFieldType;
import com.syvirel.fwk.impl.Pair;

import java.sql.JDBCType;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class JdbcBaseResultSetReaderProvider {

  /**
   * Shared default table, filled once in the static initializer and afterwards only copied into
   * instances. The key combines the column type and the requested class, so one SQL type can lead
   * to several readers: a BIGINT column yields a long, double or int reader depending on the class
   * asked for.
   */
  private static final ConcurrentMap<Pair<JDBCType, Class<?>>, BaseResultSetReaderFactory>
      DEFAULT_READERS = new ConcurrentHashMap<>();

  static {
    // Each factory takes only the column index. Both BIT and BOOLEAN columns read into a boolean.
    DEFAULT_READERS.put(new Pair<>(BIT, boolean.class), BooleanResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(BOOLEAN, boolean.class), BooleanResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(TINYINT, int.class), IntResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(SMALLINT, int.class), IntResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(INTEGER, int.class), IntResultSetReader::new);
    // An INTEGER column requested as long uses the long reader rather than the int reader.
    DEFAULT_READERS.put(new Pair<>(INTEGER, long.class), LongResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(BIGINT, long.class), LongResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(BIGINT, double.class), DoubleResultSetReader::new);
    // A BIGINT column requested as int uses IntFromLongResultSetReader, not IntResultSetReader.
    DEFAULT_READERS.put(new Pair<>(BIGINT, int.class), IntFromLongResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(DOUBLE, double.class), DoubleResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(DOUBLE, long.class), LongFromDoubleResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(DOUBLE, float.class), FloatResultSetReader::new);
    // DECIMAL and NUMERIC use decimal-specific readers for double. Only NUMERIC also has a long
    // entry, so a DECIMAL column requested as long finds no match and falls back to the object
    // reader.
    DEFAULT_READERS.put(new Pair<>(DECIMAL, double.class), DoubleFromDecimalResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(NUMERIC, double.class), DoubleFromDecimalResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(NUMERIC, long.class), LongFromDecimalResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(FLOAT, float.class), FloatResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(FLOAT, double.class), DoubleResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(REAL, float.class), FloatResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(REAL, double.class), DoubleResultSetReader::new);
    // Every character column type listed here maps to String through the same reader.
    DEFAULT_READERS.put(new Pair<>(CHAR, String.class), StringResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(CHAR, String.class), StringResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(NCHAR, String.class), StringResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(VARCHAR, String.class), StringResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(NVARCHAR, String.class), StringResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(LONGVARCHAR, String.class), StringResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(LONGNVARCHAR, String.class), StringResultSetReader::new);
    // TIMESTAMP can be read as either LocalDateTime or Instant. TIMESTAMP_WITH_TIMEZONE has only
    // an Instant entry, so requesting LocalDateTime from it falls back to the object reader.
    DEFAULT_READERS.put(new Pair<>(DATE, LocalDate.class), DateResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(TIME, LocalTime.class), TimeResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(TIMESTAMP, LocalDateTime.class), DateTimeResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(TIMESTAMP, Instant.class), TimestampToInstantResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(TIMESTAMP_WITH_TIMEZONE, Instant.class), TimestampToInstantResultSetReader::new);
    // SQL ARRAY columns use native array readers chosen by the requested array class.
    DEFAULT_READERS.put(new Pair<>(ARRAY, int[].class), NativeIntArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(ARRAY, long[].class), NativeLongArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(ARRAY, double[].class), NativeDoubleArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(ARRAY, float[].class), NativeFloatArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(ARRAY, String[].class), NativeObjectArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(ARRAY, boolean[].class), NativeObjectArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(ARRAY, Object[].class), NativeObjectArrayResultSetReader::new);

    // For text columns, the requested class decides the reader. For example, VARCHAR with
    // String.class gets StringResultSetReader, while VARCHAR with String[].class gets a JSON array
    // reader. CHAR, NCHAR and LONGNVARCHAR have no array entries.
    DEFAULT_READERS.put(new Pair<>(LONGVARCHAR, int[].class), JsonIntArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(LONGVARCHAR, long[].class), JsonLongArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(LONGVARCHAR, double[].class), JsonDoubleArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(LONGVARCHAR, float[].class), JsonFloatArrayResultSetReader::new);
    // The JSON object-array reader also needs an element class, so a lambda adapts it to the
    // one-argument factory shape. String[] passes String.class, boolean[] passes Boolean.class and
    // Object[] passes Object.class.
    DEFAULT_READERS.put(new Pair<>(LONGVARCHAR, String[].class), (index) -> new JsonObjectArrayResultSetReader(index, String.class));
    DEFAULT_READERS.put(new Pair<>(LONGVARCHAR, boolean[].class), (index) -> new JsonObjectArrayResultSetReader(index, Boolean.class));
    DEFAULT_READERS.put(new Pair<>(LONGVARCHAR, Object[].class), (index) -> new JsonObjectArrayResultSetReader(index, Object.class));
    DEFAULT_READERS.put(new Pair<>(VARCHAR, int[].class), JsonIntArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(VARCHAR, long[].class), JsonLongArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(VARCHAR, double[].class), JsonDoubleArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(VARCHAR, float[].class), JsonFloatArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(VARCHAR, String[].class), (index) -> new JsonObjectArrayResultSetReader(index, String.class));
    DEFAULT_READERS.put(new Pair<>(VARCHAR, boolean[].class), (index) -> new JsonObjectArrayResultSetReader(index, Boolean.class));
    DEFAULT_READERS.put(new Pair<>(VARCHAR, Object[].class), (index) -> new JsonObjectArrayResultSetReader(index, Object.class));
    DEFAULT_READERS.put(new Pair<>(NVARCHAR, int[].class), JsonIntArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(NVARCHAR, long[].class), JsonLongArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(NVARCHAR, double[].class), JsonDoubleArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(NVARCHAR, float[].class), JsonFloatArrayResultSetReader::new);
    DEFAULT_READERS.put(new Pair<>(NVARCHAR, String[].class), (index) -> new JsonObjectArrayResultSetReader(index, String.class));
    DEFAULT_READERS.put(new Pair<>(NVARCHAR, boolean[].class), (index) -> new JsonObjectArrayResultSetReader(index, Boolean.class));
    DEFAULT_READERS.put(new Pair<>(NVARCHAR, Object[].class), (index) -> new JsonObjectArrayResultSetReader(index, Object.class));

  }

  /**
   * Per-instance copy, so one flavor's overrides stay out of the shared defaults and out of other
   * providers.
   */
  private final ConcurrentMap<Pair<JDBCType, Class<?>>, BaseResultSetReaderFactory> readersMapping =
      new ConcurrentHashMap<>();

  /**
   * Defaults are copied first and the flavor mapping second, so the flavor's factory wins for any
   * key present in both. ConcurrentHashMap rejects null keys and values, so the flavor mapping
   * must contain neither.
   */
  JdbcBaseResultSetReaderProvider(final IJdbcFlavor jdbcFlavor) {
    this.readersMapping.putAll(DEFAULT_READERS);
    this.readersMapping.putAll(jdbcFlavor.customReaderMapping());
  }

  /**
   * Builds the key from the column's JDBC type and the local type's data class and passes the
   * index to the factory unchanged. Matching is exact on the class: a local type whose data class
   * is Integer.class does not match the int.class entries and ends up with the object reader.
   */
  public ASingleResultSetReader resolveBaseReader(final ExternalFieldDescriptor externalFieldDesc, final IFieldType localType, final int index) {
    final BaseResultSetReaderFactory readerProvider =
        this.readersMapping.get(new Pair<>(externalFieldDesc.getJdbcType(), localType.getDataClass()));
    // An unknown pair falls back to an object reader at the same index instead of failing.
    if (null == readerProvider) {
      return new ObjectResultSetReader(index);
    }
    return readerProvider.apply(index);
  }
}

package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** A class that groups the various conversion methods between the different sql models. */
public class SqlQueryUtil {

  /**
   * Built once when the class is loaded and shared; the provider itself holds no state.
   */
  public static final ConstantSqlExpressionProvider MIN_EXPRESSION_PROVIDER =
      getMinExpressionProvider();

  /** Logger. */
  private static final Logger LOGGER = Logger.getLogger(SqlQueryUtil.class.getSimpleName());

  private SqlQueryUtil() {
  }

  /**
   * Returns the key fields of a {@link ISqlDataTable} as {@link SqlTableColumn} objects.
   *
   * @param table the {@link ISqlDataTable} to query for keys.
   * @return The list of the key fields of {@code table} as {@link SqlTableColumn} objects.
   */
  public static List<SqlTableColumn> resolveKeyColumns(ISqlDataTable table) {
    // Throws UnsupportedOperationException if any key field is not a single-column description, so
    // multi-column keys are rejected here.
    return table.getKeyFields().stream().map(k -> toSqlTableColumn(table, k))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Supplies the {@link ConstantSqlExpressionProvider} that returns the aggregation expression
   * corresponding to the minimum function.
   *
   * @return the function defined by the {@code sqlDialect}, wrapping an expression based on the
   *     {@code attribute} join to the view (MIN("attribute")).
   */
  private static ConstantSqlExpressionProvider getMinExpressionProvider() {
    return (fields, sqlDialect) -> {
      // Only the first field is used; an empty field list throws IndexOutOfBoundsException, and
      // any extra fields are ignored.
      final String sqlField = SqlGenerationUtil.toSql(sqlDialect, fields.get(0));
      return SqlGenerationUtil.applySqlDialectSingleFieldFunction(sqlDialect::minFunction, sqlField);
    };
  }

  private static SqlTableColumn toSqlTableColumn(
      ISqlDataTable table, ISqlFieldDescription fieldDescription) {
    if (!(fieldDescription instanceof ISingleColumnFieldDescription)) {
      // Keys spanning several columns cannot be expressed as one SqlTableColumn, so they fail
      // here.
      throw new UnsupportedOperationException(
          "Multi field keys are not supported : " + fieldDescription);
    }
    return SqlTableColumn.of(
        table,
        (ISingleColumnFieldDescription) fieldDescription);
  }

  /**
   * This is declared before IS_VECTOR_TABLE_FIELD so that it is initialized first, since static
   * fields initialize in textual order.
   */
  private static final Predicate<SqlQueryTableField> IS_VECTOR_TABLE_SQL_TABLE_FIELD =
      f -> ISqlDataTable.IS_UNNESTED_VECTOR_DATA_TABLE.test(f.getTableColumn().getTable());

  /**
   * A predicate which tests whether an {@link ISqlField} is a field of an unnested vector table.
   */
  public static final Predicate<ISqlField> IS_VECTOR_TABLE_FIELD = f -> {
    // Only table-backed fields can belong to an unnested vector table; any other ISqlField gives
    // false.
    if (f instanceof SqlQueryTableField) {
      return IS_VECTOR_TABLE_SQL_TABLE_FIELD.test((SqlQueryTableField) f);
    }
    return false;
  };

  /**
   * A predicate which tests whether a {@link SqlSelectionField} has an unnested vector field as its
   * operand.
   */
  public static final Predicate<SqlSelectionField> IS_UNNESTED_SELECTION_FIELD = selectionField -> {
    // A true result from the vector-table test makes the casts below valid: the field is a
    // SqlQueryTableField whose table is the unnested vector table type.
    if (IS_VECTOR_TABLE_FIELD.negate().test(selectionField.getField())) {
      return false;
    }
    final SqlQueryTableField queryTableField = (SqlQueryTableField) selectionField.getField();
    final SqlTableColumn tableColumn = queryTableField.getTableColumn();
    final SqlUnnestedVectorDataTable unnestedVectorDataTable =
        (SqlUnnestedVectorDataTable) tableColumn.getTable();
    // A field of the unnested table matches only if its external column is one of the table's
    // unnested columns; other columns of that table give false.
    return unnestedVectorDataTable.getUnnestedColumns().stream().anyMatch(
        unnestedColumn -> tableColumn.getExternalColumn().equals(unnestedColumn.getExternalColumn())
    );
  };

  /**
   * Executes a {@link Consumer} over a {@link ResultSet}. The {@link ResultSet} is closed after the
   * consumer is called.
   * <p>Warning: The {@link ResultSet} needs to be used as an argument. Not using it can cause some
   * issues. It cannot be returned, because it will be closed when the method is finished.
   *
   * @param resultSet {@link ResultSet} to consume.
   * @param consumer an arbitrary {@link Consumer}.
   */
  public static void consumeResultSet(ResultSet resultSet, Consumer<ResultSet> consumer) {
    try {
      // The result set is closed in the finally block even if the consumer throws, and the
      // consumer's exception still propagates.
      consumer.accept(resultSet);
    } finally {
      closeResultSet(resultSet);
    }
  }

  /**
   * Closes the {@link ResultSet}.
   *
   * @param resultSet the {@link ResultSet} to close.
   */
  public static void closeResultSet(ResultSet resultSet) {
    try {
      // Null and already-closed result sets are skipped, so calling this twice is harmless.
      if (resultSet != null && !resultSet.isClosed()) {
        resultSet.close();
      }
    } catch (SQLException e) {
      // A failure to close is only logged and never thrown, so it cannot hide an exception from
      // the consumer.
      LOGGER.log(Level.WARNING, "Failed to close a SQL ResultSet", e);
    }
  }
}

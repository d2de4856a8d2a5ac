/*
 * Builds a SqlDataTable description of one database table from JDBC metadata. fromTableId rejects
 * ids with a null catalog or schema, reads the columns and then the primary keys, each over its
 * own connection, checks that every key names a discovered column, and assembles the table with an
 * external table reference bound to the flavor's dialect. For each column, its JDBC metadata
 * becomes an ExternalFieldDescriptor, which the flavor's type matcher maps to a local field type;
 * fields may then be auto-vectorized when the settings support it. The static listTables groups
 * every visible table id by catalog, then by schema.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.Vectorizer;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.type.IFieldType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Discoverer for JDBC tables.
 *
 */
public class JdbcDiscoverer {

    /**
     * Column labels defined by JDBC for the result sets of DatabaseMetaData.getColumns and
     * getPrimaryKeys.
     */
    private static final String COLUMN_NAME_COLUMN = "COLUMN_NAME";
	private static final String INT_TYPE_COLUMN = "DATA_TYPE";
    private static final String TYPE_NAME_COLUMN = "TYPE_NAME";
    private static final String NULLABLE_COLUMN = "NULLABLE";
    private static final String PRECISION_COLUMN = "COLUMN_SIZE";
    private static final String SCALE_COLUMN = "DECIMAL_DIGITS";
    /**
     * Column labels defined by JDBC for the result set of DatabaseMetaData.getTables.
     */
    private static final String DATABASE_NAME_COLUMN = "TABLE_CAT";
    private static final String SCHEMA_NAME_COLUMN = "TABLE_SCHEM";
    private static final String TABLE_NAME_COLUMN = "TABLE_NAME";

    private final IJdbcConfiguration config;

    private final IJdbcFlavor jdbcFlavor;

    /**
     * Constructor.
     *
     * @param config
     */
    public JdbcDiscoverer(final IJdbcConfiguration config) {
        this.config = config;
        // The flavor supplies both the SQL dialect, used to escape identifiers and to bind the
        // external table, and the type matcher applied to each column.
        this.jdbcFlavor = config.getSqlFlavor();
    }

    /**
     * Create a {@link SqlDataTable data table} from a full table name.
     *
     * @param tableId name of the table to discover
     * @return a discovered table
     */
    public SqlDataTable fromTableId(final SqlTableId tableId) {
        // Both checks run before any connection is opened. A null catalog or schema would tell
        // getColumns not to narrow by that level, so columns of same-named tables elsewhere could
        // be mixed in.
        requireExplicitCatalog(tableId);
        requireExplicitSchema(tableId);

        final String tableName = tableId.getTableName();
        try {
            // Fields are read first: a missing or column-less table throws here, so the primary
            // key query is never issued for it.
            final List<ISqlFieldDescription> fields = collectFields(tableId);
            final List<String> keyFields = collectKeyFields(tableId);

            checkKeyFields(fields, keyFields);

            return SqlDataTable
                    .builder()
                    .name(tableName)
                    .fields(fields)
                    .keyFieldNames(keyFields)
                    .externalTable(NamedExternalTable.of(tableId, this.jdbcFlavor.sqlDialect()))
                    .build();
        } catch (final SQLException e) {
            // Only SQLException from column reading reaches this catch, because collectKeyFields
            // wraps its own; the IllegalArgumentException for an unknown table passes through
            // unchanged.
            throw new IxdaRoRuntimeException("Failed to discover table " + tableName, e);
        }
    }

    /**
     * Identifies the fields of a given table.
     *
     * @param tableId the full table name
     * @return the list of fields
     * @throws SQLException
     */
    private List<ISqlFieldDescription> collectFields(final SqlTableId tableId) throws SQLException {
        final List<ISqlFieldDescription> fields = listAllTableFields(tableId);
        // An empty column list cannot tell an empty table from a missing one, so every table is
        // listed over a second connection to choose the error.
        if (fields.isEmpty()) {
            try (final Connection connection = this.config.openConnection()) {
                final Map<String, Map<String, List<SqlTableId>>> allTables = listTables(connection.getMetaData());

                if (hasTable(allTables, tableId)) {
                    throw new IxdaRoRuntimeException("Invalid table with no column: " + tableId);
                } else {
                    throw new IllegalArgumentException("Table " + tableId + " not found");
                }
            }
        } else {
            // Vectorization runs only when the settings implement the emulated vector interface.
            // It receives the same list that is returned afterwards.
            if (this.config.getSettings() instanceof IDirectQueryEmulatedVectorSettings) {
                Vectorizer.autoVectorizeFieldsIfEnabled(fields, (IDirectQueryEmulatedVectorSettings) this.config.getSettings());
            }

            return fields;
        }
    }

    private List<ISqlFieldDescription> listAllTableFields(final SqlTableId tableId) throws SQLException {
        final String tableName = tableId.getTableName();
        // getColumns treats schema and table names as LIKE patterns, where underscore and percent
        // are wildcards, so the dialect turns them into patterns; the catalog is passed as an
        // exact name. For example, an unescaped table name "a_b" would also match "axb".
        final String schemaPattern = this.jdbcFlavor.sqlDialect().identifierAsPattern(tableId.getSchema());
        final String tablePattern = this.jdbcFlavor.sqlDialect().identifierAsPattern(tableName);

        // The null column pattern selects every column. JDBC orders these rows by catalog, schema,
        // table and ordinal position, so fields keep the table's column order. Connection and
        // result set close on every exit, including exceptions.
        try (final Connection connection = this.config.openConnection(); final ResultSet columns = connection.getMetaData().getColumns(
                tableId.getCatalog(),
                schemaPattern,
                tablePattern,
                null)) {
            final List<ISqlFieldDescription> fields = new ArrayList<>();
            while (columns.next()) {
                final String name = columns.getString(COLUMN_NAME_COLUMN);
                final ExternalFieldDescriptor externalFieldType = resolveTypeFromCatalog(columns);
                // The matcher also receives the configuration, table id and column name, so the
                // local type can depend on where the column lives, not only on its JDBC type.
                final IFieldType fieldType = this.jdbcFlavor.jdbcTypeMatcher().matchType(
                        externalFieldType,
                        this.config,
                        tableId,
                        name);

                final ISqlFieldDescription field = SingleColumnFieldDescription
                        .builder()
                        .tableName(tableName)
                        .name(name)
                        .externalColumn(new JdbcExternalColumn(name, externalFieldType))
                        .type(fieldType)
                        .build();
                fields.add(field);
            }
            return fields;
        }
    }

    /**
     * Identifies the key fields of a given table.
     *
     * @param tableId the full table name
     * @return the list of key fields
     */
    private List<String> collectKeyFields(final SqlTableId tableId) {
        // getPrimaryKeys takes exact names, not patterns, so no escaping is done here. A table
        // without a primary key yields an empty list, and JDBC orders rows by column name rather
        // than by key sequence.
        try (final Connection connection = this.config.openConnection(); final ResultSet columns = connection
                .getMetaData()
                .getPrimaryKeys(tableId.getCatalog(), tableId.getSchema(), tableId.getTableName())) {
            final List<String> fields = new ArrayList<>();
            while (columns.next()) {
                final String name = columns.getString(COLUMN_NAME_COLUMN);
                fields.add(name);
            }
            return fields;
        } catch (final SQLException e) {
            // Wrapped here, so this failure reaches fromTableId as a runtime exception instead of
            // entering its SQLException catch.
            throw new IxdaRoRuntimeException("Cannot read primary keys of table " + tableId, e);
        }
    }

    @SuppressWarnings("MapGetOrDefaultForEmptyDefault")
    static boolean hasTable(final Map<String, Map<String, List<SqlTableId>>> tables, final SqlTableId tableId) {
        // Each missing level falls back to an empty value: an unknown catalog gives an empty map,
        // an unknown schema an empty list, and the result is false. For ("db", "s", "t"), the
        // result is true only if the list under "db" then "s" contains an id equal to it.
        return tables
                .getOrDefault(
                        tableId.getCatalog(),
                        Map.of())
                .getOrDefault(
                        tableId.getSchema(),
                        Collections.emptyList())
                .contains(tableId);
    }

    /**
     * Collects all the tables found in the database.
     *
     * @param config JDBC configuration
     * @return the table ids grouped by catalog, then by schema
     */
    public static Map<String, Map<String, List<SqlTableId>>> listTables(final IJdbcConfiguration config) {
        // Opens and closes its own connection. A failure while connecting or getting the metadata
        // becomes IllegalStateException, while a failure while reading tables surfaces as
        // IxdaRoRuntimeException from the overload.
        try (final Connection connection = config.openConnection()) {
            final DatabaseMetaData metaData = connection.getMetaData();
            return listTables(metaData);
        } catch (final SQLException e) {
            throw new IllegalStateException("Cannot access table metadata", e);
        }
    }

    /**
     * Collects all the tables found in the database.
     *
     * @param metaData access to the JDBC metadata
     * @return the table ids grouped by catalog, then by schema
     */
    private static Map<String, Map<String, List<SqlTableId>>> listTables(final DatabaseMetaData metaData) {
        final List<SqlTableId> tableIds = new ArrayList<>();
        // Four nulls select tables of every type in every catalog and schema the driver exposes.
        try (final ResultSet resultSet = metaData.getTables(null, null, null, null)) {
            while (resultSet.next()) {
                final String database = resultSet.getString(DATABASE_NAME_COLUMN);
                final String schema = resultSet.getString(SCHEMA_NAME_COLUMN);
                final String table = resultSet.getString(TABLE_NAME_COLUMN);
                tableIds.add(new SqlTableId(database, schema, table));
            }

            return tableIds
                    .stream()
                    .collect(groupingByNullableCatalog());
        } catch (final SQLException e) {
            throw new IxdaRoRuntimeException("Cannot discover tables", e);
        }
    }

    private static Collector<SqlTableId, ?, Map<String, Map<String, List<SqlTableId>>>> groupingByNullableCatalog() {
        // Keys by catalog; each id first becomes a one-entry map from its schema to a one-element
        // list, and colliding catalogs are merged. Example: (c,s,t1), (c,s,t2), (c,u,t3) give
        // {c={s=[t1,t2], u=[t3]}}. Null catalogs and schemas are kept as keys.
        return Collectors.toMap(
                SqlTableId::getCatalog,
                s -> {
                    final Map<String, List<SqlTableId>> newElement = new HashMap<>();
                    newElement.put(s.getSchema(), List.of(s));
                    return newElement;
                },
                (oldMap, newElement) -> {
                    // Copied so that neither map passed to the merge is modified.
                    final Map<String, List<SqlTableId>> newMap = new HashMap<>(oldMap);
                    // The second argument always comes from the value mapper above, so it holds
                    // exactly one schema entry.
                    final String newElementSchema = newElement.keySet().iterator().next();

                    if (oldMap.containsKey(newElementSchema)) {
                        // A fresh list is needed because the lists built by List.of are immutable.
                        final List<SqlTableId> newList = new ArrayList<>();
                        newList.addAll(oldMap.get(newElementSchema));
                        newList.addAll(newElement.get(newElementSchema));
                        newMap.put(newElementSchema, newList);
                    } else {
                        newMap.putAll(newElement);
                    }

                    return newMap;
                });
    }

    private static void checkKeyFields(final List<? extends ISqlFieldDescription> fields, final List<String> keyFields) {
        // Every key must equal some field name exactly, with case-sensitive comparison. An empty
        // key list passes, and the message lists all keys and all field names, not only the
        // missing ones.
        if (keyFields.stream().anyMatch(keyField -> fields
                .stream()
                .noneMatch(field -> field.getName().equals(keyField)))) {
            throw new IllegalStateException("Some keys are not present in the fields list. "
                    + "Keys: " + keyFields
                    + " not in " + fields
                    .stream()
                    .map(IDataTableField::getName)
                    .collect(Collectors.toUnmodifiableList()));
        }
    }

    private static void requireExplicitCatalog(final SqlTableId tableId) {
        final String catalog = tableId.getCatalog();
        if (catalog == null) {
            throw new IllegalArgumentException("Catalog in " + tableId + " must not be null");
        }
    }

    private static void requireExplicitSchema(final SqlTableId tableId) {
        final String catalog = tableId.getSchema();
        if (catalog == null) {
            throw new IllegalArgumentException("Schema in " + tableId + " must not be null");
        }
    }

    /**
     * Reads the current row, so it must be called only after next() returned true.
     */
    private static ExternalFieldDescriptor resolveTypeFromCatalog(final ResultSet resultSet) throws SQLException {
        final int typeInt = resultSet.getInt(INT_TYPE_COLUMN);
        final String typeName = resultSet.getString(TYPE_NAME_COLUMN);
        // NULLABLE is an integer code: 0 (columnNoNulls) reads as false and 1 (columnNullable) as
        // true.
        final boolean nullable = resultSet.getBoolean(NULLABLE_COLUMN);
        final int precision = resultSet.getInt(PRECISION_COLUMN);
        // getInt returns 0 when COLUMN_SIZE or DECIMAL_DIGITS is SQL NULL, for example for types
        // where scale does not apply.
        final int scale = resultSet.getInt(SCALE_COLUMN);

        // JDBCType.valueOf throws IllegalArgumentException for a code that is not one of the
        // java.sql.Types constants.
        final JDBCType jdbcType = JDBCType.valueOf(typeInt);
        return new ExternalFieldDescriptor(jdbcType, typeName, precision, scale, nullable);
    }
}

package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An adapter layer to link query column references to fields in a result set. After generating a
 * query from a runnable query where models are defined, each field (either dimension coordinate or
 * measure transformation) is associated to one or many columns in the result set.
 */
public class ResultSetAdapter {

    /**
     * Shared message for failures while reading the result set's metadata.
     */
    private static final String SQL_ERROR = "Failed to read result set";

    /** ResultSet object being wrapped by this reader. */
    private final ResultSet resultSet;

    protected final IResultSetReaderFactory readerFactory;

    /**
     * Metadata of result set at class instantiation time. Metadata are transferred from the
     * underlying result set into the wrapper: the wrapper will base on those fields to link
     * references to columns to {@link IResultSetReader}.
     */
    private final ResultSetMetaData metaData;

    /**
     * Maps the indexes of columns within metadata to their respective SQL reference.
     *
     * @see ResultSetAdapter#resolveResultSetMapping(ResultSetMetaData)
     */
    private final Map<SanitizedColumnIdentifier, Integer> resultSetMapping;

    /**
     * Create a {@link ResultSetAdapter} from a {@link ResultSet}.
     *
     * @param underlying resultSet on which we have to create readers
     */
    public ResultSetAdapter(ResultSet underlying, IResultSetReaderFactory readerFactory) {
        this.resultSet = underlying;
        this.readerFactory = readerFactory;
        this.metaData = initMetadata(underlying);
        // The mapping is computed once from the metadata, so every reader created later resolves
        // against the same column layout.
        this.resultSetMapping = resolveResultSetMapping(this.metaData);
    }

    /**
     * Initializes metadata for the wrapper thanks to the provided result set.
     *
     * @param result The result set to read metadata from.
     * @return The metadata to be used by the wrapper.
     */
    private static ResultSetMetaData initMetadata(ResultSet result) {
      try {
        return result.getMetaData();
      } catch (SQLException e) {
        throw new IxdaRoRuntimeException(SQL_ERROR, e);
      }
    }

    /**
     * Creates a mapping from column names to their respective index within the result set.
     *
     * @param metaData The metadata holding information on result set columns.
     * @return the created mapping
     */
    private static Map<SanitizedColumnIdentifier, Integer> resolveResultSetMapping(
            ResultSetMetaData metaData) {
        // Keys are sanitized column names; two columns with the same sanitized name collapse to
        // the last one's index.
        final Map<SanitizedColumnIdentifier, Integer> mapping = new HashMap<>();

        try {
            // JDBC metadata indexes run from 1 to the column count, e.g. 3 columns give indexes 1,
            // 2 and 3.
            for (int jdbcIndex = 1; jdbcIndex <= metaData.getColumnCount(); jdbcIndex++) {
                final String columnName = metaData.getColumnName(jdbcIndex);
                // Stored indexes are 0-based: JDBC column 1 is stored as 0, which is what readers
                // receive.
                mapping.put(
                        new SanitizedColumnIdentifier(columnName), jdbcIndex - 1);
            }
        } catch (SQLException e) {
            throw new IxdaRoRuntimeException(
                    "Could not resolve reference to index mappings for " + metaData, e);
        }
        // The returned mapping is immutable so readers cannot alter it after construction.
        return Map.copyOf(mapping);
    }

    /**
     * Creates a reader for a field presented in a {@link ResultSet}.
     *
     * @param columns List of column references on which to read a field. The size of the list is
     * equal to the number of columns on which the field is defined. If the size is 1, the field
     * is "primitive" (bean, dimension, aggregation) while it is "vectorized" (joined vectors for
     * instance) if size is more than 1.
     * @param fieldType Type of the field (before any potential conversion).
     * @param customResponseReaderCreator response reader creator if the field needs its specific one.
     * If provided it will be used to build readers for the provided columns. If null, the
     * {@link ResultSetAdapter} will generate a reader according to the type of field
     * @return the generated reader.
     */
    public IResultSetReader createReader(
            List<SanitizedColumnIdentifier> columns,
            IFieldType fieldType,
            @Nullable IResponseReaderCreator<List<Integer>> customResponseReaderCreator) {

        return getResultSetReaderFromReferences(
                this.metaData,
                this.resultSetMapping,
                columns,
                fieldType,
                customResponseReaderCreator);
    }

    /**
     * Creates a reader for the given column references, resolving their indexes with the provided
     * mapping.
     *
     * @see #createReader
     */
    protected IResultSetReader getResultSetReaderFromReferences(
            final ResultSetMetaData metaData,
            final Map<SanitizedColumnIdentifier, Integer> resultSetMapping,
            List<SanitizedColumnIdentifier> columnReferences,
            IFieldType type,
            @Nullable IResponseReaderCreator<List<Integer>> customReaderCreator) {

        // Indexes keep the order of the references, so a vectorized field's readers see columns in
        // the order requested.
        List<Integer> columnIndexes =
                columnReferences.stream()
                        .map(ref -> getColumnIndex(resultSetMapping, ref))
                        .collect(Collectors.toUnmodifiableList());

        return this.readerFactory.createReader(metaData, columnIndexes, type, customReaderCreator);
    }

    /**
     * Returns the column index for a column reference.
     *
     * @param resultSetMapping The mapping from column references to indexes.
     * @param columnReference The column reference to get index of.
     * @return The column index.
     */
    private int getColumnIndex(
            final Map<SanitizedColumnIdentifier, Integer> resultSetMapping,
            SanitizedColumnIdentifier columnReference) {
        final Integer index = resultSetMapping.get(columnReference);
        // A reference absent from the result set fails here rather than later at read time; the
        // message lists every known mapping to help diagnose the mismatch.
        if (index == null) {
            throw new IxdaRoRuntimeException(
                    "No ResultSet index for column reference " + columnReference + " in " + resultSetMapping);
        }
        return index;
    }

    /** Builds a result set wrapper from already resolved metadata and column mapping. */
    public ResultSetAdapter(
            ResultSet underlying, IResultSetReaderFactory readerFactory,
            ResultSetMetaData metaData, Map<SanitizedColumnIdentifier, Integer> resultSetMapping) {
        this.resultSet = underlying;
        this.readerFactory = readerFactory;
        this.metaData = metaData;
        this.resultSetMapping = resultSetMapping;
    }

    public ResultSet getUnderlying() {
        return resultSet;
    }
}

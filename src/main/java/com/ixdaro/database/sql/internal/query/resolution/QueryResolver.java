package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlUnnestedVectorDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Creates {@link QueryPart} models to query provided data.
 *
 * @see #resolve(UnifiedApiQuery)
 */
public class QueryResolver extends ASubResolver {
    private final FlatQuerySubResolver flatSubQueryResolver;
    private final ISingleMultiRowVectorAggQuerySubResolver simpleAggUnnestedResolver;
    private final CompositeAggQueryMultiRowSubVectorSubResolver compositeAggUnnestedResolver;
    private final SingleMultiRowVectorListQuerySubResolver singleMultiRowVectorListQuerySubResolver;
    private final CompositeListQueryMultiRowSubVectorResolver compositeListUnnestedResolver;

    /**
     * Constructor for {@link QueryResolver}.
     *
     * They will resolve each query / subquery depending on the given SQL flavor and schema.
     *
     * @param sqlFlavor      the SQL flavor in which we should build our queries.
     * @param entityResolver the provider of the schema we will build our queries.
     * @see ASubResolver#ASubResolver(ISqlFlavor, SqlDatabaseEntityResolver)
     */
    public QueryResolver(
            ISqlFlavor sqlFlavor,
            SqlDatabaseEntityResolver entityResolver
    ) {
        super(sqlFlavor, entityResolver);
        this.flatSubQueryResolver = new FlatQuerySubResolver(sqlFlavor, entityResolver);
        // The factorizing resolver is listed first, ahead of the default resolver, in the combined
        // resolver.
        this.simpleAggUnnestedResolver = CombinedSingleMultiRowVectorAggQuerySubResolver.combine(
                new FactorizingSimpleAggQueryResolver(sqlFlavor, entityResolver, flatSubQueryResolver),
                new DefaultSingleMultiRowVectorAggQuerySubResolver(sqlFlavor, entityResolver)
        );
        // Composite aggregation reuses the flat and single-vector resolvers for its sub-queries,
        // so those must be built first.
        this.compositeAggUnnestedResolver = new CompositeAggQueryMultiRowSubVectorSubResolver(
                sqlFlavor,
                entityResolver,
                flatSubQueryResolver,
                simpleAggUnnestedResolver
        );
        this.singleMultiRowVectorListQuerySubResolver = new SingleMultiRowVectorListQuerySubResolver(
                sqlFlavor,
                entityResolver
        );
        // Composite list queries reuse the single-vector list resolver, which is therefore built
        // before it.
        this.compositeListUnnestedResolver = new CompositeListQueryMultiRowSubVectorResolver(
                sqlFlavor,
                entityResolver,
                singleMultiRowVectorListQuerySubResolver
        );
    }

    /**
     * @return the {@link SqlDatabaseEntityResolver} used to build the queries
     */
    public SqlDatabaseEntityResolver getSchemaResolver() {
        return this.schemaResolver;
    }

    /**
     * Creates a {@link QueryPart} that queries the given {@link UnifiedApiQuery query}.
     *
     * When needed this method creates sub-queries to mimic the behaviour on multi row vector tables containing a different amount of elements.
     * <p>
     * In case the query to resolve is flat, meaning not querying multi row vector fields or tables, this method falls back to {@link FlatQuerySubResolver#resolve(UnifiedApiQuery)}.
     * </p>
     *
     * @param query the unified api {@link UnifiedApiQuery} to resolve
     * @return the corresponding {@link QueryPart}
     * @see FlatQuerySubResolver#resolve(UnifiedApiQuery)
     */
    public QueryPart resolve(UnifiedApiQuery query) {
        // Multi row vector tables are collected from both aggregated fields and selected fields;
        // duplicates collapse in the set.
        Set<SqlUnnestedVectorDataTable> multiRowVectorTables = getMultiRowVectorTables(query);
        if (multiRowVectorTables.isEmpty()) {
            // No multi row vector in the query, we can resolve the query without sub queries
            return this.flatSubQueryResolver.resolve(query);
        } else if (!sqlFlavor.sqlDialect().supportsMultiRowsVectors()) {
            // Reached only when the query does use a multi row vector table, so flat queries still
            // work on dialects without that support.
            throw new IxdaRoRuntimeException("This database does not support multi row vectors.");
        }
        // Use of multi row vectors detected
        return resolveQueryWithMultiRowVectorTable(
                query,
                multiRowVectorTables
        );
    }

    /**
     * List queries are those without aggregations; each branch picks a single-table resolver or a
     * composite one that builds sub-queries.
     */
    private QueryPart resolveQueryWithMultiRowVectorTable(UnifiedApiQuery query, Set<SqlUnnestedVectorDataTable> multiRowVectorTables) {
        if (isListQuery(query)) {
            // Non-empty is guaranteed by resolve, so size <= 1 means exactly one table; the single
            // resolver is used only when every queried field comes from that one vector table.
            if (multiRowVectorTables.size() <= 1 && !containsAggregationOnFlatModel(query) && !containsSelectionOnFlatModel(query)) {
                final SqlUnnestedVectorDataTable table = multiRowVectorTables.iterator().next();
                return this.singleMultiRowVectorListQuerySubResolver.resolve(query, table);
            } else {
                return this.compositeListUnnestedResolver.resolve(query, multiRowVectorTables);
            }
        } else {
            // Aggregation queries also take the single path when flat fields are only selected,
            // not aggregated; the simple resolver handles such selections.
            if (multiRowVectorTables.size() <= 1 && !containsAggregationOnFlatModel(query)) {
                final SqlUnnestedVectorDataTable table = multiRowVectorTables.iterator().next();
                return this.simpleAggUnnestedResolver.resolve(query, table);
            } else {
                return this.compositeAggUnnestedResolver.resolve(query, multiRowVectorTables);
            }
        }
    }

    private Set<SqlUnnestedVectorDataTable> getMultiRowVectorTables(UnifiedApiQuery query) {
        return Stream.concat(
                getTableUsedInAggregations(query),
                getTableOfSelectedFields(query)
        ).filter(
                SqlUnnestedVectorDataTable.class::isInstance
        ).map(
                SqlUnnestedVectorDataTable.class::cast
        ).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * True when any aggregation reads a column from a table that is not a multi row vector table.
     */
    private boolean containsAggregationOnFlatModel(UnifiedApiQuery query) {
        return getTableUsedInAggregations(query)
                .anyMatch(table -> !(table instanceof SqlUnnestedVectorDataTable));
    }

    /**
     * Each aggregated field name is turned into a join path from the base table, and the table at
     * the end of that path is returned; one table per field, possibly repeated.
     */
    private Stream<ISqlDataTable> getTableUsedInAggregations(UnifiedApiQuery query) {
        return query.getAggregations().stream()
                .map(IAggregatedElement::getFieldNames).flatMap(
                        Collection::stream
                )
                // skip the special field names that are not backed by a table column
                .filter(Predicate.not(fieldName -> "contributors".equals(fieldName)))
                .filter(Predicate.not(fieldName -> "update".equals(fieldName)))
                .map(exp -> DeprecatedDatabaseApi.createReachableFieldFrom(query.getBaseTableName(), exp))
                .map(ReachableField::getJoinPath)
                .map(joinPath -> this.schemaResolver.getTable(query.getBaseTableName(), joinPath));
    }

    private boolean containsSelectionOnFlatModel(UnifiedApiQuery query) {
        return getTableOfSelectedFields(query).anyMatch(
                Predicate.not(SqlUnnestedVectorDataTable.class::isInstance)
        );
    }

    /**
     * A selected field's path is used as the join path from the base table to find the table that
     * owns it.
     */
    private Stream<ISqlDataTable> getTableOfSelectedFields(UnifiedApiQuery query) {
        return query.getSelectionFields()
                .stream()
                .map(AliasedField::getFieldPath)
                .map(FieldPath::getPath)
                .map(
                        joinPath -> this.schemaResolver.getTable(query.getBaseTableName(), joinPath)
                );
    }

    /**
     * A query without aggregations only lists rows, so it is treated as a list query.
     */
    private static boolean isListQuery(final UnifiedApiQuery query) {
        return query.getAggregations().isEmpty();
    }
}

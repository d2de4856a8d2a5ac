package com.ixdaro.database.sql.internal.query.multi;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;
import com.ixdaro.database.commons.internal.query.QueryBuilderUtils;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.commons.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.google.common.collect.Lists;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Utility class for multi-step querying.
 *
 */
public class MultiStepQueryUtil {

    private MultiStepQueryUtil() {
    }

    /**
     * Resolve the clustering fields to be used for a particular query.
     *
     * <p>
     * If no group by field is provided, will return the clustering fields of the base table of the
     * query. If fields are provided in the group by clause, their clustering fields will be
     * returned.
     * </p>
     *
     * @param query   query to resolve the clustering fields for
     * @param version current data version
     */
    public static List<FieldPath> resolveClusteringFields(AggregateQuery query, ASqlDataVersion version) {
        // With no group-by, only the base table's own clustering fields are used, each as a field
        // path with an empty join path.
        if (query.getGroupByFields().isEmpty()) {
            return version.getEntityResolver().getTable(query.getBaseTable()).getClusteringFields()
                                .stream()
                                .map(clusteringField -> FieldPath.of(clusteringField))
                                .collect(Collectors.toUnmodifiableList());
        }

        // Every table on the way to a group-by field contributes its clustering fields, so a field
        // reached through two joins pulls in the base table, the first joined table and the
        // second; distinct() keeps a table shared by several group-by fields from being counted
        // twice.
        return query.getGroupByFields().stream()
                            .flatMap(field -> allParentPaths(field.getFieldPath().getPath()).stream())
                            .distinct()
                            .flatMap(join -> version.getEntityResolver().getTable(query.getBaseTable(), join)
                                                    .getClusteringFields().stream()
                                                    .map(field -> new FieldPath(join, field)))
                            .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns every prefix of the join path, shortest first and always starting with the empty
     * path: a path of joins a then b gives [empty, a, a.b].
     */
    private static List<JoinPath> allParentPaths(JoinPath joinPath) {
        var paths = new ArrayList<JoinPath>(List.of(JoinPath.empty()));
        for (var join : joinPath) {
            var previous = paths.get(paths.size() - 1);
            paths.add(previous.append(join));
        }
        return paths;
    }

    /**
     * Determine if a query should be split into multiple steps depending on its group by clause.
     */
    public static boolean needMultipleQueries(ASqlDataVersion version, AggregateQuery query) {
        // Only feeding queries are split, and only when at least one clustering field resolves;
        // otherwise the query runs in one step.
        return QueryUtil.isFeeding(query.getQueryTags())
                    && !MultiStepQueryUtil.resolveClusteringFields(query, version).isEmpty();
    }

    /**
     * Prepare the query responsible for fetching the distinct split field values for a particular query.
     */
    private static DistinctQuery preparePreQuery(
            IInternalDatabaseVersion version,
            AggregateQuery initialQuery,
            List<FieldPath> splitFieldPaths) {
        // Split fields are selected positionally, so each returned tuple lists values in the same
        // order as splitFieldPaths, which the slice conditions later rely on.
        final List<AliasedField> selectionFields = QueryBuilderUtils.toPositionalSelectionFields(splitFieldPaths);
        // The pre-query keeps the initial query's table, condition and tags, so it only finds
        // split values that the real query can reach.
        return version.getQueryManager()
                              .distinctQuery()
                              .forTable(initialQuery.getBaseTable())
                              .withCondition(initialQuery.getCondition())
                              .withAliasedFields(selectionFields)
                              .withQueryTags(initialQuery.getQueryTags())
                              .toQuery();
    }

    /**
     * Prepare the query responsible for fetching the distinct split field values for a particular query.
     */
    public static DistinctRunnableQuery preparePreQuery(
            IInternalDatabaseVersion version,
            AggregateRunnableQuery initialQuery,
            List<FieldPath> splitFieldPaths) {
        // No parameters are passed to the pre-query, but it shares the initial query's timeout.
        return new DistinctRunnableQuery(
                MultiStepQueryUtil.preparePreQuery(version, initialQuery.getQuery(), splitFieldPaths),
                Map.of(),
                initialQuery.getTimeout());
    }

    /**
     * Split a query into multiple sub-queries, each one restricted to a group of slicing tuples.
     *
     * @param baseSettings        The query runner settings
     * @param initialRunnableQuery The initial query without slicing condition
     * @param splitFieldPaths     the fields paths on which slicing is performed
     * @param slicingTuples       the slicing tuples
     */
    public static List<AggregateRunnableQuery> computeSubQueries(
            IDirectQueryBaseSettings baseSettings,
            AggregateRunnableQuery initialRunnableQuery,
            List<FieldPath> splitFieldPaths,
            List<List<Object>> slicingTuples) {
        // Each sub-query normally covers one slicing tuple; above this limit tuples are batched so
        // the count never exceeds it.
        final int maximumSubQueriesAllowed = baseSettings.maxSubQueriesAllowedInMultiStepsQuery();
        // if there are more slicingTuples than the maximum sub-queries allowed
        // then the tuples are partitioned into groups
        if (slicingTuples.size() > maximumSubQueriesAllowed) {
            // compute the minimal batch size keeping the number of sub-queries within the limit
            final int minimalBatchSize = (int) Math.ceil((double) slicingTuples.size() / (double) maximumSubQueriesAllowed);
            // Lists.partition returns views over slicingTuples, so that list must not change while
            // the sub-queries are built.
            final List<List<List<Object>>> sliceTupleGroups = Lists.partition(slicingTuples, minimalBatchSize);
            return sliceTupleGroups.stream()
                    .map(
                            slicingTupleGroup -> createQueryOnSlices(
                            initialRunnableQuery,
                            splitFieldPaths,
                            slicingTupleGroup))
                    .toList();
        } else {
            // An empty slicingTuples list yields no sub-queries at all.
            return slicingTuples.stream()
                    .map(
                            slicingTuple -> createQueryOnSlices(
                            initialRunnableQuery,
                            splitFieldPaths,
                            List.of(slicingTuple)))
                    .toList();
        }
    }

    /**
     * Returns a new Aggregate Query with a conjunction with a query condition to filter the field paths with their
     * attached slicing values.
     *
     * @param initialRunnableQuery An initial Aggregate Runnable Query that will be used to generate the new sub-queries.
     * @param splitFieldPaths  The field paths to slice on.
     * @param slicingTuples   The tuples values to slice on.
     * @return A new Aggregate Query with a conjunction with the
     *   original query condition to filter the given field paths on their values.
     */
    private static AggregateRunnableQuery createQueryOnSlices(
            AggregateRunnableQuery initialRunnableQuery,
            List<FieldPath> splitFieldPaths,
            List<List<Object>> slicingTuples) {

        // Checked first so a tuple of the wrong length fails with a clear message instead of an
        // index error while building conditions.
        checkSlicingTuples(splitFieldPaths, slicingTuples);
        final ICondition sliceCondition = computeSliceCondition(splitFieldPaths, slicingTuples);

        final AggregateQuery initialQuery = initialRunnableQuery.getQuery();

        final ICondition initialCondition = initialQuery.getCondition();

        // A true initial condition is dropped so the sub-query holds only the slice filter rather
        // than and(slice, true).
        ICondition newCondition = BaseConditions.isTrueCondition(initialCondition)
                ? sliceCondition
                : BaseConditions.and(sliceCondition, initialCondition);
        // copy all original parts of the query, but replace the condition
        AggregateQuery newQuery = initialQuery.toBuilder()
                .condition(newCondition)
                .build();

        // Only the condition changes; parameters, timeout, size tracker and heavy-load flag carry
        // over so every sub-query runs like the initial one.
        return new AggregateRunnableQuery(
                newQuery,
                initialRunnableQuery.getParameters(),
                initialRunnableQuery.getTimeout(),
                initialRunnableQuery.getSizeTracker(),
                initialRunnableQuery.isHeavyLoadQuery());
    }

    private static ICondition computeSliceCondition(List<FieldPath> splitFieldPaths, List<List<Object>> slicingTuples) {
        // A single split field allows a compact in/equal condition instead of an or of ands.
        if (splitFieldPaths.size() == 1) {
            FieldPath fieldPath = splitFieldPaths.get(0);
            return computeSliceConditionForAField(fieldPath, slicingTuples);
        }
        return computeSliceConditionForFields(splitFieldPaths, slicingTuples);
    }

    /**
     * Computes slice conditions by combining conditions of each fieldPath in a 'and' parameter.
     * It then combines each found condition in an 'or' condition.
     *
     * e.g. :
     * splitFieldPaths :
     *  - country
     *  - day
     * slicingTuples :
     *  - [France, 2023-12-01]
     *  - [FRANCE, 2023-12-02]
     *  the condition to be computed :
     *  `or(
     *      and(eq([country] 'France'), eq([day], '2023-12-01')),
     *      and(eq([country] 'FRANCE'), eq([day], '2023-12-02'))
     *  )`
     */
    private static ICondition computeSliceConditionForFields(List<FieldPath> splitFieldPaths, List<List<Object>> slicingTuples) {
        List<ICondition> sliceConditions = slicingTuples.stream()
                .map(slicingValues -> {
                    // Value i of a tuple pairs with split field i, so tuple order must match
                    // splitFieldPaths.
                    List<ICondition> tupleConditions = IntStream.range(0, splitFieldPaths.size())
                                    .mapToObj(i -> BaseConditions.equal(splitFieldPaths.get(i), slicingValues.get(i)))
                                    .collect(Collectors.toList());
                    return ConditionUtils.AndConditionMerger.INSTANCE.mergeConditions(tupleConditions);
                }).collect(Collectors.toList());
        return ConditionUtils.OrConditionMerger.INSTANCE.mergeConditions(sliceConditions);
    }

    /**
     * Computes slice conditions by combining values to include in a 'in' parameter.
     *
     * e.g. :
     * fieldPath :
     *  - country
     * slicingTuples :
     *  - [France]
     *  - [FRANCE]
     *  the condition to be computed :
     *  `in([country], France, FRANCE)`
     */
    private static ICondition computeSliceConditionForAField(FieldPath fieldPath, List<List<Object>> slicingTuples) {

        // Duplicate values collapse in the set, so [France], [France] gives one equal condition.
        // An empty tuple list would fail on next().
        final Set<Object> slicingValues = slicingTuples.stream()
                                                  .map(tuple -> tuple.get(0))
                                                  .collect(Collectors.toSet());
        // A single distinct value uses equal rather than an in with one element.
        if (slicingValues.size() > 1) {
            return BaseConditions.in(fieldPath, slicingValues);
        } else {
            return BaseConditions.equal(fieldPath, slicingValues.iterator().next());
        }
    }

    /**
     * Throws on the first tuple whose length differs from the number of split fields.
     */
    private static void checkSlicingTuples(List<FieldPath> splitFieldPaths, List<List<Object>> slicingTuples) {
        final int fieldPathSize = splitFieldPaths.size();
        slicingTuples.forEach(slicingValues -> {
            if (fieldPathSize != slicingValues.size()) {
                throw new IxdaRoRuntimeException(
                        "Split field paths and slicing values should have the same length :"
                                + " fieldPaths= " + splitFieldPaths + " slicingValues= " + slicingValues);
            }
        });
    }

}

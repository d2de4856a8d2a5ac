package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.database.sql.internal.reagg.impl.SqlReAggregationFunctionPlugin;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.AggregateTableComparator;
import com.ixdaro.database.sql.internal.schema.impl.AggregateTableFilterUtil;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.Types;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pairs;

import io.opentelemetry.api.trace.Span;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** Utility class to rewrite a query on a base table to be performed on an aggregate table. */
public class AggregateTableQueryOptimizer {

	private static final Logger LOGGER = Logger.getLogger(AggregateTableQueryOptimizer.class.getName());

	/**
	 * Private constructor: the class only holds static helpers and is never instantiated.
	 */
	private AggregateTableQueryOptimizer() {}

	/**
	 * If the query matches one (or more) aggregate table, use it to optimize the query, otherwise
	 * return the query unchanged. If several aggregated tables are available, the most appropriate
	 * is picked.
	 *
	 * @return An optimized query if an aggregate table is suitable, or the original query otherwise.
	 */
	public static UnifiedApiQuery optimize(
			UnifiedApiQuery query,
			SqlDatabaseEntityResolver entityResolver) {
		// An empty result means no aggregate table passed every compatibility check, so the query
		// is returned as is.
		Optional<InternalAggregateTable> optionalMatchingPreAggTable =
				findMatchingAggregateTable(query, entityResolver);

		if (optionalMatchingPreAggTable.isEmpty()) {
			return query;
		} else {
			return optimizeQuery(query, optionalMatchingPreAggTable.get());
		}
	}

	/** Find one (or more) matching aggregate table for the given query. */
	public static Optional<InternalAggregateTable> findMatchingAggregateTable(
			UnifiedApiQuery query,
			SqlDatabaseEntityResolver entityResolver) {
		// First find all aggregate tables matching the query, then pick the best one
		List<InternalAggregateTable> aggregateTables = entityResolver.getSchema().getAggregateTables();
		// The message is built in a supplier, so the size and query string are only computed when
		// FINE logging is enabled.
		LOGGER.fine(() -> "Trying to match query with " + aggregateTables.size() + " aggregate tables. Query is " + query);

		// Only compatible tables reach the comparator; max returns an empty Optional when none
		// remain or the schema lists no aggregate tables.
		Optional<InternalAggregateTable> chosenAggregateTable = entityResolver
				.getSchema()
				.getAggregateTables()
				.stream()
				.filter(aggregateTable -> isCompatibleAggregateTable(query, aggregateTable))
				.max(new AggregateTableComparator());

		LOGGER.fine(
				() -> chosenAggregateTable
						.map(
								aggregateTable -> "Picking the Aggregate Table "
								+ aggregateTable.getName()
								+ " for query "
								+ query)
						.orElseGet(() -> "No matching Aggregate Table for query " + query));
		return chosenAggregateTable;
	}

	/**
	 * Check if the query is compatible with an aggregate table.
	 *
	 * <p>The aggregate table must have at least:
	 *
	 * <p>- the same base table
	 *
	 * <p>- all the group by fields of the query
	 *
	 * <p>- selection fields equal to the group by fields in the query
	 *
	 * <p>- logically equivalent aggregations
	 *
	 * <p>- a less restrictive filter condition
	 */
	private static boolean isCompatibleAggregateTable(
			UnifiedApiQuery query,
			InternalAggregateTable aggregateTable) {
		// The && chain short-circuits in order: the base-table check runs first, and the costlier
		// condition rewrite runs only if every earlier check passes.
		boolean isCompatible =
				query.getBaseTableName().equals(aggregateTable.getOriginBaseTableName())
				&& compatibleGroupBy(query, aggregateTable)
				&& compatibleSelection(query)
				&& compatibleAggregations(query, aggregateTable)
				&& compatibleCondition(query, aggregateTable);
		// The details string recomputes every check, but only when FINE logging is enabled.
		LOGGER.fine(() -> getIncompatibilityDetails(query, aggregateTable, isCompatible));
		return isCompatible;
	}

	private static String getIncompatibilityDetails(UnifiedApiQuery query,
			InternalAggregateTable aggregateTable,
			boolean isCompatible) {
		if (isCompatible) {
			return "The Aggregate Table "
					+ aggregateTable.getName()
					+ " is compatible with query " + query;
		} else {
			// Each check is evaluated independently here, so all failing reasons are shown, not
			// just the first one.
			return "The query did not match the Aggregate Table "
					+ aggregateTable.getName()
					+ ". Compatible base table: "
					+ (query.getBaseTableName().equals(aggregateTable.getOriginBaseTableName()))
					+ ", compatible group by fields: "
					+ (compatibleGroupBy(query, aggregateTable))
					+ ", compatible selection fields: "
					+ (compatibleSelection(query))
					+ ", compatible aggregations: "
					+ (compatibleAggregations(query, aggregateTable))
					+ ", compatible condition: "
					+ (compatibleCondition(query, aggregateTable))
					+ ". Query was "
					+ query;
		}
	}

	/**
	 * Get the mode for the given query. This is extremely important for the framework rely only on
	 * aggregations since some may not support aggregation (ARRAY)
	 */
	private static AggregateTableQueryOptimizer.QueryMode getQueryMode(
			UnifiedApiQuery originalQuery,
			InternalAggregateTable aggregateTable) {
		Set<FieldPath> queryFields =
				originalQuery
						.getGroupByFields()
						.stream()
						.map(AliasedField::getFieldPath)
						.collect(Collectors.toSet());
		// When the query groups by every grouping field of the table, each table row is already
		// one result row, so a plain LIST read needs no re-aggregation.
		if (queryFields.containsAll(aggregateTable.getGroupByFields().keySet())) {
			return AggregateTableQueryOptimizer.QueryMode.LIST;
		}

		List<IAggregatedElement> remappedAggregations = aggElements(originalQuery, aggregateTable);
		// A single array-typed remapped aggregation forces LIST mode for the whole query; an empty
		// aggregation list yields AGGREGATE.
		return remappedAggregations.stream().allMatch(AggregateTableQueryOptimizer::canDoAggregateQuery)
				? AggregateTableQueryOptimizer.QueryMode.AGGREGATE
				: AggregateTableQueryOptimizer.QueryMode.LIST;
	}

	private static boolean canDoAggregateQuery(final IAggregatedElement agg) {
		return !isArrayAggregation(agg);
	}

	private static boolean isArrayAggregation(final IAggregatedElement agg) {
		return Types.isArray(agg.getDataType());
	}

	/**
	 * Check if the group by fields of the aggregate table match the group by field of the query. The
	 * order of the fields is irrelevant.
	 */
	private static boolean compatibleGroupBy(
			UnifiedApiQuery query,
			InternalAggregateTable aggregateTable) {
		Map<FieldPath, FieldPath> aggregateTableFields = aggregateTable.getGroupByFields();

		// Only containment is checked: the table may group on more fields than the query, and
		// extra fields are rolled up by re-aggregation.
		return query.getGroupByFields()
				.stream()
				.map(AliasedField::getFieldPath)
				.allMatch(aggregateTableFields::containsKey);
	}

	/** Check if the selection fields are equal to the group by fields. */
	private static boolean compatibleSelection(UnifiedApiQuery query) {
		// This uses List equality, so the same fields in a different order are rejected.
		return query.getSelectionFields().equals(query.getGroupByFields());
	}

	/**
	 * Check that all the query aggregations can be rewritten on the aggregate table. The order of the
	 * fields is irrelevant.
	 */
	private static boolean compatibleAggregations(
			UnifiedApiQuery query,
			InternalAggregateTable aggregateTable) {
		// Each aggregation needs a matching measure mapping and a re-aggregable function; a query
		// without aggregations passes.
		return query
				.getAggregations()
				.stream()
				.allMatch(
						agg -> areCompatible(agg, aggregateTable)
								&& SqlReAggregationFunctionPlugin.canReAggregate(
										agg.getAggregationFunction().key()));
	}

	/** Check if the query aggregation is compatible with the aggregate table. */
	private static boolean areCompatible(
			final IAggregatedElement agg,
			final InternalAggregateTable aggregateTable) {
		return aggregateTable
				.getMeasureMappings()
				.stream()
				.anyMatch(mapping -> mapping.matches(agg));
	}

	/**
	 * Check that the query condition is stricter than to the aggregate table. It basically checks
	 * that the set of possible values is smaller for the query.
	 */
	private static boolean compatibleCondition(
			UnifiedApiQuery query,
			InternalAggregateTable aggregateTable) {
		// Fields must be checked first, because rewriteCondition maps each field through the
		// table's group-by map and needs every field present.
		final boolean fieldsAreValid =
				query
						.getCondition()
						.getFieldPaths()
						.stream()
						.allMatch(aggregateTable.getGroupByFields()::containsKey);
		if (!fieldsAreValid) {
			return false;
		}
		ICondition rewrittenCondition =
				AggregateTableFilterUtil.rewriteCondition(
						query.getCondition(),
						aggregateTable.getGroupByFields());
		// Stricter-than means the query's rows are a subset of the rows kept by the table's own
		// filters; otherwise results would miss data.
		return AggregateTableFilterUtil.isStricterThan(
				rewrittenCondition, aggregateTable.getFilters());
	}

	/**
	 * Optimize a query by performing it on the given aggregated table when possible.
	 *
	 * <p>A query can be performed on a non-optimal pre-aggregated table. In that case, the underlying
	 * query needs to be a list query. E.g, query with sum can be done on a table with both sum and
	 * count. Query with arrays can also be performed on a non-optimal table.
	 *
	 * <p>The logic is as follows:
	 *
	 * <p>- Remap non-grouped by fields
	 *
	 * <p>- Remap <code>AliasedFields</code> and <code>IAggregatedElements</code>
	 *
	 * <p>- Remap the filter condition.
	 */
	public static UnifiedApiQuery optimizeQuery(
			UnifiedApiQuery query,
			InternalAggregateTable matchingAggregateTable) {
		LOGGER.info(() -> "Switching to aggregate table " + matchingAggregateTable.getTableName());
		// Records the chosen table on the current tracing span so the switch is visible in traces.
		Span.current().setAttribute("dq-aggregate-table", matchingAggregateTable.getTableName());

		Map<String, String> tags =
				addQueryTag(
						query.getTags(),
						"aggregate_table_name",
						matchingAggregateTable.getTableName());

		ICondition rewrittenCondition =
				AggregateTableFilterUtil.rewriteCondition(
						query.getCondition(),
						matchingAggregateTable.getGroupByFields());
		// Group-by aliases are kept and only the field paths are remapped, so result columns keep
		// their names.
		List<AliasedField> groupByFields = groupByFields(query, matchingAggregateTable);
		AggregateTableQueryOptimizer.QueryMode queryMode = getQueryMode(query, matchingAggregateTable);

		switch (queryMode) {
		// In AGGREGATE mode the database re-aggregates the table measures, grouping only by the
		// remapped query fields.
		case AGGREGATE -> {
			return query
					.toBuilder()
					.baseTableName(matchingAggregateTable.getTableName())
					.aggregations(aggElements(query, matchingAggregateTable))
					.selectionFields(groupByFields)
					.groupByFields(groupByFields)
					.condition(rewrittenCondition)
					.tags(tags)
					.build();
		}
		case LIST -> {
			// Copied into a mutable list because groupByFields returns an unmodifiable one and
			// measure fields are appended.
			List<AliasedField> selectionFields = new ArrayList<>(groupByFields);
			// distinct avoids selecting the same target column twice when two aggregations share
			// table measures, e.g. a sum and an average both reading a sum column.
			List<AliasedField> measureFields =
					query
							.getAggregations()
							.stream()
							.map(agg -> aggToSelectionFields(agg, matchingAggregateTable))
							.flatMap(Collection::stream)
							.distinct()
							.collect(Collectors.toUnmodifiableList());
			selectionFields.addAll(measureFields);
			return query
					.toBuilder()
					.baseTableName(matchingAggregateTable.getTableName())
					.aggregations(List.of())
					.selectionFields(selectionFields)
					.groupByFields(List.of())
					.condition(rewrittenCondition)
					.tags(tags)
					.build();
		}
		// Unreachable while QueryMode has only two values; it guards against a new mode being
		// added.
		default -> throw new IxdaRoRuntimeException("Unsupported query mode: " + queryMode);
		}
	}

	/** Add a tag in a query. */
	private static Map<String, String> addQueryTag(
			final Map<String, String> previousTags,
			final String tagName,
			final String tagValue) {
		return addQueryTags(previousTags, Pairs.of(tagName, tagValue));
	}

	/** Add tags in a query. */
	private static Map<String, String> addQueryTags(
			final Map<String, String> previousTags,
			final List<IPair<String, String>> newTags) {
		// A fresh map, so the caller's tags are never modified; a null previous map is treated as
		// empty. A new tag replaces an existing tag of the same name.
		final Map<String, String> tags = new HashMap<>();
		if (previousTags != null) {
			tags.putAll(previousTags);
		}
		newTags.forEach(tag -> tags.put(tag.getKey(), tag.getValue()));

		return tags;
	}

	/**
	 * Remap the <code>IAggregatedElements</code> of a query to an aggregated table.
	 *
	 * <p>A query aggregation can be computed through several table measures.
	 *
	 * <p>The method creates all required <code>IAggregatedElement</code> from the map of target
	 * columns given by all mappings.
	 */
	private static List<IAggregatedElement> aggElements(
			UnifiedApiQuery query,
			InternalAggregateTable matchingAggregateTable) {
		return query
				.getAggregations()
				.stream()
				.flatMap(aggElement -> aggElements(aggElement, matchingAggregateTable).stream())
				.collect(Collectors.toUnmodifiableList());
	}

	public static List<IAggregatedElement> aggElements(
			final IAggregatedElement originalAgg,
			final InternalAggregateTable matchingAggregateTable) {
		// Only the first matching mapping is used here, while aggToSelectionFields takes the
		// target fields of every matching mapping.
		final InternalMeasureMapping matchingMapping =
				matchingAggregateTable
						.getMeasureMappings()
						.stream()
						.filter(mapping -> mapping.matches(originalAgg))
						.findFirst()
						.orElseThrow(
								() -> new IxdaRoRuntimeException(
										"No matching measure mapping for aggregation "
										+ originalAgg
										+ ", the aggregate table should not have been used"));

		return toPreAggregateElements(originalAgg, matchingMapping.getTargetFields());
	}

	/**
	 * Remap query <code>IAggregatedElement</code> on table fields using aggregate table mappings.
	 *
	 * <p>A query aggregation can be computed through several table measures.
	 *
	 * <p>The method finds all mappings that match the aggregation and returns a list of aliased
	 * fields.
	 */
	public static List<AliasedField> aggToSelectionFields(
			final IAggregatedElement agg,
			final InternalAggregateTable aggregateTable) {
		// Use M x N mapping to find matching mappings
		return aggregateTable
				.getMeasureMappings()
				.stream()
				.filter(mapping -> mapping.matches(agg))
				.map(InternalMeasureMapping::getTargetFields)
				.flatMap(Collection::stream)
				.map(field -> AliasedField.create(field.getField(), field))
				.collect(Collectors.toUnmodifiableList());
	}

	/** Remap the group by fields of a query to the group by fields of a pre-aggregated table. */
	private static List<AliasedField> groupByFields(
			UnifiedApiQuery query,
			InternalAggregateTable matchingPreAggTable) {
		return query
				.getGroupByFields()
				.stream()
				.map(
						aliasedField -> {
							// The map lookup is non-null only because compatibleGroupBy has
							// already confirmed every key exists.
							FieldPath preAggField =
									matchingPreAggTable.getGroupByFields().get(aliasedField.getFieldPath());
							return AliasedField.create(aliasedField.getAlias(), preAggField);
						})
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * A query can be done in two ways, either as an aggregate query or as a select query. For
	 * optimaal performance an aggregate query is prefered since it only returns aggregated rows
	 * instead of a full table with many rows which later needs to be aggregated by the framework.
	 *
	 * <p>In some cases, e.g. when an aggregation is on arrays, we need to switch to a select query.
	 */
	public enum QueryMode {
		LIST,
		AGGREGATE
	}

	/**
	 * Build a list of <code>IAggregatedElement</code> with the given pre agg fields. The aggregation
	 * function is computed from the query agg element using re-aggregation logic. A query agg element
	 * can be computed with several table fields, generating several pre agg elements.
	 */
	private static List<IAggregatedElement> toPreAggregateElements(
			IAggregatedElement aggElement,
			List<FieldPath> preAggFields) {
		// The re-aggregation is chosen by the function key; one query aggregation may yield
		// several elements, one per table field.
		return SqlReAggregationFunctionPlugin
				.getReAggregation(aggElement.getAggregationFunction().key())
				.reAggregate(aggElement, preAggFields);
	}
}

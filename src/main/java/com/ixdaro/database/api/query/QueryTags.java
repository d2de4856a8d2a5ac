package com.ixdaro.database.api.query;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Conventional query tags.
 * They can be helpful to diagnose problems in the cube, or to compute usage statistics.
 */
public class QueryTags {

	/**
	 * This is a holder for constants only and is never instantiated.
	 */
	private QueryTags() {
	}

	// High level categories for the following tags.

	/**
	 * Name of the tag whose value is one of the different categories of queries defined below.
	 */
	public static final String TAG_CATEGORY = "category";

	/**
	 * Category for feeding real-time tables.
	 */
	public static final String CATEGORY_FEEDING = "feeding";

	/**
	 * Category for feeding hierarchies and hierarchy tables coming from a DataHierarchy.
	 */
	public static final String CATEGORY_HIERARCHY_FEEDING = "hierarchy_feeding";

	/**
	 * Category for queries sent to an aggregate provider.
	 */
	public static final String CATEGORY_AGGREGATE_PROVIDER_FEEDING = "aggregate_provider_feeding";

	/**
	 * Category for queries sent to an aggregate provider, during an incremental refresh.
	 */
	public static final String CATEGORY_INCREMENTAL_REFRESH = "incremental_refresh";

	/**
	 * Category for just-in-time pivot queries.
	 */
	public static final String CATEGORY_JIT_QUERY = "just_in_time";

	/**
	 * Category for drillthrough.
	 */
	public static final String CATEGORY_DRILLTHROUGH = "drillthrough";

	/**
	 * Category for the show table
	 */
	public static final String CATEGORY_SHOW_TABLE = "show_table";

	/**
	 * Category for queries made to a pivot whose sign is external_retrieval
	 */
	public static final String CATEGORY_EXTERNAL_RETRIEVAL = "external_retrieval";

	/**
	 * Category for queries made to the discovery part of the DatabaseQueryService API.
	 * Not a MDQuery.
	 */
	public static final String CATEGORY_DISCOVERY = "discovery";

	/**
	 * Category for the validation query of queries.
	 */
	public static final String CATEGORY_VALIDATION = "validation";

	/**
	 * Feeding queries related to hierarchies or real-time.
	 */
	public static final Set<String> FEEDING_CATEGORIES = Set.of(
			CATEGORY_FEEDING,
			CATEGORY_HIERARCHY_FEEDING,
			CATEGORY_AGGREGATE_PROVIDER_FEEDING);

	// Details of the category.

	/**
	 * Associated pivot's name.
	 */
	public static final String TAG_PIVOT_NAME = "pivot_name";

	/**
	 * Associated aggregate provider's name.
	 */
	public static final String TAG_PROVIDER_NAME = "provider_name";

	/**
	 * Associated aggregate table.
	 */
	public static final String TAG_AGGREGATE_TABLE_NAME = "aggregate_table_name";

	/**
	 * Key whose associated value is the trace id.
	 */
	public static final String TAG_TRACE_TRACE_ID = "trace_id";

	/**
	 * Key whose associated value is the span id.
	 */
	public static final String TAG_TRACE_SPAN_ID = "span_id";

	/**
	 * Key whose associated value is the parent span id.
	 */
	public static final String TAG_TRACE_PARENT_SPAN_ID = "parent_id";

	/**
	 * Computes the union of tags, prioritizing leftHandSide query tags if key coincides.
	 *
	 * @param leftTags Tags to prioritize.
	 * @param rightTags Tags of less importance.
	 * @return The union of both tags.
	 */
	public static Map<String, String> merge(
		Map<String, String> leftTags,
		Map<String, String> rightTags) {
		// A new mutable map is built, so neither input is changed.
		final Map<String, String> common = new HashMap<>(leftTags);
		// putIfAbsent leaves left keys alone. For example, left {category=feeding} with right
		// {category=drillthrough, trace_id=x} gives {category=feeding, trace_id=x}.
		rightTags.forEach(common::putIfAbsent);
		// The result is a HashMap, so it has no defined order; null inputs throw.
		return common;
	}
}

/*
 * Holds an immutable list query on one base table, with its condition, aliased fields,
 * partitioning, NUMA node selector, result limit and tags. Lombok generates the getters and a
 * builder whose generated build step is renamed buildInternal, so the public build can pass each
 * assembled query to DatabaseQueryValidator before returning it. Queries copied through toBuilder
 * are validated again when rebuilt.
 */
package com.ixdaro.database.api.query;

import com.ixdaro.database.internal.query.DatabaseQueryValidator;
import com.selsaren.condition.ICondition;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

/**
 * List query on a base table.
 *
 * @see DatabaseQueryValidator
 */
@Value
@Builder(toBuilder = true, buildMethodName = "buildInternal")
public class ListQuery {

	/**
	 * No limit on the number of results.
	 */
	public static final int NO_SIZE_LIMIT = 0;

	/**
	 * A builder that never sets partitioning gets this constant partitioning.
	 */
	private static final IPartitioning DEFAULT_PARTITIONING = ConstantPartitioning.INSTANCE;

	private static final INumaNodeSelector DEFAULT_NUMA_SELECTOR = INumaNodeSelector.identity();

	private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

	/**
	 * Target base table of this query.
	 */
	@NonNull
	private final String baseTable;

	/**
	 * Query result filtering condition.
	 */
	@NonNull
	private final ICondition condition;

	/**
	 * Field order matters, because partitioning refers to fields by index and describe maps each
	 * index to that field's alias.
	 */
	@NonNull
	private final List<AliasedField> fields;

	@Builder.Default
	@NonNull
	private final IPartitioning partitioning = DEFAULT_PARTITIONING;

	@Builder.Default
	@NonNull
	@ToString.Exclude
	private final INumaNodeSelector numaNodeSelector = DEFAULT_NUMA_SELECTOR;

	/**
	 * Maximum number of records to fetch.
	 */
	@Builder.Default
	private final int limit = NO_SIZE_LIMIT;

	/**
	 * User-defined tags.
	 */
	@Builder.Default
	@NonNull
	private final Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

	/**
	 * Unlike toString, this prints the partitioning in human form with field indexes shown as
	 * aliases, and it leaves out the NUMA node selector as toString does.
	 */
	public String describe() {
		return this.getClass().getSimpleName() + '('
				+ "baseTable='" + this.baseTable + '\''
				+ ", condition=" + this.condition
				+ ", fields=" + this.fields
				+ ", partitioning="
				+ this.partitioning.toHumanString(index -> this.fields.get(index).getAlias())
				+ ", limit=" + this.limit
				+ ", queryTags=" + this.queryTags
				+ ')';
	}

	public static class ListQueryBuilder {

		public ListQueryBuilder fields(AliasedField... fields) {
			return this.fields(Arrays.asList(fields));
		}

		public ListQueryBuilder fields(List<AliasedField> fields) {
			this.fields = fields;
			return this;
		}

		/**
		 * Lombok's null checks in buildInternal run first, so the validator only sees queries
		 * whose required fields are set.
		 */
		public ListQuery build() {
			final ListQuery query = this.buildInternal();
			DatabaseQueryValidator.validateListQuery(query);
			return query;
		}
	}

}

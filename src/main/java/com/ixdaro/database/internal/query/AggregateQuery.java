package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

/**
 * Aggregate query on a base table: the aggregations to compute, grouped by the given fields, over the rows
 * matching the condition.
 *
 * @see IAggregateQueryBuilder
 */
@Value
@Builder(toBuilder = true)
public class AggregateQuery {

	/**
	 * Default number of rows of the chunks holding the aggregates.
	 */
	public static final int DEFAULT_CHUNK_SIZE = 1024;

	/**
	 * Target base table of this query.
	 */
	@NonNull
	String baseTable;

	/**
	 * Query filtering condition.
	 */
	@NonNull
	ICondition condition;

	/**
	 * The fields the aggregates are grouped by, in the order of the coordinates of the result points.
	 */
	@Builder.Default
	@NonNull
	List<AliasedField> groupByFields = List.of();

	/**
	 * The aggregations to compute.
	 */
	@NonNull
	List<? extends IAggregatedElement> aggregations;

	/**
	 * Number of rows of the chunks holding the aggregates.
	 */
	@Builder.Default
	int chunkSize = DEFAULT_CHUNK_SIZE;

	/**
	 * The partitioning of the result.
	 */
	@Builder.Default
	@NonNull
	IPartitioning partitioning = ConstantPartitioning.INSTANCE;

	/**
	 * The NUMA node selector of the result partitions.
	 */
	@Builder.Default
	@NonNull
	@ToString.Exclude
	INumaNodeSelector numaNodeSelector = INumaNodeSelector.identity();

	/**
	 * User-defined tags.
	 */
	@Builder.Default
	@NonNull
	Map<String, String> queryTags = Map.of();

	/**
	 * Computes a detailed description of this query, to be used in logs.
	 *
	 * @return the description
	 */
	public String describe() {
		// chunkSize and numaNodeSelector are left out. Partitioning indexes are shown as group-by
		// aliases, so an index outside groupByFields throws IndexOutOfBoundsException here.
		return this.getClass().getSimpleName() + '('
				+ "baseTable='" + this.baseTable + '\''
				+ ", condition=" + this.condition
				+ ", groupByFields=" + this.groupByFields
				+ ", aggregations=" + this.aggregations
				+ ", partitioning="
				+ this.partitioning.toHumanString(index -> this.groupByFields.get(index).getAlias())
				+ ", queryTags=" + this.queryTags
				+ ')';
	}

	/**
	 * Builder of {@link AggregateQuery}, giving access to the values already set.
	 */
	public static class AggregateQueryBuilder {

		/**
		 * @return the base table set on this builder, or null
		 */
		public String getBaseTable() {
			// This reads the field Lombok fills in the builder. It is null until baseTable(...) is
			// called.
			return this.baseTable;
		}

		/**
		 * @return the aggregations set on this builder, or null
		 */
		public List<? extends IAggregatedElement> getAggregations() {
			// This is null until aggregations(...) is called, because this field has no default.
			return this.aggregations;
		}
	}
}

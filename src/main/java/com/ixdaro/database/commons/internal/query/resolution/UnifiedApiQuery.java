/*
 * Turns the distinct, list, aggregate and get-by-key query types into one immutable value holding
 * the base table, fields, aggregations, condition, limit, distinct flag, tags and timeout. Each
 * instance, whether it comes from a static from method or from the builder, passes through the
 * private constructor. That constructor rewrites the condition tree so every dynamic leaf becomes
 * a constant carrying an operand looked up by parameter name. resolveQueryTables then collects
 * every field path the query touches and links the tables those paths reach into a tree of left
 * outer joins rooted at the base table. toBuilder copies a query so that one field, such as the
 * condition, can be replaced.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.condition.ConstantCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.condition.IDynamicCondition;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Lombok makes the fields private and final and generates getters, equals, hashCode and toString;
 * NonFinal only leaves the class open to subclassing.
 */
@Value
@NonFinal
public class UnifiedApiQuery {

	String baseTableName;

	List<AliasedField> selectionFields;

	List<? extends IAggregatedElement> aggregations;

	List<AliasedField> groupByFields;

	ICondition condition;

	/**
	 * Get-by-key queries fix this at 1 and aggregate queries at 0; distinct and list queries copy
	 * their own limit.
	 */
	int resultsLimit;
	boolean distinct;

	Map<String, String> tags;

	/**
	 * Get-by-key queries always leave this null.
	 */
	@Nullable
	Duration timeout;

	/**
	 * Instantiates an unified query.
	 * <p>
	 * The given condition can either be an {@link IConstantCondition} or an {@link IDynamicCondition}.
	 * Dynamic conditions will be resolved using provided condition operands.
	 * </p>
	 */
	private UnifiedApiQuery(
		final String baseTableName,
		final List<AliasedField> selectionFields,
		final List<? extends IAggregatedElement> aggregations,
		final List<AliasedField> groupByFields,
		final ICondition condition,
		final Map<String, Object> conditionOperands,
		final int resultsLimit,
		final boolean distinct,
		final Map<String, String> tags,
		@Nullable final Duration timeout
	) {
		this.baseTableName = baseTableName;
		this.selectionFields = selectionFields;
		this.aggregations = aggregations;
		this.groupByFields = groupByFields;
		// Compiled here, so a stored condition is always a tree of ConstantCondition objects;
		// conditionOperands must be non-null whenever the tree holds a dynamic leaf.
		this.condition = compileDynamicConditions(condition, conditionOperands);
		this.resultsLimit = resultsLimit;
		this.distinct = distinct;
		this.tags = tags;
		this.timeout = timeout;
	}

	/**
	 * Rebuilds the tree depth first. A dynamic leaf becomes a constant with no children whose
	 * operand is the map's value for its parameter name, or null if the name is absent. A constant
	 * node keeps its operand and code and gets recompiled children, so running this on an already
	 * compiled tree yields an equivalent tree.
	 */
	private ICondition compileDynamicConditions(final ICondition condition, final Map<String, Object> conditionOperands) {

		// Dynamic is tested first, so an object implementing both interfaces is treated as
		// dynamic.
		if (condition instanceof IDynamicCondition dynamicCondition) {
			return new ConstantCondition(
				condition.getFieldPaths(),
				List.of(),
				conditionOperands.get(dynamicCondition.getParameterName()),
				dynamicCondition.getImplementationCode()
			);
		} else if (condition instanceof IConstantCondition constantCondition) {
			final List<ICondition> subConditions = Arrays.stream(constantCondition.getSubConditions())
				.map(c -> compileDynamicConditions(c, conditionOperands))
				.collect(Collectors.toUnmodifiableList());
			return new ConstantCondition(
				condition.getFieldPaths(),
				subConditions,
				constantCondition.getOperand(),
				constantCondition.getImplementationCode()
			);
		} else {
			// Any other ICondition implementation is rejected.
			throw new IllegalArgumentException(
				"Condition should be either " + IConstantCondition.class.getSimpleName() + " or " + IDynamicCondition.class
					.getSimpleName() + ", but found " + condition.getClass()
			);
		}

	}

	/**
	 * Empty because toBuilder passes on an already compiled condition with no dynamic leaves left
	 * to fill.
	 */
	private Map<String, Object> defaultOperands() {
		return Map.of();
	}

	/**
	 * Returns a fresh mutable copy, so callers can edit it without touching this query, and
	 * exposes the wildcard element type as a plain list.
	 */
	public List<IAggregatedElement> getAggregations() {
		return new ArrayList<>(aggregations);
	}

	public static UnifiedApiQuery from(
		final DistinctQuery query,
		final Map<String, Object> conditionOperands,
		@Nullable final Duration timeout
	) {
		return new UnifiedApiQuery(
			query.getBaseTable(),
			query.getFields(),
			Collections.emptyList(),
			Collections.emptyList(),
			query.getCondition(),
			conditionOperands,
			query.getLimit(),
			true,
			query.getQueryTags(),
			timeout
		);
	}

	public static UnifiedApiQuery from(
		final ListQuery query,
		final Map<String, Object> conditionOperands,
		@Nullable final Duration timeout
	) {
		return new UnifiedApiQuery(
			query.getBaseTable(),
			query.getFields(),
			Collections.emptyList(),
			Collections.emptyList(),
			query.getCondition(),
			conditionOperands,
			query.getLimit(),
			false,
			query.getQueryTags(),
			timeout
		);
	}

	public static UnifiedApiQuery from(
		final AggregateQuery query,
		final Map<String, Object> conditionOperands,
		@Nullable final Duration timeout
	) {
		// The group-by fields double as the selection, so grouped columns come back beside the
		// aggregates.
		return new UnifiedApiQuery(
			query.getBaseTable(),
			query.getGroupByFields(),
			query.getAggregations(),
			query.getGroupByFields(),
			query.getCondition(),
			conditionOperands,
			0,
			false,
			query.getQueryTags(),
			timeout
		);
	}

	/**
	 * The condition is already constant, so no operands are needed.
	 */
	public static UnifiedApiQuery from(final GetByKeyQuery query, final IConstantCondition condition) {
		return new UnifiedApiQuery(
			query.getBaseTable(),
			query.getFields(),
			Collections.emptyList(),
			Collections.emptyList(),
			condition,
			Map.of(),
			1,
			false,
			query.getQueryTags(),
			null
		);
	}

	/**
	 * Creates one node per table, keyed by ReferencedTable equality, by walking each required
	 * table's chain of previous joins and adding a left outer join from each predecessor to its
	 * successor. For a field reached as T to A to B, the walk creates B, links A to B, moves to A,
	 * links T to A, then stops at T. The final lookup relies on the base table built here being
	 * equal to the table each chain ends at; with no collected paths the map stays empty and null
	 * is returned.
	 */
	public JoinTreeNode resolveQueryTables(final IDatabaseSchemaEntityResolver entityResolver) {
		final ReferencedTable baseTable = ReferencedTable.fromSchema(
			entityResolver.getSchema(),
			this.getBaseTableName(),
			JoinPath.empty()
		);

		// Paths that reach equal ReferencedTable values collapse into one entry.
		final Set<ReferencedTable> requiredTables = collectRequiredPaths()
			.stream()
			.map(path -> {
				final ReachableField reachableField = new ReachableField(this.getBaseTableName(), path);
				return ReferencedTable.fromSchema(
					entityResolver.getSchema(),
					reachableField.getBaseStore(),
					reachableField.getJoinPath()
				);
			})
			.collect(Collectors.toUnmodifiableSet());

		final Map<ReferencedTable, JoinTreeNode> resolvedTables = new HashMap<>();

		for (ReferencedTable requiredTable : requiredTables) {
			ReferencedTable currentTargetTable = requiredTable;
			// The walk does not stop at a table already in the map, so chains sharing a prefix
			// call addJoinTarget again for the same pair of nodes.
			while (currentTargetTable != null) {
				final JoinTreeNode targetQueryTable = resolvedTables.computeIfAbsent(
					currentTargetTable,
					JoinTreeNode::new
				);

				final ITableJoin join = currentTargetTable.getPreviousJoin();
				if (join == null) {
					break;
				} else {
					final ReferencedTable previousTable = currentTargetTable.getPreviousTable();

					final JoinTreeNode sourceQueryTable = resolvedTables.computeIfAbsent(
						previousTable,
						JoinTreeNode::new
					);

					sourceQueryTable.addJoinTarget(targetQueryTable, join, JoinType.LEFT_OUTER);

					currentTargetTable = previousTable;
				}
			}
		}

		return resolvedTables.get(baseTable);
	}

	/**
	 * Unions the paths of selection fields, group-by fields, the compiled condition and each
	 * aggregation's field names, which are converted with DeprecatedDatabaseApi.toPath. The set
	 * removes duplicates such as an aggregate query's group-by fields, which also appear as
	 * selection fields.
	 */
	private Set<FieldPath> collectRequiredPaths() {
		final Set<FieldPath> paths = new HashSet<>();

		getSelectionFields()
			.stream()
			.map(AliasedField::getFieldPath)
			.forEach(paths::add);

		getGroupByFields()
			.stream()
			.map(AliasedField::getFieldPath)
			.forEach(paths::add);

		paths.addAll(getCondition().getFieldPaths());

		getAggregations()
			.stream()
			.flatMap(m -> m.getFieldNames().stream())
			.map(DeprecatedDatabaseApi::toPath)
			.forEach(paths::add);

		return paths;
	}

	public static UnifiedApiQueryBuilder builder() {
		return new UnifiedApiQueryBuilder();
	}

	/**
	 * build recompiles the copied condition, which the empty operands allow because the condition
	 * has no dynamic leaves left.
	 */
	public UnifiedApiQueryBuilder toBuilder() {
		final Map<String, Object> conditionOperands = defaultOperands();
		return new UnifiedApiQueryBuilder()
			.baseTableName(this.baseTableName)
			.selectionFields(this.selectionFields)
			.aggregations(this.aggregations)
			.groupByFields(this.groupByFields)
			.condition(this.condition)
			.conditionOperands(conditionOperands)
			.resultsLimit(this.resultsLimit)
			.distinct(this.distinct)
			.tags(this.tags)
			.timeout(this.timeout);
	}

	/**
	 * Builder for a {@link UnifiedApiQuery}.
	 */
	public static class UnifiedApiQueryBuilder {
		/**
		 * Unset fields stay null, 0 or false and go straight to the constructor, so a condition
		 * must always be set, and conditionOperands too if the condition has dynamic leaves.
		 */
		private String baseTableName;
		private List<AliasedField> selectionFields;
		private List<? extends IAggregatedElement> aggregations;
		private List<AliasedField> groupByFields;
		private ICondition condition;

		private Map<String, Object> conditionOperands;
		private int resultsLimit;
		private boolean distinct;
		private Map<String, String> tags;
		private Duration timeout;

		UnifiedApiQueryBuilder() {
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder baseTableName(final String baseTableName) {
			this.baseTableName = baseTableName;
			return this;
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder selectionFields(final List<AliasedField> selectionFields) {
			this.selectionFields = selectionFields;
			return this;
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder aggregations(final List<? extends IAggregatedElement> aggregations) {
			this.aggregations = aggregations;
			return this;
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder groupByFields(final List<AliasedField> groupByFields) {
			this.groupByFields = groupByFields;
			return this;
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder condition(final ICondition condition) {
			this.condition = condition;
			return this;
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder conditionOperands(final Map<String, Object> conditionOperands) {
			this.conditionOperands = conditionOperands;
			return this;
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder resultsLimit(final int resultsLimit) {
			this.resultsLimit = resultsLimit;
			return this;
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder distinct(final boolean distinct) {
			this.distinct = distinct;
			return this;
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder tags(final Map<String, String> tags) {
			this.tags = tags;
			return this;
		}

		public UnifiedApiQuery.UnifiedApiQueryBuilder timeout(@Nullable Duration timeout) {
			this.timeout = timeout;
			return this;
		}

		public UnifiedApiQuery build() {
			return new UnifiedApiQuery(
				this.baseTableName,
				this.selectionFields,
				this.aggregations,
				this.groupByFields,
				this.condition,
				this.conditionOperands,
				this.resultsLimit,
				this.distinct,
				this.tags,
				this.timeout
			);
		}

		@Override
		public String toString() {
			// Includes conditionOperands, which the built query does not keep as a field.
			return "UnifiedApiQuery.UnifiedApiQueryBuilder(" +
				"baseTableName=" + this.baseTableName +
				", " +
				"selectionFields=" + this.selectionFields +
				", " +
				"aggregations=" + this.aggregations +
				", " +
				"groupByFields=" + this.groupByFields +
				", " +
				"condition=" + this.condition +
				", " +
				"conditionOperands=" + this.conditionOperands +
				", " +
				"resultsLimit=" + this.resultsLimit +
				", " +
				"distinct=" + this.distinct +
				", " +
				"tags=" + this.tags +
				", " +
				"timeout=" + this.timeout +
				")";
		}

	}

}

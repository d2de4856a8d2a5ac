/*
 * Fluent builder for a list query that keeps its settings in a ListQuery builder and also keeps
 * the base table name in a field. forTable must come first, since withAliasedFields reads
 * baseTable and fails with a null-check message when it is unset. Every way of choosing fields
 * ends in withAliasedFields, so all of them share one validation step. compile builds the query
 * and hands it to the subclass's compileQuery for preparation.
 */
package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.ListQueryOptionsBuilders;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * {@link IListQueryBuilder}'s standard implementation
 *
 *
 */
public abstract class AListQueryCompiler implements IListQueryBuilder,
		IListQueryBuilder.IBuilderForCondition<IListQueryBuilder.IListQueryCompiler>,
		IListQueryBuilder.IBuilderForFields<IListQueryBuilder.IListQueryCompiler>,
		ListQueryOptionsBuilders.IBuilderWithResultLimit<IListQueryBuilder.IListQueryCompiler>,
		ListQueryOptionsBuilders.IBuilderSettingPartitioning<IListQueryBuilder.IListQueryCompiler>,
		ListQueryOptionsBuilders.IListQueryBuilderWithPartitioning<IListQueryBuilder.IListQueryCompiler>,
		ListQueryOptionsBuilders.IBuilderForTags<IListQueryBuilder.IListQueryCompiler>,
		IListQueryBuilder.IListQueryCompiler {

	/** The resolver used to resolve schema entities. */
	protected final IDatabaseSchemaEntityResolver entityResolver;

	/** The base table. */
	protected String baseTable;

	/** The library-specific query object being filled. */
	protected ListQuery.ListQueryBuilder builder;

	/**
	 * Constructor.
	 *
	 * @param entityResolver The resolver used to resolve schema entities.
	 */
	protected AListQueryCompiler(final IDatabaseSchemaEntityResolver entityResolver) {
		this.builder = ListQuery.builder();
		this.entityResolver = entityResolver;
	}

	/**
	 * Returns a prepared query based on the given {@link ListQuery}. The {@link ListQuery} has been
	 * built with the methods of this class previously.
	 *
	 * @param query The query to prepare
	 * @return The compiled query, ready to be executed.
	 */
	protected abstract IPreparedListQuery compileQuery(final ListQuery query);

	@Override
	public final IBuilderForCondition<IListQueryCompiler> forTable(final String tableName) {
		// The name is kept outside the builder so that later steps can read it without building
		// the query.
		this.baseTable = tableName;
		// The result is discarded; the lookup runs only as a check on the table name.
		this.entityResolver.getTable(tableName); // trigger a check
		this.builder.baseTable(tableName);
		return this;
	}

	@Override
	public final IListQueryCompiler withAliasedFields(final List<AliasedField> fields) {
		// baseTable is null until forTable has run, so calling this step first throws
		// NullPointerException with this message.
		final String table =
				Objects.requireNonNull(this.baseTable, "the table name was not set");
		// Each field is checked against the base table before the list is stored.
		QueryBuilderUtils.validateFields(this.entityResolver, table, fields);

		this.builder = this.builder.fields(fields);
		return this;
	}

	@Override
	public final IListQueryCompiler selectingAllTableFields() {
		// Every field of the base table is selected, each aliased by its own name through
		// AliasedField.fromFieldName.
		final List<AliasedField> fields = this.entityResolver
				.getTable(this.baseTable)
				.getFields()
				.stream()
				.map(IDataTableField::getName)
				.map(AliasedField::fromFieldName)
				.collect(Collectors.toList());
		// Passing the generated list through withAliasedFields gives it the same null check and
		// field validation as a caller-supplied list.
		return this.withAliasedFields(fields);
	}

	@Override
	public IListQueryCompiler withFieldsWithoutAlias(final List<FieldPath> fields) {
		// Paths given without aliases are turned into positional selection fields by
		// QueryBuilderUtils and are then handled like aliased ones.
		return this.withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
	}

	@Override
	public IBuilderForFields<IListQueryCompiler> withoutCondition() {
		// No condition is stored as the constant TRUE condition, so on this path the query gets a
		// condition object rather than nothing.
		return this.withCondition(BaseConditions.TRUE);
	}

	@Override
	public final IBuilderForFields<IListQueryCompiler> withCondition(@NonNull final ICondition condition) {
		// A null condition never reaches this line, because Lombok's @NonNull throws
		// NullPointerException on entry.
		this.builder = this.builder.condition(condition);
		return this;
	}

	@Override
	public final IListQueryCompiler withResultsLimit(final int limit) {
		// The limit is stored as given; no range check is done at this step.
		this.builder = this.builder.limit(limit);
		return this;
	}

	@Override
	public final ListQueryOptionsBuilders.IListQueryBuilderWithPartitioning<IListQueryCompiler> withCustomPartitioning(final IPartitioning partitioning) {
		// The return type is the partitioned step, from which the caller goes on to set the NUMA
		// node selector.
		this.builder = this.builder.partitioning(partitioning);
		return this;
	}

	@Override
	public final IListQueryCompiler withCustomNumaNodeSelector(final INumaNodeSelector numaNodeSelector) {
		this.builder = this.builder.numaNodeSelector(numaNodeSelector);
		return this;
	}

	@Override
	public final IListQueryCompiler withQueryTags(final Map<String, String> tags) {
		// Map.copyOf stores an unmodifiable snapshot, so later edits to the caller's map do not
		// change the query; null keys or values make it throw.
		this.builder = this.builder.queryTags(Map.copyOf(tags));
		return this;
	}

	@Override
	public final ListQuery toQuery() {
		return this.builder.build();
	}

	@Override
	public final IPreparedListQuery compile() {
		// The query is built only at this point from the settings gathered so far, and preparing
		// it is left to the subclass.
		return compileQuery(toQuery());
	}

}

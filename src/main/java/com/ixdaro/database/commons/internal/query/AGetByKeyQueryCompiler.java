package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * {@link IGetByKeyQueryBuilder}'s standard implementation
 */
public abstract class AGetByKeyQueryCompiler
		implements
		IGetByKeyQueryBuilder.IGetByKeyCompiler,
		IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler>,
		IGetByKeyQueryBuilder.IGetByKeyQueryBuilderWithTable<IGetByKeyQueryBuilder.IGetByKeyCompiler> {
	/** The resolver used to resolve schema entities. */
	protected final IDatabaseSchemaEntityResolver entityResolver;

	/** The base table. */
	protected String baseTable;

	/** The library-specific query object being filled. */
	protected GetByKeyQuery.GetByKeyQueryBuilder builder;

	/**
	 * Constructor.
	 *
	 * @param entityResolver The resolver used to resolve schema entities.
	 */
	protected AGetByKeyQueryCompiler(final IDatabaseSchemaEntityResolver entityResolver) {
		this.builder = GetByKeyQuery.builder();
		this.entityResolver = entityResolver;
	}

	/**
	 * Returns a prepared query based on the given {@link GetByKeyQuery}. The {@link GetByKeyQuery} has
	 * been built with the methods of this class previously.
	 *
	 * @param query The query to prepare
	 * @return The compiled query, ready to be executed.
	 */
	protected abstract IPreparedGetByKeyQuery compileQuery(final GetByKeyQuery query);

	@Override
	public IPreparedGetByKeyQuery compile() {
		return compileQuery(toQuery());
	}

	@Override
	public GetByKeyQuery toQuery() {
		return this.builder.build();
	}

	@Override
	public IGetByKeyQueryBuilderWithTable<IGetByKeyCompiler> forTable(final String tableName) {
		// Validation runs before anything is stored, so an unknown or keyless table leaves
		// baseTable and the builder unchanged.
		this.validateTable(tableName);
		this.baseTable = tableName;
		this.builder.baseTable(tableName);
		return this;
	}

	/**
	 * Validates that the table exists and has key fields.
	 *
	 * @param tableName The name of the table to check.
	 */
	protected void validateTable(final String tableName) {
		final IDataTable table = this.entityResolver.getTable(tableName); // trigger a check
		// A get-by-key query matches on key fields, so a table with none is rejected with
		// IllegalArgumentException.
		if (table.getKeyFieldNames().isEmpty()) {
			throw new IllegalArgumentException(
					"The table '"
							+ tableName
							+ "' has no key fields. A get-by-key query is impossible on a table with no key fields");
		}
	}

	@Override
	public IGetByKeyCompiler withAliasedFields(final List<AliasedField> fields) {
		// forTable must run first; otherwise this throws NullPointerException with this message.
		final String table = Objects.requireNonNull(this.baseTable, "the table name was not set");
		QueryBuilderUtils.validateFields(this.entityResolver, table, fields);

		this.builder = this.builder.fields(fields);
		return this;
	}

	@Override
	public IGetByKeyCompiler selectingAllTableFields() {
		// Reads baseTable directly, so forTable must have run. Fields follow the table's own
		// order, each built from its name alone.
		final List<AliasedField> allFields =
				this.entityResolver.getTable(this.baseTable).getFields().stream()
						.map(IDataTableField::getName)
						.map(AliasedField::fromFieldName)
						.collect(Collectors.toList());
		// Goes through withAliasedFields, so the generated list gets the same validation as a
		// caller's list.
		return this.withAliasedFields(allFields);
	}

	@Override
	public IGetByKeyCompiler withFieldsWithoutAlias(final List<FieldPath> fields) {
		return withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
	}

	@Override
	public IGetByKeyCompiler withQueryTags(final Map<String, String> tags) {
		// An immutable snapshot of the tags, so later changes to the caller's map are not seen.
		this.builder = this.builder.queryTags(Map.copyOf(tags));
		return this;
	}
}

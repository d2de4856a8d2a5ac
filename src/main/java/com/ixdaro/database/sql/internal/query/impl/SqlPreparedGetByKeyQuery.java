/*
 * Holds a get-by-key query prepared for SQL: the query, the base table's key field names, a
 * dictionary pairing for each key field, and the result format. The constructor is private, so
 * fromQuery builds instances. It resolves the result format from the query's fields and base
 * table, reads the key field names from the resolved table, and looks up each key field's
 * dictionary through the provider.
 */
package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.sql.internal.query.GetByKeyQueryUtil;
import com.ixdaro.database.sql.internal.query.resolution.DictionaryResolverUtil;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.dic.IWritableDictionary;
import com.syvirel.fwk.impl.Pair;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An {@link IPreparedGetByKeyQuery prepared get-by-key query} used for SQL queries.
 */
@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SqlPreparedGetByKeyQuery implements IPreparedGetByKeyQuery {

	final GetByKeyQuery query;
	/**
	 * Filled with the base table's key field names as the table reports them, not with names taken
	 * from the query.
	 */
	final List<String> parameterNames;
	/**
	 * Built from the same key field names as parameterNames, with each name paired to an optional
	 * writable dictionary.
	 */
	final List<Pair<String, Optional<IWritableDictionary<Object>>>> keyFieldDictionaries;
	private final IQueryResultFormat queryResultFormat;

	public static SqlPreparedGetByKeyQuery fromQuery(
			final GetByKeyQuery query,
			final IDomainDictionaryProvider dictionaryProvider,
			final SqlDatabaseEntityResolver resolver
	) {
		// The format is computed once here from the query's field list and base table, using the
		// same provider and resolver as the key lookups.
		final QueryResultFormat format =
				SqlSchemaHelper.getQueryResultFormat(query.getFields(), query.getBaseTable(), dictionaryProvider, resolver);
		final List<String> keyFieldNames = resolver.getTable(query.getBaseTable()).getKeyFieldNames();
		// The dictionary lookup is passed as a function, so GetByKeyQueryUtil resolves each key
		// field's dictionary through this query's provider.
		final List<Pair<String, Optional<IWritableDictionary<Object>>>> keyFieldDictionaries =
				GetByKeyQueryUtil.retrieveKeyFieldDictionaries(
						keyFieldNames,
						query.getBaseTable(),
						resolver,
						field -> DictionaryResolverUtil.resolveDictionary(dictionaryProvider, field));
		return new SqlPreparedGetByKeyQuery(query, keyFieldNames, keyFieldDictionaries, format);
	}

	public List<Pair<String, Optional<IWritableDictionary<Object>>>> getKeyFieldDictionaries() {
		return keyFieldDictionaries;
	}
}

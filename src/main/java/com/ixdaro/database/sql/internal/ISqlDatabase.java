/*
 * Adapts the alterable-database contract to SQL storage by narrowing the version accessor, the
 * schema and data transaction managers and the data streamer to SQL-typed variants, and resolves
 * entities through the head version of the master branch. As a dictionary domain observer, it also
 * supplies a static handler. For each dictionary key whose impacts include CREATE, that handler
 * finds the first schema field bound to the key and maps the field type's default value into the
 * newly created writable dictionary.
 */
package com.ixdaro.database.sql.internal;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlSchemaUpdater;
import com.ixdaro.database.sql.internal.schema.ISqlStructuralSchemaTransactionManager;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDictionaryDomainObserver;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.impl.ImpactType;
import com.ixdaro.dic.provider.impl.LocalDictionaryTransactionResult;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.multiversion.IEpoch;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface ISqlDatabase extends IAlterableDatabase, IDictionaryDomainObserver, IDatabaseWithSqlGenerator {

	@Override
	ISqlVersionAccessor<? extends ASqlDataVersion> getVersionAccessor();

	/**
	 * @return the entity resolver of the head version of the master branch
	 */
	@Override
	default SqlDatabaseEntityResolver getEntityResolver() {
		// The head is looked up on every call, so the resolver follows the latest master version
		// instead of one kept here.
		return getVersionAccessor().getHead(IEpoch.MASTER_BRANCH_NAME).getEntityResolver();
	}

	@Override
	ISqlStructuralSchemaTransactionManager<? extends ISqlSchemaUpdater> schemaTransactionManager();

	@Override
	IDataTransactionManager<? extends ASqlDataVersion> getDataTransactionManager();

	/**
	 * @return the {@link IDomainDictionaryProvider} associated with this database.
	 */
	IDomainDictionaryProvider getDictionaryProvider();

	@Override
	SqlDataStreamer getDataStreamer();

	static void onDictionaryUpdate(LocalDictionaryTransactionResult localResult,
								   SqlDataSchema schema,
								   IDomainDictionaryProvider dictionaryProvider) {
		// Keys whose impacts lack CREATE are skipped, and empty impact data leaves every
		// dictionary untouched.
		localResult.getImpactData().entrySet().stream()
				.filter(e -> e.getValue().contains(ImpactType.CREATE))
				.map(Map.Entry::getKey)
				.forEach(key -> handleNewDictionaryImpact(key, schema, dictionaryProvider));
	}

	private static void handleNewDictionaryImpact(IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey,
												  SqlDataSchema schema,
												  IDomainDictionaryProvider dictionaryProvider) {
		// The field is looked up before the dictionary, so a key with no matching field fails
		// before the provider is asked.
		final IDataTableField dataField = findFieldFromDictionaryKey(dictionaryKey, schema);

		// An absent dictionary throws IllegalStateException, whereas a key with no matching field
		// throws IxdaRoRuntimeException.
		final IWritableDictionary<Object> dictionary = dictionaryProvider.getDictionary(
				dictionaryKey
		)
				.orElseThrow(() ->
						new IllegalStateException("Could not find a dictionary for dictionary key " + dictionaryKey));

		// Maps the default value of the field's type into the newly created dictionary.
		dictionary.map(dataField.getType().getDefaultValue());
	}

	private static ISqlFieldDescription findFieldFromDictionaryKey(
			final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey,
			final SqlDataSchema schema) {
		// If several fields across tables share the key, only the first one met in the schema's
		// table and field iteration order is used.
		return getFields(schema).stream()
				.filter(f -> dictionaryKey.equals(f.getDictionaryKey()))
				.findFirst()
				.orElseThrow(() ->
						new IxdaRoRuntimeException("Could not find a field for dictionary key " + dictionaryKey));
	}

	/**
	 * Flattens the fields of every table into a new list, which is rebuilt on each lookup, so each
	 * created key rescans the whole schema.
	 */
	private static List<ISqlFieldDescription> getFields(SqlDataSchema schema) {
		return schema.getTables()
				.values()
				.stream()
				.map(ISqlDataTable::getFields)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}
}

/*
 * Turns a get-by-key query into a unified query whose condition matches each key field of the base
 * table to a given value. buildFromVersion resolves the table from a database version, passes the
 * key and key-field counts to QueryUtil.ensureKeySize and checks each value against its field's
 * data type before capturing names and values. toUnifiedApiQuery later pairs them by position.
 */
package com.ixdaro.database.commons.internal.query.runner;

import static com.selsaren.condition.impl.BaseConditions.and;
import static com.selsaren.condition.impl.BaseConditions.equal;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.selsaren.store.Types;

import java.util.List;
import java.util.stream.IntStream;

import lombok.Data;

@Data
public class GetByKeyRunnableQuery implements IRunnableQuery {

	private final GetByKeyQuery query;
	private final List<String> keyFieldNames;
	private final List<Object> key;

	/**
	 * Private, so buildFromVersion, which validates the key first, is the only way to create one.
	 */
	private GetByKeyRunnableQuery(
			final GetByKeyQuery query,
			final List<String> keyFieldNames,
			final List<Object> key
	) {
		this.query = query;
		this.keyFieldNames = keyFieldNames;
		this.key = key;
	}

	public static GetByKeyRunnableQuery buildFromVersion(
			final IDatabaseVersion version,
			final GetByKeyQuery query,
			final List<Object> key
	) {
		final IDataTable table = version.getEntityResolver().getTable(query.getBaseTable());
		final List<String> keyFieldNames = table.getKeyFieldNames();
		QueryUtil.ensureKeySize(key.size(), keyFieldNames.size());
		for (int i = 0; i < key.size(); i++) {
			IDataTableField field = table.getField(keyFieldNames.get(i));
			Types.validateValueType(
					"Failed to compute query: field " + field.getName(),
					"key[" + i + "]",
					key.get(i),
					field.getType().getDataType()
			);
		}
		return new GetByKeyRunnableQuery(query, keyFieldNames, key);
	}

	@Override
	public UnifiedApiQuery toUnifiedApiQuery() {
		// Builds one equal condition per key field, pairing the i-th field name with the i-th key
		// value, and joins them with and; for fields [region, id] and key ["EU", 42] that gives
		// region = "EU" and id = 42.
		final IConstantCondition getByKeyCondition = and(IntStream.range(0, keyFieldNames.size())
				.mapToObj(i -> equal(FieldPath.of(keyFieldNames.get(i)), key.get(i)))
				.toArray(IConstantCondition[]::new));

		return UnifiedApiQuery.from(query, getByKeyCondition);
	}

	@Override
	public String describe() {
		return getClass().getSimpleName()
				+ "(query=" + query.describe()
				+ ", keyFieldNames=" + keyFieldNames
				+ ", key=" + key
				+ ")";
	}
}

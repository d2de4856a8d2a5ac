package com.ixdaro.database.api.query;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordFormat;

import java.util.Optional;

/**
 * Format of the results of a query and the associated dictionaries.
 */
public interface IQueryResultFormat {
	/**
	 * Gets the format of the cursor returned when running this query without dictionarization.
	 *
	 * @return The result format without dictionarization.
	 */
	IRecordFormat getPlainRecordFormat();

	/**
	 * Gets the format of the cursor returned when running this query with dictionarization.
	 *
	 * @return The result format with dictionarization.
	 */
	IRecordFormat getDictionarizedRecordFormat();

	/**
	 * Getter for the dictionary associated to a store field returned by the query.
	 *
	 * @param storeField The fully qualified store field name with dots, i.e. {@code table.field}.
	 * @return The dictionary
	 * @see AliasedField
	 */
	Optional<IDictionary<Object>> getDictionary(String storeField);
}

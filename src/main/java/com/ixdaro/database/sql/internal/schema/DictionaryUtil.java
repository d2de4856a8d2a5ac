package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.selsaren.dic.IDictionary;

import java.util.Optional;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class DictionaryUtil {

	private DictionaryUtil() {}

	/**
	 * Resolve the {@link IDictionary} of the given <code>fieldName</code>.
	 *
	 * @param database The database on which the field exists.
	 * @param tableName The name of the table on which the field exists.
	 * @param fieldName The name of the field for which to obtain the {@link IDictionary}.
	 */
	public static Optional<IDictionary<Object>> resolveDictionary(
		ISqlDatabase database,
		String tableName,
		String fieldName
	) {
		// Always resolves against the master head, so the result reflects the latest committed
		// version rather than any version a query may be pinned to.
		ASqlDataVersion databaseVersion = database.getVersionAccessor().getMasterHead();
		// Empty when the field has no dictionary in that version.
		return databaseVersion.resolveDictionary(new StoreField(tableName, fieldName))
			// Adapts the element type of the optional to the declared return type.
			.map(v -> v);
	}
}

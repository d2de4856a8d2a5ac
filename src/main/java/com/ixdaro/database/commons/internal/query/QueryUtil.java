package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.QueryTags;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings.GetByKeyBehavior;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Rules shared by the query runners.
 */
public class QueryUtil {

	/**
	 * This class only holds static methods.
	 */
	private QueryUtil() {
	}

	/**
	 * @param queryTags the tags of a query
	 * @return true if the query is tagged with one of the {@link QueryTags#FEEDING_CATEGORIES feeding categories}
	 */
	public static boolean isFeeding(final Map<String, String> queryTags) {
		final String category = queryTags.get(QueryTags.TAG_CATEGORY);
		// A query without a category tag is never feeding.
		return category != null && QueryTags.FEEDING_CATEGORIES.contains(category);
	}

	/**
	 * Applies the configured behavior to a get-by-key query: let it run, log a warning, or refuse it.
	 *
	 * @param logger     the logger of the runner
	 * @param databaseId the queried database
	 * @param query      the query
	 * @param behavior   the configured behavior
	 * @throws IxdaRoRuntimeException if get-by-key queries are forbidden
	 */
	public static void behaviorOnGetByKeyQuery(
			final Logger logger,
			final DatabaseId databaseId,
			final GetByKeyQuery query,
			final GetByKeyBehavior behavior) {
		// A null behavior throws NullPointerException at the switch.
		switch (behavior) {
		case ALLOW:
			break;
		case WARN:
			// The supplier form builds the message only when WARNING is loggable.
			logger.warning(() -> "Get-by-key query on database " + databaseId.getId() + ": " + query.describe());
			break;
		case FORBIDDEN:
			// This throws before the query runs, naming the database and the query.
			throw new IxdaRoRuntimeException("Get-by-key queries are forbidden on database "
					+ databaseId.getId() + ": " + query.describe());
		// This guards against enum constants added without a matching case.
		default:
			throw new IllegalStateException("Unknown get-by-key behavior " + behavior);
		}
	}

	/**
	 * @param keySize       the number of values of the key
	 * @param keyFieldCount the number of key fields of the table
	 * @throws IllegalArgumentException if they differ
	 */
	public static void ensureKeySize(final int keySize, final int keyFieldCount) {
		// The sizes must be exactly equal, so both partial and overlong keys are rejected.
		if (keySize != keyFieldCount) {
			throw new IllegalArgumentException("The key has " + keySize + " values but the table has "
					+ keyFieldCount + " key fields");
		}
	}
}

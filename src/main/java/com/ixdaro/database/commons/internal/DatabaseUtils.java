package com.ixdaro.database.commons.internal;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.lic.impl.IxdaRoLicense;
import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.ixdaro.lic.impl.Licensing;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Utilities for connectors implementations to interact with a database.
 *
 */
public class DatabaseUtils {

	private DatabaseUtils() {
		// Do nothing
	}

	/**
	 * Checks that the license used for the current instance allows to use DirectQuery.
	 *
	 * @throws LicenseRuntimeException If the License could not be found or if the current License does not allow DirectQuery.
	 */
	public static void checkDirectQueryLicense() {
		final IxdaRoLicense license = Licensing.getLicense();
		// The license is fetched before validity is checked, but it is only read once the check
		// passes.
		if (!Licensing.checkLicense()) {
			throw new LicenseRuntimeException("Check that your license is correctly installed.");
		} else if (!license.getDirectQueryEnabled() && !"DEV".equals(license.getEnv())) {
			throw new LicenseRuntimeException("Your license does not allow DirectQuery features. "
					+ "Check that your license is correctly installed and that it enables the 'DirectQuery' component.");
		}
	}

	/**
	 * Checks that no invalid {@link IDataTableField field} is used in {@link DistinctQuery distinct queries}.
	 * <p>
	 * In particular, vector fields are detected and rejected.
	 *
	 * @param query    A distinct query.
	 * @param resolver An entity resolver to find table fields description.
	 * @throws IxdaRoRuntimeException If the query uses invalid fields.
	 */
	public static void checkQuery(DistinctQuery query, IDatabaseSchemaEntityResolver resolver) {
		checkFields(query.getFields(), resolver, query.getBaseTable());
	}

	/**
	 * Checks that no invalid {@link IDataTableField field} is used in {@link DistinctQuery distinct queries}.
	 *
	 * @param fields    The {@link DistinctQuery#getFields() fields of a distinct query}.
	 * @param resolver  An entity resolver to find table fields description.
	 * @param baseTable Name of the base table for the queries.
	 * @throws IxdaRoRuntimeException If the query uses invalid fields.
	 */
	private static void checkFields(List<AliasedField> fields, IDatabaseSchemaEntityResolver resolver, String baseTable) {
		// Every field is resolved against the base table first, so an unresolvable path fails here
		// before the vector check.
		final var fieldDescs = fields.stream()
																 .map(f -> resolver.getField(new ReachableField(baseTable, f.getFieldPath())))
																 .filter(f -> f.getType().isArray())
																 .collect(Collectors.toUnmodifiableList());
		// Reports all vector fields at once rather than stopping at the first one; an empty field
		// list always passes.
		if (!fieldDescs.isEmpty()) {
			throw new IxdaRoRuntimeException("Cannot perform a distinct query on vector fields : " + fieldDescs);
		}
	}
}

package com.selsaren.store.selection;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A select query is composed of a list of fields and a {@link IDatastore} name.
 *
 */
public interface ISelection extends Serializable {

	/**
	 * Returns the name of the {@link IDatastore} to query.
	 *
	 * @return the name of the {@link IDatastore} to query.
	 */
	String getBaseStore();

	/**
	 * @return the list of fields to query.
	 */
	List<AliasedField> getFields();

	/**
	 * Finds a field by its alias.
	 *
	 * @param alias The alias attached to the field.
	 * @return The found field.
	 * @throws IllegalArgumentException If no field with the given alias can be found.
	 */
	default AliasedField findFieldByAlias(final String alias) {
		// Returns any field carrying the alias, not necessarily the first; the match is exact and
		// case-sensitive.
		return getFields().stream()
				.filter(f -> f.getAlias().equals(alias))
				.findAny()
				.orElseThrow(() -> new IllegalArgumentException("No field with alias " + alias + " in the selection"));
	}

	/**
	 * Returns a map linking each field alias to its SQL like expression (see {@link DeprecatedDatabaseApi#getExpression}).
	 *
	 * @return A map linking each field alias to its SQL like expression.
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "5.10.0")
	default Map<String, String> getFieldExpressions() {
		// Collectors.toUnmodifiableMap throws IllegalStateException on a duplicate alias and
		// NullPointerException on a null key or value.
		return getFields().stream()
				.collect(Collectors.toUnmodifiableMap(AliasedField::getAlias, DeprecatedDatabaseApi::getExpression));
	}

	/**
	 * Returns a map linking each field alias to the {@link AliasedField} object.
	 *
	 * @return A map linking each field alias to the mapped {@link AliasedField}.
	 */
	default Map<String, AliasedField> getFieldsByAlias() {
		// Throws IllegalStateException if two fields share an alias, so this relies on the fields
		// having passed Selection.checkFields.
		return getFields().stream().collect(Collectors.toUnmodifiableMap(AliasedField::getAlias, Function.identity()));
	}
}

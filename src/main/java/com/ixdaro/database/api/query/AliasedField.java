package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.FieldPath;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * A field selected by a query, with the alias under which it appears in the result.
 *
 * <b>Unstable Api</b>
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AliasedField implements Serializable {
	/**
	 * Changing this makes instances serialized with the current value fail to deserialize.
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * The name of the field in the result.
	 */
	@NonNull String alias;

	/**
	 * The path towards the field, from the base table of the query.
	 */
	@NonNull FieldPath fieldPath;

	/**
	 * Creates an aliased field.
	 *
	 * @param alias     the name of the field in the result
	 * @param fieldPath the path towards the field
	 * @return the created field
	 */
	public static AliasedField create(final String alias, final FieldPath fieldPath) {
		// A null alias or path throws NullPointerException, from the Lombok @NonNull checks.
		return new AliasedField(alias, fieldPath);
	}

	/**
	 * Creates an aliased field for a field of the base table, aliased by its own name.
	 *
	 * @param fieldName the name of the field of the base table
	 * @return the created field
	 */
	public static AliasedField fromFieldName(final String fieldName) {
		// For example, "price" gives alias "price" and a path with no join names and field
		// "price".
		return create(fieldName, FieldPath.of(fieldName));
	}
}

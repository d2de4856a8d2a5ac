package com.ixdaro.database.api.schema;

import java.io.Serializable;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Identifier of a database.
 *
 * <b>Unstable Api</b>
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class DatabaseId implements Serializable {
	private static final long serialVersionUID = 60000L;

	/**
	 * The identifier.
	 */
	String id;

	/**
	 * Creates a new random identifier.
	 *
	 * @return the created identifier
	 */
	public static DatabaseId create() {
		// This is the 36-character string form of a random UUID.
		return new DatabaseId(UUID.randomUUID().toString());
	}

	/**
	 * Creates an identifier with the given value.
	 *
	 * @param id the value of the identifier
	 * @return the created identifier
	 */
	public static DatabaseId create(final String id) {
		// There is no check here: null or empty values are accepted as they are.
		return new DatabaseId(id);
	}
}

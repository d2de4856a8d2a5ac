package com.ixdaro.database.api.schema;

import java.io.Serializable;
import java.util.Arrays;

import lombok.NonNull;
import lombok.Value;

/**
 * Path towards a field, relative to a base table: the joins to follow from the base table, then the name of the
 * field on the reached table.
 *
 * <b>Unstable Api</b>
 * @see ReachableField
 */
@Value
public class FieldPath implements Serializable {
	private static final long serialVersionUID = 60000L;

	/**
	 * The joins leading from the base table to the table of the field.
	 */
	@NonNull JoinPath path;

	/**
	 * The name of the field on the reached table.
	 */
	@NonNull String field;

	/**
	 * Creates a path from its elements: the join names, then the field name as last element.
	 *
	 * @param path the join names followed by the field name
	 * @return the created path
	 */
	public static FieldPath of(final String... path) {
		// The last element is always the field, so at least one element is required.
		if (path.length == 0) {
			throw new IllegalArgumentException("A field path needs at least a field name");
		}
		// For example, of("a", "b", "price") gives joins ["a", "b"] and field "price", while
		// of("price") gives no joins.
		return new FieldPath(
				JoinPath.of(Arrays.asList(path).subList(0, path.length - 1)),
				path[path.length - 1]);
	}
}

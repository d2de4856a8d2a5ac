package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Helpers of the query builders.
 */
public class QueryBuilderUtils {

	/**
	 * This class only holds static methods.
	 */
	private QueryBuilderUtils() {
	}

	/**
	 * Checks that every field is reachable from the base table.
	 *
	 * @param entityResolver the resolver of the schema
	 * @param baseTable      the base table of the query
	 * @param fields         the fields of the query
	 */
	public static void validateFields(
			final IDatabaseSchemaEntityResolver entityResolver,
			final String baseTable,
			final List<AliasedField> fields) {
		// The resolver throws for a field that cannot be reached.
		fields.forEach(field -> entityResolver.getField(new ReachableField(baseTable, field.getFieldPath())));
	}

	/**
	 * Aliases each field by its position in the list, so the result is read by position.
	 *
	 * @param fields the fields
	 * @return the aliased fields, in the same order
	 */
	public static List<AliasedField> toPositionalSelectionFields(final List<FieldPath> fields) {
		// The aliases are the decimal positions, in order. For example, [a.b, c] gives aliases "0"
		// and "1", so field i is read under String.valueOf(i).
		return IntStream.range(0, fields.size())
				.mapToObj(i -> AliasedField.create(String.valueOf(i), fields.get(i)))
				.collect(Collectors.toList());
	}
}

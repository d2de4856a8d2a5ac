package com.ixdaro.database.sql.internal.schema;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Configures custom types in the schema.
 */
public class CustomTypeConfigurer {

	private CustomTypeConfigurer() {
		// static utility methods
	}

	/**
	 * Adds a custom {@link com.ixdaro.type.IFieldType} and
	 * {@link com.ixdaro.database.sql.internal.readers.IResponseReaderCreator} to each field in the supplied {@link
	 * SqlDataTable} for the given field name and returns a new {@link SqlDataTable} with the additions.
	 *
	 * @param table             The table with the fields to add the custom type configuration to.
	 * @param customTypeConfigs A map of field names to {@link CustomTypeConfig}
	 * @return A new table with a new schema and augmented fields.
	 */
	public static SqlDataTable addCustomTypes(
			SqlDataTable table,
			Map<String, CustomTypeConfig> customTypeConfigs) {

		// The builder starts from the original table, so everything except the field list is
		// carried over unchanged.
		final SqlDataTable.SqlDataTableBuilder tableBuilder = table.toBuilder();
		final List<ISqlFieldDescription> sqlFields = table.getFields();
		final List<ISqlFieldDescription> sqlFieldsWithReader = sqlFields.stream()
				.map(f -> {
					// Lookup is by exact field name; fields with no entry are kept as the same
					// instance.
					CustomTypeConfig typeConfig = customTypeConfigs.get(f.getName());
					if (typeConfig == null) {
						return f;
					}
					// Only single-column fields can take a custom type; a matching name on a
					// vector field fails the whole call instead of being skipped.
					return ISqlFieldDescriptionVisitor.switchOnType(f,
							simpleField -> simpleField.toBuilder()
									.type(typeConfig.getFieldType())
									.customReaderCreator(typeConfig.getCustomReaderCreator())
									.build(),
							multiColumnVector -> {
								throw new IllegalStateException(
										"Readers are automatically defined for multi-column vectors");
							},
							unnestedVector -> {
								throw new IllegalStateException(
										"Readers are automatically defined for unnested vectors");
							});
				})
				.collect(Collectors.toUnmodifiableList());
		// The input table is not modified; entries naming no existing field are silently ignored.
		return tableBuilder.fields(sqlFieldsWithReader)
				.build();
	}
}

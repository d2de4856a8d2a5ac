package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsStrings;

/**
 * Utility class for transforming {@link ISqlFieldDescription}s.
 *
 */
public class FieldTransformationUtil {

	private FieldTransformationUtil() {
		// Private constructor for utility class
	}

	/**
	 * Turns a field into a dictionarized version.
	 *
	 * @param field the field to dictionarize
	 * @return a new dictionarized field description; throws an exception if the given argument
	 * 		cannot be dictionarized for any reason.
	 */
	public static ISqlFieldDescription dictionarizeFieldDescription(ISqlFieldDescription field) {
		// Only single-column fields can be dictionarized; both vector field kinds throw.
		return ISqlFieldDescriptionVisitor.switchOnType(
				field,
				sqlField -> sqlField.toBuilder().hasDictionary(true).build(),
				FieldTransformationUtil::throwCannotDictionarize,
				FieldTransformationUtil::throwCannotDictionarize
		);
	}

	/**
	 * Throws an exception that signifies the cause of why a field cannot be dictionarized.
	 * <p>
	 * This is a {@link java.util.function.Function} used with
	 * {@link com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor}.
	 *
	 * @param description the field description of the invalid field.
	 * @param <T>         the type of field, only used for method compatibility.
	 * @return nothing
	 * @see java.util.function.Function
	 */
	public static <T extends ISqlFieldDescription> T throwCannotDictionarize(final T description) {
		throw new IxdaRoRuntimeException("Cannot dictionarize vectorized column : " + description);
	}

	/**
	 * Renames a field description.
	 *
	 * @param field   the field description to rename
	 * @param newName the new name for the field
	 * @return a new field description with the same content except the name.
	 * @throws IllegalArgumentException if name is invalid.
	 */
	public static ISqlFieldDescription renameField(final ISqlFieldDescription field, final String newName) {
		// The name is checked before the visitor runs, so a blank name fails even for field kinds
		// the visitor would reject.
		QfsStrings.requireNonNullNorBlank(newName, "New field name");
		return ISqlFieldDescriptionVisitor.switchOnType(
				field,
				singleColumnField -> singleColumnField.toBuilder().name(newName).build(),
				multiColumnField -> multiColumnField.toBuilder().name(newName).build(),
				unnestedVectorColumn -> unnestedVectorColumn.toBuilder().name(newName).build()
		);
	}

	/**
	 * Renames the table of a field description.
	 *
	 * @param field   the field description to update
	 * @param newTableName the new name for the field table
	 * @return a new field description with the same content except the table name.
	 * @throws IllegalArgumentException if name is invalid.
	 */
	public static ISqlFieldDescription renameFieldTable(final ISqlFieldDescription field, final String newTableName) {
		QfsStrings.requireNonNullNorBlank(newTableName, "New table name");
		return ISqlFieldDescriptionVisitor.switchOnType(
				field,
				singleColumnField -> singleColumnField.toBuilder().tableName(newTableName).build(),
				multiColumnField -> multiColumnField.toBuilder().tableName(newTableName).build(),
				unnestedVectorColumn ->  unnestedVectorColumn.toBuilder().tableName(newTableName).build()
		);
	}

}

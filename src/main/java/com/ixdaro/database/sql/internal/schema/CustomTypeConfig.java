package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.type.IFieldType;

import lombok.Data;

/**
 * Represents a configuration that gives an {@link IFieldType} and a custom {@link IResponseReaderCreator}.
 *
 */
@Data
public class CustomTypeConfig {

	private final IFieldType fieldType;
	private final IResponseReaderCreator<?> customReaderCreator;

	/**
	 * Constructor.
	 *
	 * @param fieldType          The field type.
	 * @param customReaderCreator The reader creator for the field.
	 */
	public CustomTypeConfig(
			IFieldType fieldType,
			IResponseReaderCreator<?> customReaderCreator) {
		this.fieldType = fieldType;
		this.customReaderCreator = customReaderCreator;
	}
}

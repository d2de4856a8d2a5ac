package com.ixdaro.type;

import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;

/**
 * The type of a field: its {@link Types data type} code, the class of its values and its default
 * value.
 */
public interface IFieldType {

	/**
	 * Returns the data type code of the field, as built by {@link Types}.
	 *
	 * @return the data type code
	 */
	int getDataType();

	/**
	 * Returns the class of the values of the field.
	 *
	 * @return the data class
	 */
	Class<?> getDataClass();

	/**
	 * Returns the value used when a value is missing.
	 *
	 * @return the default value, possibly {@code null}
	 */
	Object getDefaultValue();

	/**
	 * Returns whether the field accepts {@code null}.
	 *
	 * @return {@code true} if the field is nullable
	 */
	default boolean isNullable() {
		// Nullability, array-ness, empty-string support and content type are all derived from the
		// data type code, so an implementation only has to get getDataType right for these to
		// agree with it.
		return Types.isNullable(getDataType());
	}

	/**
	 * Returns whether the field holds arrays (vectors).
	 *
	 * @return {@code true} for an array type
	 */
	default boolean isArray() {
		return Types.isArray(getDataType());
	}

	/**
	 * Returns whether the field accepts the empty string as a value.
	 *
	 * @return {@code true} if the empty string is supported
	 */
	default boolean supportsEmptyString() {
		return Types.supportEmptyString(getDataType());
	}

	/**
	 * Returns the extended content type of the field.
	 *
	 * @return the content type
	 */
	default ExtendedContentType getContentType() {
		return ExtendedContentType.fromType(getDataType());
	}
}

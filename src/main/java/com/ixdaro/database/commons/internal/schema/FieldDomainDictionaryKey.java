package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;

import lombok.Value;

/**
 * Key of the domain dictionary of a field, given by its table and its name.
 */
@Value
public class FieldDomainDictionaryKey implements IApplicationDictionaryProvider.IDomainDictionaryKey {

	/** The name of the table of the field. */
	String store;

	/** The name of the field. */
	String field;

	/**
	 * @param field a field
	 * @return the key of the dictionary of this field
	 */
	public static FieldDomainDictionaryKey of(final StoreField field) {
		// @Value equality compares store and field, so keys built from equal StoreFields are equal
		// and find the same dictionary.
		return new FieldDomainDictionaryKey(field.getStore(), field.getName());
	}
}

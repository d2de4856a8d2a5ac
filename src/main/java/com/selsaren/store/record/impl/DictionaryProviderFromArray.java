package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;

/**
 * A dictionary provider holding the dictionary of each field in an array, null for a field without one.
 */
public class DictionaryProviderFromArray implements IDictionaryProvider {

	/** The dictionary of each field. */
	protected final IDictionary<?>[] dictionaries;

	/**
	 * @param dictionaries the dictionary of each field, null for a field without one
	 */
	public DictionaryProviderFromArray(final IDictionary<?>... dictionaries) {
		this.dictionaries = dictionaries;
	}

	@Override
	public IDictionary<?> getDictionary(final int fieldIndex) {
		// An index past the array gives null, so a shorter array leaves the trailing fields plain.
		// A negative index throws.
		return fieldIndex < this.dictionaries.length ? this.dictionaries[fieldIndex] : null;
	}

}

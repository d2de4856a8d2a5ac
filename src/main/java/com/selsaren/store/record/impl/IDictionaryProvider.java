package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;

/**
 * Gives the dictionary of each field of a record format.
 */
@FunctionalInterface
public interface IDictionaryProvider {

	/**
	 * @param fieldIndex the index of a field
	 * @return the dictionary of that field, null if the field is not dictionarized
	 */
	IDictionary<?> getDictionary(int fieldIndex);

}

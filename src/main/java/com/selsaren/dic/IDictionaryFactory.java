package com.selsaren.dic;

import com.selsaren.chunk.IAllocationSettings;

/**
 * Creates dictionaries.
 */
public interface IDictionaryFactory {

	/**
	 * @param type the type of the keys, as described in {@link com.selsaren.store.Types}
	 * @param settings the settings of the allocation of the dictionary
	 * @return a new dictionary for keys of that type
	 */
	IWritableDictionary<?> createSingle(int type, IAllocationSettings settings);

}

package com.ixdaro.dic.provider;

import com.ixdaro.dic.provider.impl.DictionaryConfiguration;
import com.ixdaro.dic.provider.impl.GlobalDictionaryTransactionResult;
import com.selsaren.chunk.IAllocationSettings;

/**
 * A transaction on the dictionaries of an application dictionary provider: its changes are seen by everyone once it
 * is committed.
 */
public interface IDictionaryProviderTransaction extends AutoCloseable {

	/**
	 * Creates a dictionary.
	 *
	 * @param domainKey the domain of the dictionary
	 * @param dictionaryKey the key of the dictionary in its domain
	 * @param type the type of the keys
	 * @param settings the settings of the allocation of the dictionary
	 */
	void newDictionary(IDomainKey domainKey, IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey, int type, IAllocationSettings settings);

	/**
	 * Creates a dictionary.
	 *
	 * @param domainKey the domain of the dictionary
	 * @param dictionaryKey the key of the dictionary in its domain
	 * @param configuration the configuration of the dictionary
	 */
	void newDictionary(IDomainKey domainKey, IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey, DictionaryConfiguration configuration);

	/**
	 * Replaces a dictionary with a new, empty one of another configuration.
	 *
	 * @param domainKey the domain of the dictionary
	 * @param dictionaryKey the key of the dictionary in its domain
	 * @param configuration the new configuration of the dictionary
	 */
	void editDictionary(IDomainKey domainKey, IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey, DictionaryConfiguration configuration);

	/**
	 * Makes a dictionary key lead to the dictionary of another key.
	 *
	 * @param mainKey the key whose dictionary is kept
	 * @param mergedKey the key that then leads to that dictionary
	 */
	void mergeDictionaries(IApplicationDictionaryProvider.GlobalDictionaryKey mainKey, IApplicationDictionaryProvider.GlobalDictionaryKey mergedKey);

	/**
	 * Publishes the changes, and tells the observers of each domain what they did to its dictionaries.
	 *
	 * @return what the transaction did to each dictionary key
	 */
	GlobalDictionaryTransactionResult commit();

	/**
	 * Drops the changes.
	 */
	void rollback();

	/**
	 * Drops the changes if they were not committed.
	 */
	@Override
	void close();

}

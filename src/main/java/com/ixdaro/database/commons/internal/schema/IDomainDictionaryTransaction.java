package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.dic.provider.impl.DictionaryConfiguration;
import com.selsaren.chunk.IAllocationSettings;

/**
 * Transaction on a domain dictionary.
 *
 */
public interface IDomainDictionaryTransaction extends AutoCloseable {

	/**
	 * Creates a dictionary.
	 * 
	 * @param key
	 *            the ID of the dictionary
	 * @param serializerId
	 *            ID identifying the serializer of the dictionary
	 * @param allocationSettings
	 *            the memory allocation settings of the dictionary
	 */
	public void newDictionary(IDomainDictionaryKey key,
			int serializerId,
			IAllocationSettings allocationSettings);

	/**
	 * Creates a dictionary configured by the {@link DictionaryConfiguration} parameter.
	 * 
	 * @param key
	 *            the ID of the dictionary
	 * @param configuration
	 *            the configuration of the dictionary
	 */
	public void newDictionary(IDomainDictionaryKey key,
			DictionaryConfiguration configuration);

	/**
	 * Edits a dictionary with the key and configuration specified by the
	 * {@link DictionaryConfiguration} parameter.
	 * 
	 * @param key
	 *            the ID of the dictionary
	 * @param configuration
	 *            the configuration of the dictionary
	 */
	public void editDictionary(IDomainDictionaryKey key,
			DictionaryConfiguration configuration);

	/**
	 * Merges the source dictionary into the target dictionary.
	 * 
	 * @param sourceKey
	 *            the ID of the dictionary to merge in the target
	 * @param targetKey
	 *            the ID of the dictionary to merge with
	 */
	public void mergeDictionaries(IDomainDictionaryKey sourceKey,
			IDomainDictionaryKey targetKey);

	/**
	 * Validates the transaction i.e. the domain dictionaries.
	 */
	public void commit();

	/**
	 * Cancels the transaction i.e. the domain dictionaries will not be modified.
	 */
	public void rollback();

	/**
	 * Gives the global dictionary key associated with the given domain dictionary key.
	 * 
	 * @param domainDictionaryKey
	 *            a domain key specific to the database
	 * @return the matching global key in the application
	 */
	public GlobalDictionaryKey toGlobalDictionaryKey(IDomainDictionaryKey domainDictionaryKey);

	/**
	 * Closes the transaction.
	 */
	@Override
	public void close();

}

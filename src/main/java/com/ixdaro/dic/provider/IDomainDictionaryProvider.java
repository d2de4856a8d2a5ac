package com.ixdaro.dic.provider;

import com.selsaren.dic.IWritableDictionary;

import java.util.Optional;

/**
 * Gives the dictionaries of one domain.
 */
public interface IDomainDictionaryProvider {

	/**
	 * @return the key of the domain
	 */
	IDomainKey getDomainKey();

	/**
	 * @param key the key of a dictionary in the domain
	 * @return the committed dictionary at that key, empty if there is none
	 */
	Optional<IWritableDictionary<Object>> getDictionary(IApplicationDictionaryProvider.IDomainDictionaryKey key);

	/**
	 * @return the transaction in progress on the dictionaries, started if there is none
	 */
	IDictionaryProviderTransaction getOrCreateTransaction();

	/**
	 * @param observer told of the changes each committed transaction makes on the dictionaries of the domain, but
	 *        for a transaction this provider opened: its owner installs its schema after the commit
	 */
	void registerObserver(IDictionaryDomainObserver observer);

}

package com.ixdaro.dic.provider;

import com.ixdaro.dic.provider.impl.LocalDictionaryTransactionResult;

/**
 * Told of the changes a committed transaction made on the dictionaries of its domain.
 */
public interface IDictionaryDomainObserver {

	/**
	 * @param localResult the changes made on the dictionaries of the domain
	 */
	void onDictionaryUpdate(LocalDictionaryTransactionResult localResult);

}

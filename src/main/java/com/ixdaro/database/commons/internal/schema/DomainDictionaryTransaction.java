/*
 * Wraps a dictionary provider transaction that is bound to one domain key, so callers work only
 * with per-domain dictionary keys. Each call goes to the underlying transaction with that fixed
 * domain key added, either as a separate argument or paired with the dictionary key in a
 * GlobalDictionaryKey. Commit, rollback and close pass straight through, so the caller drives the
 * wrapped transaction's lifecycle through this object.
 */
package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainKey;
import com.ixdaro.dic.provider.impl.DictionaryConfiguration;
import com.selsaren.chunk.IAllocationSettings;

/**
 * Base implementation for {@link IDomainDictionaryTransaction} which is delegating everything to the provided underlying {@link IDictionaryProviderTransaction}.
 *
 */
public class DomainDictionaryTransaction implements IDomainDictionaryTransaction {
    /**
     * Receives every forwarded call; besides this and the domain key, the class holds no state.
     */
    private final IDictionaryProviderTransaction underlying;
    private final IDomainKey domainKey;

    @Override
    public void newDictionary(
            final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryIdentifier,
            final int type,
            final IAllocationSettings settings) {
        underlying.newDictionary(domainKey, dictionaryIdentifier, type, settings);
    }

    @Override
    public void newDictionary(
            final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryIdentifier,
            final DictionaryConfiguration allocationInformation) {
        underlying.newDictionary(domainKey, dictionaryIdentifier, allocationInformation);
    }

    @Override
    public void editDictionary(
            final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryIdentifier,
            final DictionaryConfiguration allocationInformation) {
        underlying.editDictionary(domainKey, dictionaryIdentifier, allocationInformation);
    }

    @Override
    public void mergeDictionaries(
            final IApplicationDictionaryProvider.IDomainDictionaryKey mainDomainKey,
            final IApplicationDictionaryProvider.IDomainDictionaryKey mergedDomainKey) {
        // Both keys get the same domain, so a merge here combines dictionaries within this
        // object's domain only; the first argument is the main key and the second the merged one.
        underlying.mergeDictionaries(
                new IApplicationDictionaryProvider.GlobalDictionaryKey(domainKey, mainDomainKey),
                new IApplicationDictionaryProvider.GlobalDictionaryKey(domainKey, mergedDomainKey));
    }

    @Override
    public void commit() {
        underlying.commit();
    }

    @Override
    public void rollback() {
        underlying.rollback();
    }

    @Override
    public IApplicationDictionaryProvider.GlobalDictionaryKey toGlobalDictionaryKey(
            IApplicationDictionaryProvider.IDomainDictionaryKey key) {
        // Builds the same pairing used in mergeDictionaries, so callers can name one of this
        // domain's dictionaries through interfaces that expect a global key.
        return new IApplicationDictionaryProvider.GlobalDictionaryKey(domainKey, key);
    }

    @Override
    public void close() {
        underlying.close();
    }

    public DomainDictionaryTransaction(
            final IDictionaryProviderTransaction underlying,
            final IDomainKey domainKey) {
        this.underlying = underlying;
        this.domainKey = domainKey;
    }
}

package com.ixdaro.dic.provider.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.store.Types;

/** C10: dictionary provider transactions publish their dictionaries on commit only. */
public class BasicApplicationDictionaryProviderTest {

	static final IApplicationDictionaryProvider.IDomainDictionaryKey A = new IApplicationDictionaryProvider.IDomainDictionaryKey() {};
	static final IApplicationDictionaryProvider.IDomainDictionaryKey B = new IApplicationDictionaryProvider.IDomainDictionaryKey() {};

	@Test
	public void testTransactions() {
		final BasicApplicationDictionaryProvider provider = new BasicApplicationDictionaryProvider();
		final IDomainDictionaryProvider domain = provider.getOrCreateDictionaryDomain(
				IApplicationDictionaryProvider.createSpecificDomainName("DATABASE", "db"));
		assertSame(domain, provider.getOrCreateDictionaryDomain(IApplicationDictionaryProvider.createSpecificDomainName("DATABASE", "db")));

		// A rolled back creation leaves nothing
		try (IDictionaryProviderTransaction transaction = domain.getOrCreateTransaction()) {
			transaction.newDictionary(domain.getDomainKey(), A, Types.TYPE_STRING, null);
			transaction.rollback();
		}
		assertFalse(domain.getDictionary(A).isPresent());

		final IDictionaryProviderTransaction transaction = domain.getOrCreateTransaction();
		assertSame(transaction, domain.getOrCreateTransaction());
		transaction.newDictionary(domain.getDomainKey(), A, Types.TYPE_STRING, null);
		// The same creation again is ignored, another type is refused
		transaction.newDictionary(domain.getDomainKey(), A, Types.TYPE_STRING, null);
		assertThrows(ConflictException.class, () -> transaction.newDictionary(domain.getDomainKey(), A, Types.TYPE_INT, null));
		transaction.newDictionary(domain.getDomainKey(), B, Types.TYPE_STRING, null);
		transaction.mergeDictionaries(
				new IApplicationDictionaryProvider.GlobalDictionaryKey(domain.getDomainKey(), A),
				new IApplicationDictionaryProvider.GlobalDictionaryKey(domain.getDomainKey(), B));
		assertFalse(domain.getDictionary(A).isPresent());
		transaction.commit();
		transaction.close();

		final IWritableDictionary<Object> a = domain.getDictionary(A).orElseThrow();
		assertEquals(0, a.map("x"));
		// The merged key leads to the same dictionary
		assertSame(a, domain.getDictionary(B).orElseThrow());
		assertTrue(domain.getOrCreateTransaction() != transaction);
	}

}

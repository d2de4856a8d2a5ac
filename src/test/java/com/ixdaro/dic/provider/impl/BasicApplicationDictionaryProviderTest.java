/*
 * Drives BasicApplicationDictionaryProvider through its domains and transactions. Domains are
 * looked up by name, and asking again for the same name returns the same instance. A transaction
 * only publishes its dictionaries when it commits. A merge makes two keys lead to one dictionary.
 * A commit reports, for each key it touched, the kinds of impact, and tells the observers of each
 * domain the impacts on that domain's keys, except the domain that opened the transaction.
 */
package com.ixdaro.dic.provider.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.IDomainKey;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.store.Types;

/** Dictionary provider transactions publish their dictionaries on commit only. */
public class BasicApplicationDictionaryProviderTest {

	/**
	 * Three keys that differ only by identity. The same key can name a dictionary in more than one
	 * domain, as C does in the second test.
	 */
	static final IApplicationDictionaryProvider.IDomainDictionaryKey A = new IApplicationDictionaryProvider.IDomainDictionaryKey() {};
	static final IApplicationDictionaryProvider.IDomainDictionaryKey B = new IApplicationDictionaryProvider.IDomainDictionaryKey() {};
	static final IApplicationDictionaryProvider.IDomainDictionaryKey C = new IApplicationDictionaryProvider.IDomainDictionaryKey() {};

	/**
	 * Dictionaries appear only after commit, creations are idempotent by type, and merged keys
	 * share one dictionary.
	 */
	@Test
	public void testTransactions() {
		final BasicApplicationDictionaryProvider provider = new BasicApplicationDictionaryProvider();
		final IDomainDictionaryProvider domain = provider.getOrCreateDictionaryDomain(
				IApplicationDictionaryProvider.createSpecificDomainName("DATABASE", "db"));
		// The same name gives the same domain instance.
		assertSame(domain, provider.getOrCreateDictionaryDomain(IApplicationDictionaryProvider.createSpecificDomainName("DATABASE", "db")));

		// A rolled back creation leaves nothing
		try (IDictionaryProviderTransaction transaction = domain.getOrCreateTransaction()) {
			transaction.newDictionary(domain.getDomainKey(), A, Types.TYPE_STRING, null);
			// Rolling back before the try block closes the transaction leaves no dictionary A.
			transaction.rollback();
		}
		assertFalse(domain.getDictionary(A).isPresent());

		// The domain keeps returning this open transaction until it has been committed and closed,
		// which the last assertion confirms.
		final IDictionaryProviderTransaction transaction = domain.getOrCreateTransaction();
		assertSame(transaction, domain.getOrCreateTransaction());
		transaction.newDictionary(domain.getDomainKey(), A, Types.TYPE_STRING, null);
		// The same creation again is ignored, another type is refused
		transaction.newDictionary(domain.getDomainKey(), A, Types.TYPE_STRING, null);
		// Asking again for A with a different type throws ConflictException, and A keeps its
		// string type.
		assertThrows(ConflictException.class, () -> transaction.newDictionary(domain.getDomainKey(), A, Types.TYPE_INT, null));
		transaction.newDictionary(domain.getDomainKey(), B, Types.TYPE_STRING, null);
		// Merges the global keys of A and B in this domain; until commit, neither is visible.
		transaction.mergeDictionaries(
				new IApplicationDictionaryProvider.GlobalDictionaryKey(domain.getDomainKey(), A),
				new IApplicationDictionaryProvider.GlobalDictionaryKey(domain.getDomainKey(), B));
		assertFalse(domain.getDictionary(A).isPresent());
		transaction.commit();
		transaction.close();

		// Visible after commit; the first value mapped into the new dictionary gets code 0.
		final IWritableDictionary<Object> a = domain.getDictionary(A).orElseThrow();
		assertEquals(0, a.map("x"));
		// The merged key leads to the same dictionary
		assertSame(a, domain.getDictionary(B).orElseThrow());
		// After commit and close, the domain opens a new transaction instead of returning the old
		// one.
		assertTrue(domain.getOrCreateTransaction() != transaction);
	}

	/**
	 * Commit results list the impacts per key, and only the observers of touched domains hear of
	 * them.
	 */
	@Test
	public void testCommitTellsObservers() {
		final BasicApplicationDictionaryProvider provider = new BasicApplicationDictionaryProvider();
		final IDomainDictionaryProvider domain = provider.getOrCreateDictionaryDomain(
				IApplicationDictionaryProvider.createSpecificDomainName("DATABASE", "db"));
		final IDomainDictionaryProvider other = provider.getOrCreateDictionaryDomain(
				IApplicationDictionaryProvider.createSpecificDomainName("DATABASE", "other"));
		final List<LocalDictionaryTransactionResult> told = new ArrayList<>();
		final List<LocalDictionaryTransactionResult> toldOther = new ArrayList<>();
		// Each observer belongs to one domain and receives the impacts on that domain's keys.
		domain.registerObserver(told::add);
		other.registerObserver(toldOther::add);

		// A transaction opened by the host, on the application provider
		final IDomainKey key = domain.getDomainKey();
		// Opened on the application provider, so no domain owns it and the observer of this domain
		// is told.
		final IDictionaryProviderTransaction transaction = provider.getOrCreateTransaction();
		transaction.newDictionary(key, A, Types.TYPE_STRING, null);
		transaction.newDictionary(key, B, Types.TYPE_STRING, null);
		transaction.mergeDictionaries(
				new IApplicationDictionaryProvider.GlobalDictionaryKey(key, A),
				new IApplicationDictionaryProvider.GlobalDictionaryKey(key, B));
		// Editing A after the merge adds CHANGED to A's impacts.
		transaction.editDictionary(key, A, new DictionaryConfiguration(Types.TYPE_STRING, null));
		final GlobalDictionaryTransactionResult result = transaction.commit();

		// Merging A and B leaves A with MERGED_INTO and deletes B, on top of the creation of both.
		final Set<ImpactType> onA = Set.of(ImpactType.CREATE, ImpactType.MERGED_INTO, ImpactType.CHANGED);
		final Set<ImpactType> onB = Set.of(ImpactType.CREATE, ImpactType.DELETED);
		assertEquals(Map.of(
				new IApplicationDictionaryProvider.GlobalDictionaryKey(key, A), onA,
				new IApplicationDictionaryProvider.GlobalDictionaryKey(key, B), onB), result.getImpactedKeys());
		// Only the observer of the domain is told, of the keys of that domain
		assertEquals(List.of(new LocalDictionaryTransactionResult(Map.of(A, onA, B, onB))), told);
		// Nothing in "other" was touched, so its observer hears nothing.
		assertEquals(List.of(), toldOther);

		// A transaction opened through a domain does not tell that domain's observers, which own it, but tells another's
		told.clear();
		// Creates C in its own domain and in "other"; only "other" gets a report.
		try (IDictionaryProviderTransaction own = domain.getOrCreateTransaction()) {
			own.newDictionary(key, C, Types.TYPE_STRING, null);
			own.newDictionary(other.getDomainKey(), C, Types.TYPE_STRING, null);
			own.commit();
		}
		assertEquals(List.of(), told);
		assertEquals(List.of(new LocalDictionaryTransactionResult(Map.of(C, Set.of(ImpactType.CREATE)))), toldOther);

		// A holder commits the shared transaction another holder rolled back: nothing is published nor told
		toldOther.clear();
		// The provider returns this same open transaction to the next caller, whose rollback then
		// applies to it as well.
		final IDictionaryProviderTransaction shared = provider.getOrCreateTransaction();
		shared.newDictionary(other.getDomainKey(), A, Types.TYPE_STRING, null);
		provider.getOrCreateTransaction().rollback();
		// The commit finds the transaction rolled back, so it reports no impacted key.
		assertEquals(Map.of(), shared.commit().getImpactedKeys());
		assertEquals(List.of(), toldOther);
		// The dictionary created before the rollback was never published.
		assertFalse(other.getDictionary(A).isPresent());
	}

}

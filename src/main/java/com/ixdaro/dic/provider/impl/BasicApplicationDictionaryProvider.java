package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDictionaryDomainObserver;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.dic.provider.IDomainKey;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.fwk.services.NotFoundException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An application dictionary provider keeping its dictionaries on the heap. A transaction works on a copy of the
 * committed dictionaries, which replaces them when it commits; one transaction runs at a time. A commit tells the
 * observers of each domain what it did to the dictionaries of that domain, except those of the domain whose own
 * provider opened the transaction: its owner installs its schema after the commit.
 */
public class BasicApplicationDictionaryProvider implements IApplicationDictionaryProvider {

	/** The committed dictionaries. */
	protected volatile ProviderBase committed = new ProviderBase();

	/** The providers of the domains. */
	protected final Map<IDomainKey, DomainProvider> domains = new ConcurrentHashMap<>();

	/** The transaction in progress, null if there is none. */
	protected Transaction current;

	@Override
	public IDomainDictionaryProvider getOrCreateDictionaryDomain(final IDomainKey domainKey) {
		// One provider per domain key, so observers registered on it persist across calls.
		return this.domains.computeIfAbsent(domainKey, DomainProvider::new);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Optional<IWritableDictionary<Object>> getDictionary(final GlobalDictionaryKey key) {
		// Reads the committed snapshot without locking. The volatile field makes a finished commit
		// visible.
		return this.committed.getDictionary(key).map(d -> (IWritableDictionary<Object>) d);
	}

	@Override
	public IDictionaryProviderTransaction getOrCreateTransaction() {
		// No owner: the observers of every domain are told at commit.
		return getOrCreateTransaction(null);
	}

	/**
	 * @param owner the domain whose provider opens the transaction, null for the application
	 * @return the transaction in progress, created if there is none
	 */
	protected synchronized Transaction getOrCreateTransaction(final IDomainKey owner) {
		// Only one transaction exists at a time. A later caller from another domain gets the same
		// transaction, whose owner stays the first opener.
		if (this.current == null) {
			// The transaction changes a copy, so nothing is visible until commit replaces the
			// committed base.
			this.current = new Transaction(this.committed.clone(), owner);
		}
		return this.current;
	}

	/**
	 * Ends a transaction.
	 *
	 * @param transaction the transaction
	 * @param result the dictionaries it leaves, null to keep the committed ones
	 */
	protected synchronized void end(final Transaction transaction, final ProviderBase result) {
		// The identity check makes ending a transaction that is no longer current do nothing. A
		// second commit, a rollback after commit, or close after commit is ignored.
		if (this.current == transaction) {
			if (result != null) {
				this.committed = result;
			}
			this.current = null;
		}
	}

	/**
	 * The dictionaries of one domain.
	 */
	protected class DomainProvider implements IDomainDictionaryProvider {

		/** The key of the domain. */
		protected final IDomainKey domainKey;

		/** Told of the changes each commit makes on the dictionaries of the domain, but for a transaction this provider opened. */
		protected final List<IDictionaryDomainObserver> observers = new CopyOnWriteArrayList<>();

		/**
		 * @param domainKey the key of the domain
		 */
		protected DomainProvider(final IDomainKey domainKey) {
			this.domainKey = domainKey;
		}

		@Override
		public IDomainKey getDomainKey() {
			return this.domainKey;
		}

		@Override
		public Optional<IWritableDictionary<Object>> getDictionary(final IDomainDictionaryKey key) {
			return BasicApplicationDictionaryProvider.this.getDictionary(new GlobalDictionaryKey(this.domainKey, key));
		}

		@Override
		public IDictionaryProviderTransaction getOrCreateTransaction() {
			return BasicApplicationDictionaryProvider.this.getOrCreateTransaction(this.domainKey);
		}

		@Override
		public void registerObserver(final IDictionaryDomainObserver observer) {
			// The copy-on-write list lets observers be added while a commit iterates over them.
			this.observers.add(observer);
		}

	}

	/**
	 * A transaction, working on a copy of the committed dictionaries.
	 */
	protected class Transaction implements IDictionaryProviderTransaction {

		/** The dictionaries as the transaction changes them. */
		protected final ProviderBase working;

		/** What the transaction did to each dictionary key. */
		protected final Map<GlobalDictionaryKey, Set<ImpactType>> impacts = new LinkedHashMap<>();

		/** The domain whose provider opened the transaction, whose observers it does not tell; null if none. */
		protected final IDomainKey owner;

		/**
		 * @param working a copy of the committed dictionaries
		 * @param owner the domain whose provider opened the transaction, null for the application
		 */
		protected Transaction(final ProviderBase working, final IDomainKey owner) {
			this.working = working;
			this.owner = owner;
		}

		@Override
		public void newDictionary(final IDomainKey domainKey, final IDomainDictionaryKey dictionaryKey, final int type, final IAllocationSettings settings) {
			newDictionary(domainKey, dictionaryKey, new DictionaryConfiguration(type, settings));
		}

		@Override
		public void newDictionary(final IDomainKey domainKey, final IDomainDictionaryKey dictionaryKey, final DictionaryConfiguration configuration) {
			final GlobalDictionaryKey key = new GlobalDictionaryKey(domainKey, dictionaryKey);
			// CREATE is recorded only when the working base reports true.
			if (this.working.newDictionary(key, configuration, null)) {
				impact(key, ImpactType.CREATE);
			}
		}

		@Override
		public void editDictionary(final IDomainKey domainKey, final IDomainDictionaryKey dictionaryKey, final DictionaryConfiguration configuration) {
			final GlobalDictionaryKey key = new GlobalDictionaryKey(domainKey, dictionaryKey);
			this.working.editDictionary(key, configuration);
			// CHANGED is recorded on every call.
			impact(key, ImpactType.CHANGED);
		}

		@Override
		public void mergeDictionaries(final GlobalDictionaryKey mainKey, final GlobalDictionaryKey mergedKey) {
			// The merged key is mapped to the internal key behind mainKey, not to mainKey itself.
			final GlobalDictionaryKey internalKey = this.working.getInternalKey(mainKey);
			if (internalKey == null) {
				throw new NotFoundException("Attempts to merge into a non-existing dictionary : " + mainKey);
			}
			// A dictionary already at mergedKey is dropped, and recorded as DELETED, before the
			// key is redirected.
			if (this.working.getInternalKey(mergedKey) != null) {
				this.working.removeDictionary(mergedKey);
				impact(mergedKey, ImpactType.DELETED);
			}
			this.working.internalMapping.put(mergedKey, internalKey);
			impact(mainKey, ImpactType.MERGED_INTO);
		}

		/**
		 * Records what the transaction did to a dictionary key.
		 *
		 * @param key the key of the dictionary
		 * @param type the impact on it
		 */
		protected void impact(final GlobalDictionaryKey key, final ImpactType type) {
			// A key may gather several impacts, e.g. CREATE then MERGED_INTO. Keys keep the order
			// of their first impact.
			this.impacts.computeIfAbsent(key, k -> EnumSet.noneOf(ImpactType.class)).add(type);
		}

		@Override
		public GlobalDictionaryTransactionResult commit() {
			// The current-check and the swap happen under one lock, so only one of racing commits
			// or rollbacks takes effect. A stale transaction publishes nothing and tells no one.
			synchronized (BasicApplicationDictionaryProvider.this) {
				if (BasicApplicationDictionaryProvider.this.current != this) {
					return new GlobalDictionaryTransactionResult(new LinkedHashMap<>());
				}
				end(this, this.working);
			}
			// Observers run after the lock is released and after the new base is published, so
			// getDictionary already returns the committed dictionaries.
			final Map<IDomainKey, Map<IDomainDictionaryKey, Set<ImpactType>>> local = new HashMap<>();
			this.impacts.forEach((key, types) -> local.computeIfAbsent(key.getDomainKey(), d -> new LinkedHashMap<>())
					.put(key.getDictionaryKey(), types));
			local.forEach((domainKey, impactData) -> {
				final DomainProvider domain = BasicApplicationDictionaryProvider.this.domains.get(domainKey);
				// Domains without a provider are skipped. The owner's domain is skipped, and a
				// null owner skips none.
				if (domain != null && !domainKey.equals(this.owner)) {
					final LocalDictionaryTransactionResult localResult = new LocalDictionaryTransactionResult(impactData);
					domain.observers.forEach(observer -> observer.onDictionaryUpdate(localResult));
				}
			});
			// Returns the transaction's own impact map.
			return new GlobalDictionaryTransactionResult(this.impacts);
		}

		@Override
		public void rollback() {
			// Passing a null result keeps the committed dictionaries.
			end(this, null);
		}

		@Override
		public void close() {
			rollback();
		}

	}

}

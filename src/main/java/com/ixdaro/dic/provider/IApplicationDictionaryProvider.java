package com.ixdaro.dic.provider;

import com.selsaren.dic.IWritableDictionary;

import java.util.Objects;
import java.util.Optional;

/**
 * Holds the dictionaries of the whole application, grouped in domains. Dictionaries are created, changed and merged
 * in transactions.
 */
public interface IApplicationDictionaryProvider {

	/**
	 * Identifies a dictionary within its domain.
	 */
	interface IDomainDictionaryKey {
	}

	/**
	 * Identifies a dictionary within the application: its domain and its key in the domain.
	 */
	final class GlobalDictionaryKey {

		/** The domain of the dictionary. */
		private final IDomainKey domainKey;

		/** The key of the dictionary in its domain. */
		private final IDomainDictionaryKey dictionaryKey;

		/**
		 * @param domainKey the domain of the dictionary
		 * @param dictionaryKey the key of the dictionary in its domain
		 */
		public GlobalDictionaryKey(final IDomainKey domainKey, final IDomainDictionaryKey dictionaryKey) {
			// Used as a map key: equality and hash cover both the domain and the dictionary key.
			this.domainKey = domainKey;
			this.dictionaryKey = dictionaryKey;
		}

		public IDomainKey getDomainKey() {
			return this.domainKey;
		}

		public IDomainDictionaryKey getDictionaryKey() {
			return this.dictionaryKey;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			// instanceof makes null unequal. The class is final, so equality stays symmetric.
			if (!(obj instanceof GlobalDictionaryKey)) {
				return false;
			}
			final GlobalDictionaryKey other = (GlobalDictionaryKey) obj;
			// Objects.equals accepts null parts on either side.
			return Objects.equals(this.domainKey, other.domainKey) && Objects.equals(this.dictionaryKey, other.dictionaryKey);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.domainKey, this.dictionaryKey);
		}

		@Override
		public String toString() {
			return "GlobalDictionaryKey{" + this.domainKey + ", " + this.dictionaryKey + "}";
		}

	}

	/**
	 * @param type the kind of the user of the domain
	 * @param name the name of the user of the domain
	 * @return the key of the domain of that user
	 */
	static IDomainKey createSpecificDomainName(final String type, final String name) {
		// Keys are equal whenever the joined names are. For example ("a", "b:c") and ("a:b", "c")
		// both give a:b:c. A null type or name becomes the text "null".
		return new NamedDomainKey(type + ":" + name);
	}

	/**
	 * A domain key identified by a name.
	 */
	final class NamedDomainKey implements IDomainKey {

		/** The name of the domain. */
		private final String name;

		/**
		 * Private: instances come only from createSpecificDomainName.
		 */
		private NamedDomainKey(final String name) {
			this.name = name;
		}

		@Override
		public boolean equals(final Object obj) {
			// The name is never null, since it always comes from string concatenation.
			return obj instanceof NamedDomainKey && this.name.equals(((NamedDomainKey) obj).name);
		}

		@Override
		public int hashCode() {
			// Consistent with equals, which compares only the name.
			return this.name.hashCode();
		}

		@Override
		public String toString() {
			return "Domain{" + this.name + "}";
		}

	}

	/**
	 * @param domainKey the key of a domain
	 * @return the provider of the dictionaries of that domain
	 */
	IDomainDictionaryProvider getOrCreateDictionaryDomain(IDomainKey domainKey);

	/**
	 * @param key the key of a dictionary
	 * @return the committed dictionary at that key, empty if there is none
	 */
	Optional<IWritableDictionary<Object>> getDictionary(GlobalDictionaryKey key);

	/**
	 * @return the transaction in progress, started if there is none
	 */
	IDictionaryProviderTransaction getOrCreateTransaction();

}

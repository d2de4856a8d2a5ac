package com.selsaren.dic;

/**
 * A dictionary to which several threads can add keys at once.
 *
 * @param <K> the type of the keys
 */
public interface IConcurrentDictionary<K> extends IWritableDictionary<K> {

	/**
	 * An action run on a key when it is mapped.
	 *
	 * @param <K> the type of the keys
	 */
	@FunctionalInterface
	interface IDictionaryAction<K> {

		/**
		 * @param key the key
		 * @param hash the hash of the key
		 * @param position the position of the key
		 */
		void execute(K key, int hash, int position);

	}

	/**
	 * Adds a key if it is not in the dictionary yet.
	 *
	 * @param key a key
	 * @param mappingAction the action run when the key is added, may be null
	 * @param existingKeyAction the action run when the key was already there, may be null
	 * @return the position of the key, with bit 32 set when the key was added
	 */
	long map(K key, IDictionaryAction<K> mappingAction, IDictionaryAction<K> existingKeyAction);

	/**
	 * Several threads can add keys at once, so reads while keys are added are supported too; both
	 * answers are fixed by the interface.
	 */
	@Override
	default boolean supportConcurrentReads() {
		return true;
	}

	@Override
	default boolean supportConcurrentWrites() {
		return true;
	}

}

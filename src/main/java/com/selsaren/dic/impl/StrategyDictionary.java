package com.selsaren.dic.impl;

import com.selsaren.dic.IHashingStrategy;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

/**
 *
 * Dictionary using a custom hashing strategy. The strategy should be serializable, otherwise the
 * dictionary will fail to persist/restore itself
 *
 * @param <T>
 *            Type of the keys of the dictionary.
 */
public class StrategyDictionary<T> extends Dictionary<T> {

	/** The hashing strategy */
	protected IHashingStrategy<T> hashingStrategy;

	/**
	 * Creates an instance of dictionary with the default hashing strategy (key.hashCode() for
	 * hashing, Objects.equals for equals)
	 *
	 */
	public StrategyDictionary() {
		this(new DefaultHashingStrategy<T>());
	}

	/**
	 * Creates an instance of dictionary with a custom hashing strategy
	 *
	 * @param hashingStrategy
	 *            The hashing strategy
	 */
	public StrategyDictionary(final IHashingStrategy<T> hashingStrategy) {
		this(16, hashingStrategy);
	}

	/**
	 * Creates an instance of dictionary with a custom hashing strategy
	 *
	 * @param initialCapacity
	 *            The initial capacity of the dictionary
	 * @param hashingStrategy
	 *            The hashing strategy
	 */
	public StrategyDictionary(final int initialCapacity, final IHashingStrategy<T> hashingStrategy) {
		super(initialCapacity);
		this.hashingStrategy = hashingStrategy;
		// The field is assigned before the check, but the constructor throws on null so no
		// instance keeps a null strategy.
		if (null == hashingStrategy) {
			throw new IllegalArgumentException("Null hashing strategy");
		}
	}

	@Override
	protected int hashCode(final T key) {
		return this.hashingStrategy.computeHashcode(key);
	}

	@Override
	protected boolean equals(final T key, final int address) {
		final T storedKey = this.keys[address];
		return this.hashingStrategy.equals(key, storedKey);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);

		out.writeObject(this.hashingStrategy);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		// The strategy is read after the parent state, in the same order writeExternal wrote it.
		this.hashingStrategy = (IHashingStrategy<T>) in.readObject();
	}

	//
	// Inner classes
	//

	protected static class DefaultHashingStrategy<K> implements IHashingStrategy<K> {

		/** Serial ID */
		private static final long serialVersionUID = 8816721318756376992L;

		@Override
		public int computeHashcode(final K object) {
			// A null key throws here, while equals accepts null through Objects.equals.
			return object.hashCode();
		}

		@Override
		public boolean equals(final K object1, final K object2) {
			return Objects.equals(object1, object2);
		}
	}

}

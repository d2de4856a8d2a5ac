package com.selsaren.dic.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A concurrent dictionary implementation that internally uses a {@link ReentrantLock} to allow
 * several threads to use this object simultaneously.
 * <br>
 * Mapping and clearing operations are protected by the lock; read operations are delegated directly.
 * <br>
 * This implementation <b>cannot</b> wrap a dictionary which is already synchronized.
 *
 * @param <K>
 *            Type of the keys of the dictionary.
 */
public class SharedDelegateDictionary<K> implements IConcurrentDictionary<K> {

	/** Serial version UID */
	private static final long serialVersionUID = 4751679631725493155L;

	/** The underlying dictionary to which the read and write operations are delegated. */
	protected final IWritableDictionary<K> underlying;

	/** The lock used to protect the underlying data structure. */
	protected final ReentrantLock lock;

	/** The id of the dictionary. */
	protected final long dictionaryId;

	/**
	 * User-facing constructor
	 *
	 * @param underlying
	 *            the dictionary to protect
	 */
	public SharedDelegateDictionary(final IWritableDictionary<K> underlying) {
		this(underlying, new ReentrantLock());
	}

	/**
	 * @param underlying
	 *            the dictionary to protect
	 * @param lock
	 *            the lock protecting the dictionary
	 */
	public SharedDelegateDictionary(final IWritableDictionary<K> underlying, final ReentrantLock lock) {
		// Wrapping a concurrent dictionary would add locking that gives nothing.
		assert !(underlying instanceof IConcurrentDictionary) :
				"The underlying dictionary is already safe. Synchronizing it is pure loss.";

		this.underlying = underlying;
		this.lock = lock;
		// Every wrapper gets its own id, distinct from the wrapped dictionary's id.
		this.dictionaryId = ID_GENERATOR.getAsLong();
	}

	/**
	 * Wraps the given dictionary into a {@link SharedDelegateDictionary} if it is not already one.
	 *
	 * @param dictionary
	 *            The underlying dictionary
	 * @param <T>
	 * 		Type of the key of the dictionary.
	 * @return The shared dictionary wrapping the given dictionary.
	 */
	public static <T> SharedDelegateDictionary<T> share(IWritableDictionary<T> dictionary) {
		// An existing shared dictionary is returned as is, so it is never wrapped twice.
		return dictionary instanceof SharedDelegateDictionary<?> ? (SharedDelegateDictionary<T>)dictionary : new SharedDelegateDictionary<>(dictionary);
	}

	/**
	 * @return the lock used to protect the underlying {@link IWritableDictionary}.
	 */
	public ReentrantLock getLock() {
		return lock;
	}

	/**
	 * @return the underlying {@link IWritableDictionary} protected by this object when performing the operations.
	 */
	public IWritableDictionary<K> getUnderlying() {
		return this.underlying;
	}

	@Override
	public K read(final int position) {
		return this.underlying.read(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.underlying.readDouble(position);
	}

	@Override
	public float readFloat(final int position) {
		return this.underlying.readFloat(position);
	}

	@Override
	public int readInt(final int position) {
		return this.underlying.readInt(position);
	}

	@Override
	public long readLong(final int position) {
		return this.underlying.readLong(position);
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		this.underlying.copyInto(position, cell);
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public int getOrder() {
		return this.underlying.getOrder();
	}

	@Override
	public long getDictionaryId() {
		return this.dictionaryId;
	}

	@Override
	public boolean isNullable() {
		return this.underlying.isNullable();
	}

	@Override
	public int getPosition(final K key) {
		return this.underlying.getPosition(key);
	}

	@Override
	public int getDoublePosition(final double key) {
		return this.underlying.getDoublePosition(key);
	}

	@Override
	public int getFloatPosition(final float key) {
		return this.underlying.getFloatPosition(key);
	}

	@Override
	public int getIntPosition(final int key) {
		return this.underlying.getIntPosition(key);
	}

	@Override
	public int getLongPosition(final long key) {
		return this.underlying.getLongPosition(key);
	}

	@Override
	public int map(final K object) {
		// While another thread holds the lock, an already mapped key is returned without waiting;
		// the loop only ends with the lock held or the key found.
		while(!this.lock.tryLock()) {
			final int pos = getPosition(object);
			if(pos != -1) {
				return pos;
			}
		}
		try {
			// Mapping under the lock keeps a key from being inserted twice by racing threads.
			return this.underlying.map(object);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public long map(final K key, final IDictionaryAction<K> mappingAction, final IDictionaryAction<K> existingKeyAction) {
		// Mapping actions are not supported; only a plain map with both actions null is accepted.
		if (mappingAction == null && existingKeyAction == null) {
			return map(key);
		} else {
			throw new UnsupportedOperationException("This dictionary only supports standard map.");
		}
	}

	@Override
	public int mapDouble(final double key) {
		while(!this.lock.tryLock()) {
			final int pos = getDoublePosition(key);
			if(pos != -1) {
				return pos;
			}
		}
		try {
			return this.underlying.mapDouble(key);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int mapFloat(final float key) {
		while(!this.lock.tryLock()) {
			final int pos = getFloatPosition(key);
			if(pos != -1) {
				return pos;
			}
		}
		try {
			return this.underlying.mapFloat(key);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int mapInt(final int key) {
		while(!this.lock.tryLock()) {
			final int pos = getIntPosition(key);
			if(pos != -1) {
				return pos;
			}
		}
		try {
			return this.underlying.mapInt(key);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int mapLong(final long key) {
		while(!this.lock.tryLock()) {
			final int pos = getLongPosition(key);
			if(pos != -1) {
				return pos;
			}
		}
		try {
			return this.underlying.mapLong(key);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int mapFromCell(final IReadableCell cell) {
		// The key is read once so that the optimistic lookup and the locked mapping use the same
		// value.
		final K key = (K)cell.read();
		while(!this.lock.tryLock()) {
			final int pos = getPosition(key);
			if(pos != -1) {
				return pos;
			}
		}
		try {
			return this.underlying.mapFromCell(cell);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public void clear() {
		// Clearing waits for the lock, unlike mapping, so it never runs alongside an insertion.
		this.lock.lock();
		try {
			this.underlying.clear();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public void destroy() {
		// Destroy and compress do not take the lock.
		this.underlying.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.underlying.compress(destroyOnly);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return AbstractDictionary.createDefaultMemoryStatistics(this).withChild(this.underlying.getMemoryStatistic().setName("Underlying"))
				.build();
	}
}

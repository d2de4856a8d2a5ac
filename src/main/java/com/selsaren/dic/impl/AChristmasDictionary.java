package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Base of the concurrent dictionaries whose keys and hash table live in chunks, in an {@link InnerChristmasDictionary}.
 * Several threads map keys at once; when the inner dictionary is full, one of them replaces it with a larger one, into
 * which the others retry.
 *
 * @param <K> the type of the keys
 */
public abstract class AChristmasDictionary<K> implements IConcurrentDictionary<K> {

	private static final long serialVersionUID = 1L;

	/** Updates {@link #size}. */
	@SuppressWarnings("rawtypes")
	protected static final AtomicIntegerFieldUpdater<AChristmasDictionary> SIZE_UPDATER =
			AtomicIntegerFieldUpdater.newUpdater(AChristmasDictionary.class, "size");

	/** The number of keys, shared by the successive inner dictionaries. */
	protected volatile int size;

	/** Allocates the chunks of the keys and of the hash table. */
	protected transient IChunkAllocator allocator;

	/** The type of the chunks of the keys. */
	protected final int keyType;

	/** The identifier of the dictionary. */
	protected final long dictionaryId;

	/** The current inner dictionary. */
	protected transient volatile InnerChristmasDictionary<K> inner;

	/**
	 * @param allocator allocates the chunks
	 * @param keyType the type of the chunks of the keys
	 * @param order the base 2 logarithm of the initial key capacity
	 */
	protected AChristmasDictionary(final IChunkAllocator allocator, final int keyType, final int order) {
		this.allocator = allocator;
		this.keyType = keyType;
		this.dictionaryId = ID_GENERATOR.getAsLong();
		// getNullValue() runs here, before the subclass constructor body, so it must not depend on
		// fields set by the subclass.
		this.inner = new InnerChristmasDictionary<>(this, order, keyType, getNullValue());
	}

	/**
	 * @return the value of a key that is not written yet
	 */
	protected abstract K getNullValue();

	/**
	 * Fills a new chunk of keys with the value of keys not written yet.
	 *
	 * @param chunk the chunk
	 * @param nullValue the value of keys not written yet
	 */
	protected abstract void initializeKeyChunk(IChunk<K> chunk, K nullValue);

	/**
	 * @param dictionary a dictionary
	 * @param expected the size it is expected to have
	 * @return true if the size was incremented from the expected one
	 */
	protected static boolean tryIncrementSize(final AChristmasDictionary<?> dictionary, final int expected) {
		// Succeeds only if no other thread changed the size since expected was read; on false the
		// caller has to read the size again and retry.
		return SIZE_UPDATER.compareAndSet(dictionary, expected, expected + 1);
	}

	/**
	 * Spreads the bits of a hash code, so that keys with close hash codes fall far apart in the hash table.
	 *
	 * @param hash a hash code
	 * @return the hash used in the hash table
	 */
	protected static int regularizeHash(int hash) {
		// The table index takes the low bits of the hash, so each xor-shift folds the high bits
		// into the low ones. The multiplications spread every input bit over the whole word, so
		// hash codes 1 and 2 do not land in neighbouring slots.
		hash ^= hash >>> 16;
		hash *= 0x85ebca6b;
		hash ^= hash >>> 13;
		hash *= 0xc2b2ae35;
		return hash ^ (hash >>> 16);
	}

	/**
	 * @param slotValue a slot of the hash table
	 * @return the regularized hash of the key of that slot
	 */
	protected int getHash(final long slotValue) {
		return InnerChristmasDictionary.getHash(slotValue);
	}

	/**
	 * @param key a key
	 * @return its hash code
	 */
	protected int hash(final K key) {
		return key.hashCode();
	}

	protected int hashLong(final long key) {
		return Long.hashCode(key);
	}

	protected int hashDouble(final double key) {
		return Double.hashCode(key);
	}

	protected int hashFloat(final float key) {
		return Float.hashCode(key);
	}

	/**
	 * @param storedKey a key of the dictionary
	 * @param key a key
	 * @return true if they are the same key
	 */
	protected boolean equalsKeys(final K storedKey, final K key) {
		return Objects.equals(storedKey, key);
	}

	/**
	 * Replaces a full inner dictionary with one twice as large.
	 *
	 * @param full the inner dictionary found full
	 * @return the inner dictionary to retry into
	 */
	protected synchronized InnerChristmasDictionary<K> resize(final InnerChristmasDictionary<K> full) {
		// Synchronized, so only one thread resizes at a time. Every thread that found the same
		// inner full gets back the one larger dictionary.
		final InnerChristmasDictionary<K> current = this.inner;
		if (current != full) {
			// Another thread already resized it
			return current;
		}
		// order + 1 doubles the key capacity, for example from 16 to 32 keys.
		final InnerChristmasDictionary<K> larger = new InnerChristmasDictionary<>(this, full.order + 1, this.keyType, getNullValue());
		// The rehash waits for the keys being written, so the keys are complete when they are copied
		larger.rehash(full);
		// The larger dictionary is published only once its table and keys are filled, so retrying
		// threads never see it half built.
		larger.expandKeys(full);
		this.inner = larger;
		// The full dictionary is released only after the switch, so new calls reach the larger
		// one.
		full.destroy();
		return larger;
	}

	@Override
	public int map(final K key) {
		// The cast keeps only the low 32 bits of the long result.
		return (int) map(key, null, null);
	}

	@Override
	public long map(final K key, final IDictionaryAction<K> mappingAction, final IDictionaryAction<K> existingKeyAction) {
		return this.inner.mapObject(key, regularizeHash(hash(key)), mappingAction, existingKeyAction);
	}

	@Override
	public int getPosition(final K key) {
		return this.inner.getObjectPosition(key, regularizeHash(hash(key)));
	}

	@Override
	public K read(final int position) {
		return this.inner.readObject(position);
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int getOrder() {
		return this.inner.order;
	}

	@Override
	public long getDictionaryId() {
		return this.dictionaryId;
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public synchronized void clear() {
		final InnerChristmasDictionary<K> old = this.inner;
		// The new inner keeps the old order, so a cleared dictionary keeps its capacity. It is
		// published before the size is reset and the old chunks are released.
		this.inner = new InnerChristmasDictionary<>(this, old.order, this.keyType, getNullValue());
		this.size = 0;
		old.destroy();
	}

	@Override
	public void destroy() {
		this.inner.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.inner.compress(destroyOnly);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return AbstractDictionary.createDefaultMemoryStatistics(this)
				.withChild(this.inner.getMemoryStatistic())
				.build();
	}

	/**
	 * Writes the number of keys and the order, then the chunks of keys.
	 *
	 * @param out the output
	 * @throws IOException if the keys cannot be written
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The order is written right after the default fields, because readObject needs it to
		// build the inner dictionary before reading the keys.
		out.writeInt(getOrder());
		this.inner.writeSerializedKeys(out);
	}

	/**
	 * Reads the keys written by {@link #writeObject(ObjectOutputStream)} and maps them again, with the default
	 * allocator.
	 *
	 * @param in the input
	 * @throws IOException if the keys cannot be read
	 * @throws ClassNotFoundException if a key class is not found
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The size read back is the number of keys that follow. It is reset to 0 because mapping
		// each key again counts it once more.
		final int numKeys = this.size;
		this.size = 0;
		// The allocator is transient, so a read dictionary always uses the default allocator.
		this.allocator = Chunks.allocator();
		this.inner = new InnerChristmasDictionary<>(this, in.readInt(), this.keyType, getNullValue());
		this.inner.readAndMapSerializedObjectKeys(in, numKeys);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (size " + this.size + ", order " + getOrder() + ")";
	}

}

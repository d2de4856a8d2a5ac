package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.memory.ICompressible;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DictionaryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Inner storage of a concurrent dictionary: a dense key array in which the address of a key is its
 * insertion rank, plus an open-addressing hash table of packed long slots pointing into it.
 * Capacity is fixed at 2^order keys and 2^(order+1) slots, so the table is never more than half
 * full; growth happens by building a new instance through the parent and rehashing into it.
 */
public class InnerChristmasDictionary<K> implements IMemoryMonitored, ICompressible {

	/**
	 * A slot equal to zero is empty. A reserved slot keeps RESERVED_FLAG and a valid slot keeps
	 * VALID_BIT, so neither can ever be zero, even when the hash is zero.
	 */
	protected static final long EMPTY_SLOT = 0L;

	protected static final int KEYS_CHUNK_ORDER = 20;
	protected static final int HT_CHUNK_ORDER = 27;
	protected static final int SPIN_WAITS = 100;
	/**
	 * Slot layout: the upper 32 bits hold the hash (or the int key itself for int dictionaries).
	 * Bit 31 is VALID_BIT. The low 31 bits hold the address once the slot is valid, and before
	 * that they carry the SIGNAL, RESERVED and ABORTED flags. For example, hash 5 at address 3 is
	 * stored as (5 << 32) | 0x80000000 | 3.
	 */
	protected static final int HASH_SHIFT = 32;
	protected static final long ADDR_MASK = Integer.MAX_VALUE;
	/**
	 * Once VALID_BIT is set, the low bits are an address, so the flag bits must only be tested on
	 * slots that are not valid. isAborted checks this.
	 */
	protected static final long VALID_BIT = 1l << 31l;
	protected static final long SIGNAL_FLAG = 1l;
	protected static final long RESERVED_FLAG = 2l;
	protected static final long ABORTED_FLAG = 4l;

	/**
	 * order is the log2 of the key capacity. Each chunk order is capped, so a large table is split
	 * into 2^(order - chunkOrder) equal chunks, and a chunk id and offset can be computed with a
	 * shift and a mask.
	 */
	protected final int keyType, order, keysChunkOrder, htChunkOrder;
	protected final AChristmasDictionary<K> parent;
	// uses open addressing with linear probing
	// allows for concurrent writes and resizes
	protected final IConcurrentChunkLong[] hashTable;
	protected IChunk<K>[] keys;

	public InnerChristmasDictionary(AChristmasDictionary<K> parent, int order, int keyType, K nullValue) {
		this.parent = parent;
		this.order = order;
		this.keyType = keyType;
		// Example: order 25 gives 32 key chunks of 2^20 and a single hash table chunk of 2^26.
		// Order 30 gives 1024 key chunks and 16 hash table chunks of 2^27.
		this.keysChunkOrder = Math.min(this.order, KEYS_CHUNK_ORDER);
		this.htChunkOrder = Math.min(this.order + 1, HT_CHUNK_ORDER);
		// create all in-use arrays
		this.hashTable = createChunkedHashTableArray(this.order + 1, this.htChunkOrder, parent.allocator);
		// The hash table gets order + 1, twice as many slots as keys. This keeps empty slots
		// around, which the probing loops depend on to terminate.
		this.keys = createChunkedKeysArray(order, this.keysChunkOrder, nullValue);
	}

	protected IChunk<K> allocateKeyChunk(int chunkSize, K nullValue) {
		final IChunk<K> chunk = (IChunk<K>) this.parent.allocator.allocateChunk(this.keyType, chunkSize);
		this.parent.initializeKeyChunk(chunk, nullValue);
		return chunk;
	}

	/**
	 * Requires order >= chunkOrder. Every chunk is created through initializeKeyChunk, so
	 * unwritten positions hold the null value the read methods spin on.
	 */
	protected IChunk<K>[] createChunkedKeysArray(int order, int chunkOrder, K nullValue) {
		assert order >= chunkOrder;
		final int numChunks = 1 << (order - chunkOrder);
		final int chunkSize = 1 << chunkOrder;
		final IChunk<K>[] arr = new IChunk[numChunks];
		for (int i = 0; i < numChunks; i++)
			arr[i] = allocateKeyChunk(chunkSize, nullValue);
		return arr;
	}

	protected K readKey(final IChunk<K>[] keys, int chunkId, int chunkAddr) {
		return keys[chunkId].read(chunkAddr);
	}

	protected void writeKey(final IChunk<K>[] keys, int chunkId, int chunkAddr, K value) {
		keys[chunkId].write(chunkAddr, value);
	}

	/**
	 * Gives this new, larger instance the keys of old. While the keys fit in a single chunk (order
	 * still at or below KEYS_CHUNK_ORDER), that chunk is copied into a bigger one. Otherwise the
	 * existing chunk objects are shared with old, and only the new upper half is allocated.
	 */
	protected void expandKeys(InnerChristmasDictionary<K> old) {
		if (this.keysChunkOrder == this.order) {
			final IChunk<K>[] keys = new IChunk[1];
			final IChunk<K> oldChunk = old.keys[0];
			final IChunk<K> newChunk = keys[0] = allocateKeyChunk(1 << this.keysChunkOrder, this.parent.getNullValue());
			Chunks.bind(oldChunk, newChunk).copy(0, 0, oldChunk.capacity());
			this.keys = keys;
		} else {
			// keep the existing key chunks and double their number
			final int oldNumChunks = old.keys.length;
			final int newNumChunks = oldNumChunks << 1;
			final IChunk<K>[] keys = Arrays.copyOf(old.keys, newNumChunks); // copy the array
			final int chunkSize = 1 << this.keysChunkOrder;
			for (int i = oldNumChunks; i < newNumChunks; i++) // allocate new chunks and overwrite new array
				keys[i] = allocateKeyChunk(chunkSize, this.parent.getNullValue());
			this.keys = keys;
		}
	}

	/**
	 * Moves every slot of old into this empty table. Plain reads and writes are used on the new
	 * table, so no other thread may touch it during the call. Slots still only reserved in old are
	 * waited on until their writer either publishes an address or aborts.
	 */
	protected void rehash(InnerChristmasDictionary<K> old) {
		// single threaded re-hash into the new HT
		final AChristmasDictionary<K> parent = this.parent;
		final IConcurrentChunkLong[] oldHt = old.hashTable, newHt = this.hashTable;
		final int chunkOrder = this.htChunkOrder, htOrder = this.order + 1;
		final int chunkLen = 1 << chunkOrder, chunkMask = chunkLen - 1, chunkIdMask = newHt.length - 1;
		// All old chunks share one length, so the first chunk gives the bound for every chunk.
		final long mask = (1l << htOrder) - 1, oldHtChunkLen = oldHt[0].capacity();
		int c, oldSlot, slotId, chunkId;
		long slotVal, initialSlot;
		IConcurrentChunkLong oldChunk, chunk;

		final int numChunks = oldHt.length;
		for (c = 0; c < numChunks; c++) {
			// go throw all slots of all chunks, move the slots to the new HT
			oldChunk = oldHt[c];
			oldSlot = 0;
			while (oldSlot < oldHtChunkLen) {
				if ((slotVal = oldChunk.readLongVolatile(oldSlot)) != EMPTY_SLOT) {
					// A slot that is not yet valid is either already aborted, or it is waited on
					// through waitForAddress using old as the monitor. That is the object its
					// writer signals. Either way, an abort is never carried into the new table.
					if (!isValid(slotVal) && ((slotVal & ABORTED_FLAG) != 0 || isAborted(slotVal = waitForAddress(old, oldChunk, oldSlot)))) {
						// an aborted slot is not moved to the new HT
						oldSlot++;
						continue;
					}
					// determine target slot in the HT
					initialSlot = parent.getHash(slotVal) & mask;
					chunkId = (int) (initialSlot >>> chunkOrder);
					slotId = (int) (initialSlot & chunkMask);
					chunk = newHt[chunkId];
					do {
						// The new table is at most half full, so this probe always reaches an
						// empty slot.
						if (chunk.readLong(slotId) == EMPTY_SLOT) {
							// insert the slot value here unconditionally and break the loop
							chunk.writeLong(slotId, slotVal);
							break;
						}
						// try the next slot, wrapping around to the first chunk after the last one
						if (++slotId >= chunkLen) {
							chunkId = (chunkId + 1) & chunkIdMask;
							chunk = newHt[chunkId];
							slotId = 0;
						}
					} while (true);
				}
				oldSlot++;
			}
		}
	}

	/**
	 * Same transfer as rehash, restricted to slots from..to inclusive of one old chunk. Several
	 * threads may run it on disjoint ranges into the same new table at once, so insertion uses
	 * compareAndSet and retries on the next slot when another thread wins.
	 */
	protected void partialRehash(InnerChristmasDictionary<K> old, IConcurrentChunkLong oldHtChunk, int from, int to) {
		final AChristmasDictionary<K> parent = this.parent;
		final IConcurrentChunkLong[] newHt = this.hashTable;
		final int chunkOrder = this.htChunkOrder, htOrder = this.order + 1;
		final int chunkLen = 1 << chunkOrder, chunkMask = chunkLen - 1, chunkIdMask = newHt.length - 1;
		final long mask = (1l << htOrder) - 1;
		long slotVal, initialSlot;
		int oldSlot, slotId, chunkId;
		IConcurrentChunkLong chunk;

		oldSlot = from;
		while (oldSlot <= to) {
			if ((slotVal = oldHtChunk.readLongVolatile(oldSlot)) != EMPTY_SLOT) {
				if (!isValid(slotVal) && ((slotVal & ABORTED_FLAG) != 0 || isAborted(slotVal = waitForAddress(old, oldHtChunk, oldSlot)))) {
					// an aborted slot is not moved to the new HT
					oldSlot++;
					continue;
				}
				// determine target slot in the HT
				initialSlot = parent.getHash(slotVal) & mask;
				chunkId = (int) (initialSlot >>> chunkOrder);
				slotId = (int) (initialSlot & chunkMask);
				chunk = newHt[chunkId];
				do {
					// The volatile read first skips occupied slots without paying for a failed
					// compareAndSet.
					if (chunk.readLongVolatile(slotId) == EMPTY_SLOT && chunk.compareAndSet(slotId, EMPTY_SLOT, slotVal)) // insert slot and break the loop
						break;
					// try the next slot, wrapping around to the first chunk after the last one
					if (++slotId >= chunkLen) {
						chunkId = (chunkId + 1) & chunkIdMask;
						chunk = newHt[chunkId];
						slotId = 0;
					}
				} while (true);
			}
			oldSlot++;
		}
	}

	/**
	 * Returns the address of key, mapping it first if absent. A new mapping is flagged by bit 32
	 * of the result, for example a new key at address 7 returns (1L << 32) | 7, while an existing
	 * one returns just 7. The hash must already be regularized by the caller, as the
	 * deserialization methods do, since it is both masked into a start slot and compared with the
	 * stored hash.
	 */
	public long mapObject(K key, int hash, final IConcurrentDictionary.IDictionaryAction<K> mappingAction, final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
		// use some optimized reference to attributes
		// key array is considered composed exclusively of chunks of one specific order (power of 2) to perform efficiently shift and mask division/modulo
		final AChristmasDictionary<K> parent = this.parent;
		final IChunk<K>[] keys = this.keys;
		final int keysChunkOrder = this.keysChunkOrder, keysChunkMask = (1 << keysChunkOrder) - 1;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		// this dictionnary is organized aroun the concept of global slots, the chunk id and chunk slot derived
		// their positions are occupied after either reading, reserving or waiting for an empty/aborted slot
		long initialSlot = hash & mask;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		long htSlot;
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
				// try reserve
				if (tryReserveSlot(hashSlotsChunk, slotId, hash)) {
					final long maxSize = 1l << this.order;
					int currentSize;
					do {
						// The size belongs to the parent and is shared by every instance, so a
						// concurrent resize still sees one count. Using the old size as the
						// address gives dense addresses 0..size-1.
						currentSize = parent.size; // use the OWNER size variable
						// Full: the reservation is turned into an abort, which wakes any waiters
						// and sends them into resize too, and the call restarts on the instance
						// returned by resize.
						if (currentSize >= maxSize) {
							// before resize, release the initial slot (so updating this instance after rehash won't fail horribly)
							releaseSlot(hashSlotsChunk, slotId, hash);
							// relaunch the mapping state using the new instance
							return parent.resize(this).mapObject(key, hash, mappingAction, existingKeyAction);
						}
					} while (!AChristmasDictionary.tryIncrementSize(this.parent, currentSize));
					// The size is raised before the key is written. A reader can therefore see an
					// address below size whose key is still the null value, which the read methods
					// handle by spinning.
					final int addr = currentSize;
					// write the key
					writeKey(keys, addr >>> keysChunkOrder, addr & keysChunkMask, key);
					// allow to copies if needed
					if (mappingAction != null)
						mappingAction.execute(key, hash, addr);
					// write the hash
					writeNewHash(hashSlotsChunk, slotId, hash, addr);
					// return the address flagged as newly mapped
					return addr | (1l << 32l);
				} else {
					// failed to reserve the slot, if the value is not empty then acquire it
					htSlot = hashSlotsChunk.readLongVolatile(slotId);
				}
			}
			// A matching hash on a slot that is only reserved is resolved by waiting. Skipping it
			// could let two threads insert the same key.
			if (hash == getHash(htSlot) && (isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId)))) {
				final int addr = getAddress(htSlot);
				final K storedKey = readKey(keys, addr >>> keysChunkOrder, addr & keysChunkMask);
				// The identity check short-circuits the equality call for the common case of the
				// same instance.
				if (storedKey == key || parent.equalsKeys(storedKey, key)) {
					// run the optional action with the found key chunk/chunk addr (serialize)
					if (existingKeyAction != null)
						existingKeyAction.execute(storedKey, hash, addr);
					// the key exists already, no mapping state info
					return addr;
				}
				// the stored key is different but with the same hash
				// continue with next slot
			} else if (isAborted(htSlot)) {
				// relaunch related to an underlying resize
				return parent.resize(this).mapObject(key, hash, mappingAction, existingKeyAction);
			}
			// continue exploring, linear probing
			if (++slotId >= htChunkLen) { // a global slot can be split in two, we just read the next ht chunk

				// NOTE: as opposed to the key chunks, we can't assume the ht chunks are aligned
				// reading a null slot may incur a complete modification or a chunk position where a null slot exists, as the ht is sparse some null slots must exists
				// otherwise worst cases may be meet, i.e, the set is full at some point
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (true);
	}

	/**
	 * addr is never negative, so OR-ing the int into the long cannot disturb the hash bits.
	 */
	protected void writeNewHash(IConcurrentChunkLong htChunk, int slotId, long hash, int addr) {
		setAndSignalHashSlot(this, htChunk, slotId, ((hash << HASH_SHIFT) | VALID_BIT | addr));
	}

	protected boolean tryReserveSlot(IConcurrentChunkLong htChunk, int slotId, long hash) {
		// Fails if any other thread changed the slot first. The caller then re-reads the slot and
		// treats it as occupied.
		return htChunk.compareAndSet(slotId, EMPTY_SLOT, (hash << HASH_SHIFT | RESERVED_FLAG));
	}

	/**
	 * Long variant of mapObject. Keys are compared by value, because the slot only holds the hash.
	 */
	public long mapLong(long key, int hash, final IConcurrentDictionary.IDictionaryAction<Long> mappingAction, final IConcurrentDictionary.IDictionaryAction<Long> existingKeyAction) {
		// use some optimized reference to attributes
		// key array is considered composed exclusively of chunks of one specific order (power of 2) to perform efficiently shift and mask division/modulo
		final AChristmasDictionary<K> parent = this.parent;
		final IChunk<K>[] keys = this.keys;
		final int keysChunkOrder = this.keysChunkOrder, keysChunkMask = (1 << keysChunkOrder) - 1;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		// this dictionnary is organized aroun the concept of global slots, the chunk id and chunk slot derived
		// their positions are occupied after either reading, reserving or waiting for an empty/aborted slot
		long initialSlot = hash & mask;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		long htSlot;
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
				// try reserve
				if (tryReserveSlot(hashSlotsChunk, slotId, hash)) {
					final long maxSize = 1l << this.order;
					int currentSize;
					do {
						currentSize = parent.size; // use the OWNER size variable
						if (currentSize >= maxSize) {
							// before resize, release the initial slot (so updating this instance after rehash won't fail horribly)
							releaseSlot(hashSlotsChunk, slotId, hash);
							// relaunch the mapping state using the new instance
							return parent.resize(this).mapLong(key, hash, mappingAction, existingKeyAction);
						}
					} while (!AChristmasDictionary.tryIncrementSize(this.parent, currentSize));
					final int addr = currentSize;
					// write the key
					keys[addr >>> keysChunkOrder].writeLong(addr & keysChunkMask, key);
					// allow to copies if needed
					if (mappingAction != null)
						mappingAction.execute(key, hash, addr);
					// write the hash
					writeNewHash(hashSlotsChunk, slotId, hash, addr);
					// return the address flagged as newly mapped
					return addr | (1l << 32l);
				} else {
					// failed to reserve the slot, if the value is not empty then acquire it
					htSlot = hashSlotsChunk.readLongVolatile(slotId);
				}
			}
			if (hash == getHash(htSlot) && (isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId)))) {
				final int addr = getAddress(htSlot);
				final long storedKey = keys[addr >>> keysChunkOrder].readLong(addr & keysChunkMask);
				if (storedKey == key) {
					// run the optional action with the found key chunk/chunk addr (serialize)
					if (existingKeyAction != null)
						existingKeyAction.execute(storedKey, hash, addr);
					// the key exists already, no mapping state info
					return addr;
				}
				// the stored key is different but with the same hash
				// continue with next slot
			} else if (isAborted(htSlot)) {
				// relaunch related to an underlying resize
				return parent.resize(this).mapLong(key, hash, mappingAction, existingKeyAction);
			}
			// continue exploring, linear probing
			if (++slotId >= htChunkLen) { // a global slot can be split in two, we just read the next ht chunk

				// NOTE: as opposed to the key chunks, we can't assume the ht chunks are aligned
				// reading a null slot may incur a complete modification or a chunk position where a null slot exists, as the ht is sparse some null slots must exists
				// otherwise worst cases may be meet, i.e, the set is full at some point
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (true);
	}

	/**
	 * Double variant of mapObject. Keys are compared with ==, so NaN never matches a stored NaN
	 * and each call maps it again, while 0.0 and -0.0 compare equal when they share a hash.
	 */
	public long mapDouble(double key, int hash, final IConcurrentDictionary.IDictionaryAction<Double> mappingAction, final IConcurrentDictionary.IDictionaryAction<Double> existingKeyAction) {
		// use some optimized reference to attributes
		// key array is considered composed exclusively of chunks of one specific order (power of 2) to perform efficiently shift and mask division/modulo
		final AChristmasDictionary<K> parent = this.parent;
		final IChunk<K>[] keys = this.keys;
		final int keysChunkOrder = this.keysChunkOrder, keysChunkMask = (1 << keysChunkOrder) - 1;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		// this dictionary is organized around the concept of global slots, the chunk id and chunk slot derived
		// their positions are occupied after either reading, reserving or waiting for an empty/aborted slot
		long initialSlot = hash & mask;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		long htSlot;
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
				// try reserve
				if (tryReserveSlot(hashSlotsChunk, slotId, hash)) {
					final long maxSize = 1l << this.order;
					int currentSize;
					do {
						currentSize = parent.size; // use the OWNER size variable
						if (currentSize >= maxSize) {
							// before resize, release the initial slot (so updating this instance after rehash won't fail horribly)
							releaseSlot(hashSlotsChunk, slotId, hash);
							// relaunch the mapping state using the new instance
							return parent.resize(this).mapDouble(key, hash, mappingAction, existingKeyAction);
						}
					} while (!AChristmasDictionary.tryIncrementSize(this.parent, currentSize));
					final int addr = currentSize;
					// write the key
					keys[addr >>> keysChunkOrder].writeDouble(addr & keysChunkMask, key);
					// allow to copies if needed
					if (mappingAction != null)
						mappingAction.execute(key, hash, addr);
					// write the hash
					writeNewHash(hashSlotsChunk, slotId, hash, addr);
					// return the address flagged as newly mapped
					return addr | (1l << 32l);
				} else {
					// failed to reserve the slot, if the value is not empty then acquire it
					htSlot = hashSlotsChunk.readLongVolatile(slotId);
				}
			}
			if (hash == getHash(htSlot) && (isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId)))) {
				final int addr = getAddress(htSlot);
				final double storedKey = keys[addr >>> keysChunkOrder].readDouble(addr & keysChunkMask);
				if (storedKey == key) {
					// run the optional action with the found key chunk/chunk addr (serialize)
					if (existingKeyAction != null)
						existingKeyAction.execute(storedKey, hash, addr);
					// the key exists already, no mapping state info
					return addr;
				}
				// the stored key is different but with the same hash
				// continue with next slot
			} else if (isAborted(htSlot)) {
				// relaunch related to an underlying resize
				return parent.resize(this).mapDouble(key, hash, mappingAction, existingKeyAction);
			}
			// continue exploring, linear probing
			if (++slotId >= htChunkLen) { // a global slot can be split in two, we just read the next ht chunk

				// NOTE: as opposed to the key chunks, we can't assume the ht chunks are aligned
				// reading a null slot may incur a complete modification or a chunk position where a null slot exists, as the ht is sparse some null slots must exists
				// otherwise worst cases may be meet, i.e, the set is full at some point
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (true);
	}

	/**
	 * Float variant of mapObject, with the same == semantics as mapDouble for NaN and signed
	 * zeros.
	 */
	public long mapFloat(float key, int hash, final IConcurrentDictionary.IDictionaryAction<Float> mappingAction, final IConcurrentDictionary.IDictionaryAction<Float> existingKeyAction) {
		// use some optimized reference to attributes
		// key array is considered composed exclusively of chunks of one specific order (power of 2) to perform efficiently shift and mask division/modulo
		final AChristmasDictionary<K> parent = this.parent;
		final IChunk<K>[] keys = this.keys;
		final int keysChunkOrder = this.keysChunkOrder, keysChunkMask = (1 << keysChunkOrder) - 1;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		// this dictionary is organized around the concept of global slots, the chunk id and chunk slot derived
		// their positions are occupied after either reading, reserving or waiting for an empty/aborted slot
		long initialSlot = hash & mask;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		long htSlot;
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
				// try reserve
				if (tryReserveSlot(hashSlotsChunk, slotId, hash)) {
					final long maxSize = 1l << this.order;
					int currentSize;
					do {
						currentSize = parent.size; // use the OWNER size variable
						if (currentSize >= maxSize) {
							// before resize, release the initial slot (so updating this instance after rehash won't fail horribly)
							releaseSlot(hashSlotsChunk, slotId, hash);
							// relaunch the mapping state using the new instance
							return parent.resize(this).mapFloat(key, hash, mappingAction, existingKeyAction);
						}
					} while (!AChristmasDictionary.tryIncrementSize(this.parent, currentSize));
					final int addr = currentSize;
					// write the key
					keys[addr >>> keysChunkOrder].writeFloat(addr & keysChunkMask, key);
					// allow to copies if needed
					if (mappingAction != null)
						mappingAction.execute(key, hash, addr);
					// write the hash
					writeNewHash(hashSlotsChunk, slotId, hash, addr);
					// return the address flagged as newly mapped
					return addr | (1l << 32l);
				} else {
					// failed to reserve the slot, if the value is not empty then acquire it
					htSlot = hashSlotsChunk.readLongVolatile(slotId);
				}
			}
			if (hash == getHash(htSlot) && (isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId)))) {
				final int addr = getAddress(htSlot);
				final float storedKey = keys[addr >>> keysChunkOrder].readFloat(addr & keysChunkMask);
				if (storedKey == key) {
					// run the optional action with the found key chunk/chunk addr (serialize)
					if (existingKeyAction != null)
						existingKeyAction.execute(storedKey, hash, addr);
					// the key exists already, no mapping state info
					return addr;
				}
				// the stored key is different but with the same hash
				// continue with next slot
			} else if (isAborted(htSlot)) {
				// relaunch related to an underlying resize
				return parent.resize(this).mapFloat(key, hash, mappingAction, existingKeyAction);
			}
			// continue exploring, linear probing
			if (++slotId >= htChunkLen) { // a global slot can be split in two, we just read the next ht chunk

				// NOTE: as opposed to the key chunks, we can't assume the ht chunks are aligned
				// reading a null slot may incur a complete modification or a chunk position where a null slot exists, as the ht is sparse some null slots must exists
				// otherwise worst cases may be meet, i.e, the set is full at some point
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (true);
	}

	/**
	 * Int variant. The key itself is stored in the hash half of the slot, so a match needs no key
	 * read, and hash is used only to choose the start slot. The key array is still written so
	 * readInt can return keys by address.
	 */
	public long mapInt(int key, int hash, final IConcurrentDictionary.IDictionaryAction<Integer> mappingAction, final IConcurrentDictionary.IDictionaryAction<Integer> existingKeyAction) {
		// use some optimized reference to attributes
		final AChristmasDictionary<K> parent = this.parent;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		// this dictionnary is organized aroun the concept of global slots, the chunk id and chunk slot derived
		// their positions are occupied after either reading, reserving or waiting for an empty/aborted slot
		long initialSlot = hash & mask;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		long htSlot;
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
				// try reserve, the int key itself is stored in place of the hash
				if (tryReserveSlot(hashSlotsChunk, slotId, key)) {
					final long maxSize = 1l << this.order;
					int currentSize;
					do {
						currentSize = parent.size; // use the OWNER size variable
						if (currentSize >= maxSize) {
							// before resize, release the initial slot (so updating this instance after rehash won't fail horribly)
							releaseSlot(hashSlotsChunk, slotId, key);
							// relaunch the mapping state using the new instance
							return parent.resize(this).mapInt(key, hash, mappingAction, existingKeyAction);
						}
					} while (!AChristmasDictionary.tryIncrementSize(this.parent, currentSize));
					final int addr = currentSize;
					// write the key
					final int keysChunkOrder = this.keysChunkOrder, keysChunkMask = (1 << keysChunkOrder) - 1;
					keys[addr >>> keysChunkOrder].writeInt(addr & keysChunkMask, key);
					// allow to copies if needed
					if (mappingAction != null)
						mappingAction.execute(key, hash, addr);
					// write the hash
					writeNewHash(hashSlotsChunk, slotId, key, addr);
					// return the address flagged as newly mapped
					return addr | (1l << 32l);
				} else {
					// failed to reserve the slot, if the value is not empty then acquire it
					htSlot = hashSlotsChunk.readLongVolatile(slotId);
				}
			}
			// For a slot that is only reserved, these bits already hold the competing key, so the
			// equality test is valid before waiting.
			final int storedKey = getHash(htSlot);
			if (key == storedKey && (isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId)))) {
				final int addr = getAddress(htSlot);
				// run the optional action with the found key chunk/chunk addr (serialize)
				if (existingKeyAction != null)
					existingKeyAction.execute(key, hash, addr);
				// the key exists already, no mapping state info
				return addr;
			} else if (isAborted(htSlot)) {
				// relaunch related to an underlying resize
				return parent.resize(this).mapInt(key, hash, mappingAction, existingKeyAction);
			}
			// continue exploring, linear probing
			if (++slotId >= htChunkLen) { // a global slot can be split in two, we just read the next ht chunk

				// NOTE: as opposed to the key chunks, we can't assume the ht chunks are aligned
				// reading a null slot may incur a complete modification or a chunk position where a null slot exists, as the ht is sparse some null slots must exists
				// otherwise worst cases may be meet, i.e, the set is full at some point
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (true);
	}

	/**
	 * Publishes an abort with the same hash and wakes waiters, and the slot is never valid again.
	 * Other threads treat it as a resize signal, and rehash drops it.
	 */
	protected void releaseSlot(IConcurrentChunkLong htChunk, int slotId, long hash) {
		setAndSignalHashSlot(this, htChunk, slotId, (hash << HASH_SHIFT) | ABORTED_FLAG);
	}

	/**
	 * Returns the address of key, or -1. The search stops at the first empty slot, since insertion
	 * never skips an empty slot. A slot that is only reserved with a matching hash is waited on.
	 * If that slot aborts, the probe moves on.
	 */
	public int getObjectPosition(K key, int hash) {
		// use some optimized reference to attributes
		// key array is considered composed exclusively of chunks of one specfic order (power of 2) to perform efficiently shift and mask division/modulo
		final AChristmasDictionary<K> parent = this.parent;
		final IChunk<K>[] keys = this.keys;
		final int keysChunkOrder = this.keysChunkOrder, keysChunkMask = (1 << keysChunkOrder) - 1;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		final int size = parent.size;
		// this dictionnary is organized aroun the concept of global slots, the chunk id and chunk slot derived
		long initialSlot = hash & mask, htSlot, globalSlot = initialSlot;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT)
				// empty slot
				return -1; // the key doesn't exists
			if (hash == getHash(htSlot)) {
				if ((isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId)))) {
					final int addr = getAddress(htSlot);
					final K storedKey = readKey(keys, addr >>> keysChunkOrder, addr & keysChunkMask);
					if (storedKey == key || parent.equalsKeys(storedKey, key))
						// found the key
						return addr;
				}
			}
			// continue the search, update the candidate global slot
			globalSlot = (globalSlot + 1) & mask;
			if (++slotId >= htChunkLen) {
				// the position can be defined by a chunk and chunk slot
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (globalSlot != initialSlot);
		// not found (baddest case, loop the back)
		return -1;
	}

	/**
	 * Long variant of getObjectPosition, comparing keys by value.
	 */
	public int getLongPosition(long key, int hash) {
		// use some optimized reference to attributes
		// key array is considered composed exclusively of chunks of one specfic order (power of 2) to perform efficiently shift and mask division/modulo
		final AChristmasDictionary<K> parent = this.parent;
		final IChunk<K>[] keys = this.keys;
		final int keysChunkOrder = this.keysChunkOrder, keysChunkMask = (1 << keysChunkOrder) - 1;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		final int size = parent.size;
		// this dictionnary is organized aroun the concept of global slots, the chunk id and chunk slot derived
		long initialSlot = hash & mask, htSlot, globalSlot = initialSlot;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT)
				// empty slot
				return -1; // the key doesn't exists
			if (hash == getHash(htSlot)) {
				if ((isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId)))) {
					final int addr = getAddress(htSlot);
					final long storedKey = keys[addr >>> keysChunkOrder].readLong(addr & keysChunkMask);
					if (storedKey == key)
						// found the key
						return addr;
				}
			}
			// continue the search, update the candidate global slot
			globalSlot = (globalSlot + 1) & mask;
			if (++slotId >= htChunkLen) {
				// the position can be defined by a chunk and chunk slot
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (globalSlot != initialSlot);
		// not found (baddest case, loop the back)
		return -1;
	}

	/**
	 * Double variant, using ==, so NaN is never found.
	 */
	public int getDoublePosition(double key, int hash) {
		// use some optimized reference to attributes
		// key array is considered composed exclusively of chunks of one specfic order (power of 2) to perform efficiently shift and mask division/modulo
		final AChristmasDictionary<K> parent = this.parent;
		final IChunk<K>[] keys = this.keys;
		final int keysChunkOrder = this.keysChunkOrder, keysChunkMask = (1 << keysChunkOrder) - 1;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		final int size = parent.size;
		// this dictionnary is organized aroun the concept of global slots, the chunk id and chunk slot derived
		long initialSlot = hash & mask, htSlot, globalSlot = initialSlot;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT)
				// empty slot
				return -1; // the key doesn't exists
			if (hash == getHash(htSlot)) {
				if ((isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId)))) {
					final int addr = getAddress(htSlot);
					final double storedKey = keys[addr >>> keysChunkOrder].readDouble(addr & keysChunkMask);
					if (storedKey == key)
						// found the key
						return addr;
				}
			}
			// continue the search, update the candidate global slot
			globalSlot = (globalSlot + 1) & mask;
			if (++slotId >= htChunkLen) {
				// the position can be defined by a chunk and chunk slot
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (globalSlot != initialSlot);
		// not found (baddest case, loop the back)
		return -1;
	}

	/**
	 * Float variant, using ==, so NaN is never found.
	 */
	public int getFloatPosition(float key, int hash) {
		// use some optimized reference to attributes
		// key array is considered composed exclusively of chunks of one specfic order (power of 2) to perform efficiently shift and mask division/modulo
		final AChristmasDictionary<K> parent = this.parent;
		final IChunk<K>[] keys = this.keys;
		final int keysChunkOrder = this.keysChunkOrder, keysChunkMask = (1 << keysChunkOrder) - 1;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		final int size = parent.size;
		// this dictionnary is organized aroun the concept of global slots, the chunk id and chunk slot derived
		long initialSlot = hash & mask, htSlot, globalSlot = initialSlot;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT)
				// empty slot
				return -1; // the key doesn't exists
			if (hash == getHash(htSlot)) {
				if ((isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId)))) {
					final int addr = getAddress(htSlot);
					final float storedKey = keys[addr >>> keysChunkOrder].readFloat(addr & keysChunkMask);
					if (storedKey == key)
						// found the key
						return addr;
				}
			}
			// continue the search, update the candidate global slot
			globalSlot = (globalSlot + 1) & mask;
			if (++slotId >= htChunkLen) {
				// the position can be defined by a chunk and chunk slot
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (globalSlot != initialSlot);
		// not found (baddest case, loop the back)
		return -1;
	}

	/**
	 * Int variant. The key is compared with the slot's hash half, and no key read is needed.
	 */
	public int getIntPosition(int key, int hash) {
		// use some optimized reference to attributes
		final AChristmasDictionary<K> parent = this.parent;
		// hash code array is composed of chunks of one specfic order as the key array, the difference is that its capacity is 2x bigger or eq the one of the key array
		final IConcurrentChunkLong[] ht = this.hashTable;
		final int htChunkOrder = this.htChunkOrder, htChunkLen = 1 << htChunkOrder, htChunkMask = htChunkLen - 1, chunkIdMask = ht.length - 1;
		final long mask = (1l << (this.order + 1)) - 1;
		final int size = parent.size;
		// this dictionnary is organized aroun the concept of global slots, the chunk id and chunk slot derived
		long initialSlot = hash & mask, htSlot, globalSlot = initialSlot;
		int chunkId = (int) (initialSlot >>> htChunkOrder), slotId = (int) (initialSlot & htChunkMask);
		IConcurrentChunkLong hashSlotsChunk = ht[chunkId];
		do {
			// read candidate slot state
			if ((htSlot = hashSlotsChunk.readLongVolatile(slotId)) == EMPTY_SLOT)
				// empty slot
				return -1; // the key doesn't exists
			final int storedKey = getHash(htSlot);
			if (key == storedKey)
				if ((isValid(htSlot) || isValid(htSlot = waitForAddress(this, hashSlotsChunk, slotId))))
					// found the key
					return getAddress(htSlot);
			// continue the search, update the candidate global slot
			globalSlot = (globalSlot + 1) & mask;
			if (++slotId >= htChunkLen) {
				// the position can be defined by a chunk and chunk slot
				chunkId = (chunkId + 1) & chunkIdMask;
				hashSlotsChunk = ht[chunkId];
				slotId = 0; // start exploring from first slot of the next chunk
			}
		} while (globalSlot != initialSlot);
		// not found (baddest case, loop the back)
		return -1;
	}

	/**
	 * Returns the key at addr, waiting while the address is already counted in size but its key is
	 * not yet written. A null key is the marker for not yet written. Throws
	 * IndexOutOfBoundsException when addr >= size. The range is rechecked on every turn, so the
	 * loop cannot spin forever on an address that never gets written.
	 */
	public K readObject(int addr) throws IndexOutOfBoundsException {
		final AChristmasDictionary<K> parent = this.parent;
		final IChunk<K>[] keys = this.keys;
		final int keysChunkOrder = this.keysChunkOrder, chunkId = addr >>> keysChunkOrder, chunkAddr = addr & ((1 << keysChunkOrder) - 1);
		int retries = 0;
		K key;
		do {
			// Busy-spins SPIN_WAITS times before yielding, since the writer normally needs only a
			// short time.
			if (++retries > SPIN_WAITS)
				Thread.yield();
			checkRange(addr, parent);
			if ((key = readKey(keys, chunkId, chunkAddr)) != null)
				return key;
		} while (true);
	}

	/**
	 * Long variant of readObject. nullValue is the marker for not yet written, so a key equal to
	 * it can never be returned and would spin until size check fails.
	 */
	public long readLong(int addr, long nullValue) throws IndexOutOfBoundsException {
		final AChristmasDictionary<?> parent = this.parent;
		final int keysChunkOrder = this.keysChunkOrder;
		// The chunk is resolved once, before the range check. For an addr beyond the key array,
		// the array access throws before checkRange runs.
		final IChunkLong keyChunk = (IChunkLong) this.keys[addr >>> keysChunkOrder];
		final int chunkAddr = addr & ((1 << keysChunkOrder) - 1);
		int retries = 0;
		long key;
		do {
			if (++retries > SPIN_WAITS)
				Thread.yield();
			checkRange(addr, parent);
			if ((key = keyChunk.readLong(chunkAddr)) != nullValue)
				return key;
		} while (true);
	}

	protected void checkRange(int addr, final AChristmasDictionary<?> parent) {
		final int size = parent.size;
		if (addr >= size)
			throw new IndexOutOfBoundsException("Cannot read address " + addr + " >= " + size);
	}

	/**
	 * Int variant of readObject, with the same not-yet-written rule for nullValue.
	 */
	public int readInt(int addr, int nullValue) throws IndexOutOfBoundsException {
		final AChristmasDictionary<?> parent = this.parent;
		final int keysChunkOrder = this.keysChunkOrder;
		final IChunk<?> keyChunk = this.keys[addr >>> keysChunkOrder];
		final int chunkAddr = addr & ((1 << keysChunkOrder) - 1);
		int retries = 0;
		int key;
		do {
			if (++retries > SPIN_WAITS)
				Thread.yield();
			checkRange(addr, parent);
			if ((key = keyChunk.readInt(chunkAddr)) != nullValue)
				return key;
		} while (true);
	}

	/**
	 * Double variant. Comparing with != means a NaN nullValue never matches, so any stored value
	 * is returned at once.
	 */
	public double readDouble(int addr, double nullValue) throws IndexOutOfBoundsException {
		final AChristmasDictionary<?> parent = this.parent;
		final int keysChunkOrder = this.keysChunkOrder;
		final IChunkDouble keyChunk = (IChunkDouble) this.keys[addr >>> keysChunkOrder];
		final int chunkAddr = addr & ((1 << keysChunkOrder) - 1);
		int retries = 0;
		double key;
		do {
			if (++retries > SPIN_WAITS)
				Thread.yield();
			checkRange(addr, parent);
			if ((key = keyChunk.readDouble(chunkAddr)) != nullValue)
				return key;
		} while (true);
	}

	/**
	 * Float variant, with the same NaN caveat as readDouble.
	 */
	public Float readFloat(int addr, float nullValue) throws IndexOutOfBoundsException {
		final AChristmasDictionary<?> parent = this.parent;
		final int keysChunkOrder = this.keysChunkOrder;
		final IChunkFloat keyChunk = (IChunkFloat) this.keys[addr >>> keysChunkOrder];
		final int chunkAddr = addr & ((1 << keysChunkOrder) - 1);
		int retries = 0;
		float key;
		do {
			if (++retries > SPIN_WAITS)
				Thread.yield();
			checkRange(addr, parent);
			if ((key = keyChunk.readFloat(chunkAddr)) != nullValue)
				return key;
		} while (true);
	}

	/**
	 * Writes the chunk count followed by every key chunk, including the unused tail. Readers need
	 * the key count separately to know where the real keys end.
	 */
	public void writeSerializedKeys(ObjectOutput out) throws IOException {
		final IChunk<K>[] keys = this.keys;
		final int numKeyChunks = keys.length;
		out.writeInt(numKeyChunks);
		for (IChunk<K> key : keys)
			out.writeObject(key);
	}

	/**
	 * Reads the format of writeSerializedKeys and maps each key again through mapObject. At most
	 * numKeys keys are taken, so the unused tail of the last chunk is ignored. Addresses are
	 * assigned by the mapping, not copied from the stream.
	 */
	public void readAndMapSerializedObjectKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
		final AChristmasDictionary<K> parent = this.parent;
		final int numKeyChunks = in.readInt();
		int k = 0, i, c, h;
		for (c = 0; c < numKeyChunks; c++) {
			final IChunk<K> chunk = (IChunk<K>) in.readObject();
			final int chunkCapacity = chunk.capacity();
			K key;
			i = 0;
			while (i < chunkCapacity && k < numKeys) {
				key = chunk.read(i);
				// The same regularization as normal mapping must be applied, or the stored hashes
				// would not match later lookups.
				h = AChristmasDictionary.regularizeHash(parent.hash(key));
				mapObject(key, h, null, null);
				k++;
				i++;
			}
		}
	}

	public void readAndMapSerializedLongKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
		final AChristmasDictionary<K> parent = this.parent;
		final int numKeyChunks = in.readInt();
		int k = 0, i, c, h;
		for (c = 0; c < numKeyChunks; c++) {
			final IChunkLong chunk = (IChunkLong) in.readObject();
			final int chunkCapacity = chunk.capacity();
			long key;
			i = 0;
			while (i < chunkCapacity && k < numKeys) {
				key = chunk.readLong(i);
				h = AChristmasDictionary.regularizeHash(parent.hashLong(key));
				mapLong(key, h, null, null);
				k++;
				i++;
			}
		}
	}

	public void readAndMapSerializedDoubleKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
		final AChristmasDictionary<K> parent = this.parent;
		final int numKeyChunks = in.readInt();
		int k = 0, i, c, h;
		for (c = 0; c < numKeyChunks; c++) {
			final IChunkDouble chunk = (IChunkDouble) in.readObject();
			final int chunkCapacity = chunk.capacity();
			double key;
			i = 0;
			while (i < chunkCapacity && k < numKeys) {
				key = chunk.readDouble(i);
				h = AChristmasDictionary.regularizeHash(parent.hashDouble(key));
				mapDouble(key, h, null, null);
				k++;
				i++;
			}
		}
	}

	public void readAndMapSerializedFloatKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
		final AChristmasDictionary<K> parent = this.parent;
		final int numKeyChunks = in.readInt();
		int k = 0, i, c, h;
		for (c = 0; c < numKeyChunks; c++) {
			final IChunkFloat chunk = (IChunkFloat) in.readObject();
			final int chunkCapacity = chunk.capacity();
			float key;
			i = 0;
			while (i < chunkCapacity && k < numKeys) {
				key = chunk.readFloat(i);
				h = AChristmasDictionary.regularizeHash(parent.hashFloat(key));
				mapFloat(key, h, null, null);
				k++;
				i++;
			}
		}
	}

	/**
	 * Int variant. The key itself is the raw hash, which matches how int keys are looked up.
	 */
	public void readAndMapSerializedIntKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
		final int numKeyChunks = in.readInt();
		int k = 0, i, c, h;
		for (c = 0; c < numKeyChunks; c++) {
			final IChunkInteger chunk = (IChunkInteger) in.readObject();
			final int chunkCapacity = chunk.capacity();
			int key;
			i = 0;
			while (i < chunkCapacity && k < numKeys) {
				key = chunk.readInt(i);
				h = AChristmasDictionary.regularizeHash(key);
				mapInt(key, h, null, null);
				k++;
				i++;
			}
		}
	}

	/**
	 * Frees only the hash table chunks. Key chunks are left as they are, since expandKeys can
	 * share them with a newer instance.
	 */
	public void destroy() {
		for (IConcurrentChunkLong chunk : hashTable)
			chunk.destroy().run();
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return TasksPerNumaNode.empty();
	}

	/**
	 * Allocates 2^(order - chunkOrder) chunks of 2^chunkOrder slots, all filled with EMPTY_SLOT.
	 * The count is a power of two, so chunkIdMask = length - 1 wraps probing correctly.
	 */
	protected final static IConcurrentChunkLong[] createChunkedHashTableArray(int order, int chunkOrder, IChunkAllocator allocator) {
		assert order >= chunkOrder;
		final int numChunks = 1 << (order - chunkOrder);
		final int chunkSize = 1 << chunkOrder;
		final IConcurrentChunkLong[] arr = new IConcurrentChunkLong[numChunks];
		for (int i = 0; i < numChunks; i++)
			arr[i] = allocator.allocateConcurrentChunkLong(chunkSize, EMPTY_SLOT);
		return arr;
	}

	protected final static void signalAddress(Object signal) {
		synchronized (signal) {
			signal.notifyAll();
		}
	}

	/**
	 * Replaces the slot whatever it held and reads back the value it replaced. That value shows
	 * whether a waiter had set SIGNAL_FLAG, and only then is the monitor notified. The monitor is
	 * the inner dictionary, the same object waitForAddress synchronizes on.
	 */
	protected final static void setAndSignalHashSlot(InnerChristmasDictionary<?> innerDic, IConcurrentChunkLong ht, int slot, long value) {
		long slotVal;
		while (!ht.compareAndSet(slot, slotVal = ht.readLongVolatile(slot), value));
		if ((slotVal & SIGNAL_FLAG) != 0)
			signalAddress(innerDic);
	}

	/**
	 * Blocks until the slot becomes valid or aborted, and returns its value. SIGNAL_FLAG is set
	 * first, so the writer knows it must notify. The state is re-read while holding the monitor,
	 * and the writer needs that monitor to notify, so a wake-up between the check and wait()
	 * cannot be lost. On interrupt, the flag is restored and the last value read is returned,
	 * which may still be neither valid nor aborted.
	 */
	protected final static long waitForAddress(Object signal, IConcurrentChunkLong ht, int slot) {
		final long exitFlags = ABORTED_FLAG | VALID_BIT;
		long slotVal;
		// set the signal flag unless the slot is already valid, aborted or flagged
		do {
			slotVal = ht.readLongVolatile(slot);
		} while (((slotVal & (exitFlags | SIGNAL_FLAG)) == 0) && !ht.compareAndSet(slot, slotVal, slotVal | SIGNAL_FLAG));
		if ((slotVal & exitFlags) == 0)
			synchronized (signal) {
				try {
					while (((slotVal = ht.readLongVolatile(slot)) & exitFlags) == 0)
						signal.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		return slotVal;
	}

	protected final static boolean isAborted(long slotVal) {
		// True only for a slot that is not valid and carries ABORTED_FLAG. In a valid slot the
		// same bit belongs to the address.
		return (slotVal & (VALID_BIT | ABORTED_FLAG)) == ABORTED_FLAG;
	}

	protected final static boolean isValid(long slotVal) {
		return (slotVal & VALID_BIT) != 0;
	}

	protected final static int getHash(long slotVal) {
		// The arithmetic shift followed by the int cast returns exactly the 32 hash bits, negative
		// hashes included.
		return (int) (slotVal >> HASH_SHIFT);
	}

	protected final static int getAddress(long slotVal) {
		// Meaningful only on a valid slot. Before that, the low bits are flags.
		return (int) (slotVal & ADDR_MASK);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatisticBuilder builderHashTable = new DefaultMemoryStatistic.Builder().withName("HashTables").withCreatorClasses(getClass());
		for (int i = 0; i < hashTable.length; i++) {
			builderHashTable.withChild(hashTable[i].getMemoryStatistic());
		}

		final IMemoryStatisticBuilder builderKey = new DefaultMemoryStatistic.Builder().withName("Keys").withCreatorClasses(getClass());
		for (int i = 0; i < keys.length; i++) {
			builderKey.withChild(keys[i].getMemoryStatistic());
		}

		final IMemoryStatisticBuilder builder = new DictionaryStatistic.Builder();
		return builder.withChildren(new IMemoryStatistic[] { builderHashTable.build(), builderKey.build() }).withName("InnerDictionary")
				.withCreatorClasses(this.getClass()).build();
	}

}

package com.selsaren.dic.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Objects;

/**
 * A dictionary of objects, kept in an array with their hash codes.
 *
 * @param <K> the type of the keys
 */
public class Dictionary<K> extends AbstractDictionary<K> {

	private static final long serialVersionUID = 1L;

	/** The keys, at their positions. */
	protected volatile K[] keys;

	/** The hash codes of the keys. */
	protected volatile int[] hashes;

	/**
	 * Creates a dictionary for 16 keys.
	 */
	public Dictionary() {
		this(16);
	}

	/**
	 * @param initialCapacity the number of keys the dictionary can hold before growing
	 */
	@SuppressWarnings("unchecked")
	public Dictionary(final long initialCapacity) {
		super(initialCapacity, false);
		// 1L << order avoids int overflow at order 31. The capacity is capped at
		// Integer.MAX_VALUE.
		final int capacity = (int) Math.min(1L << this.order, Integer.MAX_VALUE);
		this.keys = (K[]) new Object[capacity];
		this.hashes = new int[capacity];
	}

	@Override
	protected boolean equals(final K key, final int address) {
		return Objects.equals(key, this.keys[address]);
	}

	@Override
	protected void storeKey(final int address, final K key, final int hash) {
		// Plain array writes. Readers see them through the volatile table write that follows in
		// map.
		this.hashes[address] = hash;
		this.keys[address] = key;
	}

	@Override
	public int readHashCode(final int address) {
		return this.hashes[address];
	}

	@Override
	public int keyCapacity() {
		return this.keys.length;
	}

	@Override
	protected void expandKeys(final int capacity) {
		int newOrder = this.order;
		// This finds the smallest power of two at or above capacity, never below the current one:
		// order 4 and capacity 17 give order 5, so 32 keys.
		while ((1L << newOrder) < capacity) {
			newOrder++;
		}
		final int newCapacity = (int) Math.min(1L << newOrder, Integer.MAX_VALUE);
		this.hashes = Arrays.copyOf(this.hashes, newCapacity);
		this.keys = Arrays.copyOf(this.keys, newCapacity);
		// The order is updated only after both arrays have grown, so it never claims more capacity
		// than the arrays hold.
		this.order = newOrder;
	}

	@Override
	public K read(final int position) {
		return this.keys[position];
	}

	@Override
	public synchronized void clear() {
		super.clear();
		// Nulls out every key slot, so the dictionary keeps no reference to the cleared keys.
		Arrays.fill(this.keys, null);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		final int size = size();
		out.writeInt(size);
		// Only positions 0 to size - 1 hold keys.
		for (int i = 0; i < size; i++) {
			out.writeObject(this.keys[i]);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		final int size = in.readInt();
		for (int i = 0; i < size; i++) {
			// Keys are mapped back in written order, so each one gets its former position
			map((K) in.readObject());
		}
	}

	@Override
	public String toString() {
		return "Dictionary (order " + this.order + ", size " + size() + ")";
	}

}

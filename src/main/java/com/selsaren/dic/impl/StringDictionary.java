package com.selsaren.dic.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.dic.ICharSequenceDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public class StringDictionary extends AbstractDictionary<String> implements ICharSequenceDictionary<String> {

	/** Serial version UID */
	private static final long serialVersionUID = 51200L;

	/** Offset of the hashes array. */
	static final long HASHES_OFFSET = UnsafeUtil.getFieldOffset(StringDictionary.class, "hashes");

	/** The characters of all values placed in this dictionary, as an array of chars */
	protected volatile char[] characters;

	/** The end of each key */
	protected volatile int[] boundaries;

	/** The hash codes */
	protected int[] hashes;

	/**
	 * Creates a new instance of {@link StringDictionary}.
	 */
	public StringDictionary() {
		this(16);
	}

	/**
	 * Creates a new instance of {@link StringDictionary}.
	 *
	 * @param initialCapacity
	 *            the initial capacity
	 */
	public StringDictionary(final long initialCapacity) throws IllegalArgumentException {
		super(initialCapacity, false);
		// Capacity is 2^order clamped to Integer.MAX_VALUE; eight characters are reserved per key
		// to start.
		final int capacity = (int) Math.min(1L << order, Integer.MAX_VALUE);
		this.characters = new char[8 * capacity];
		this.boundaries = new int[capacity];
		this.hashes = new int[capacity];
	}

	@Override
	public int readHashCode(final int position) {
		return this.hashes[position];
	}

	@Override
	protected boolean equals(final String key, final int keyIndex) {
		final int[] boundaries = this.boundaries;
		final char[] characters = this.characters;

		// Keys are packed back to back: key i spans from boundaries[i-1] (or 0) to boundaries[i],
		// so "ab" then "cde" gives boundaries 2 and 5.
		int from = keyIndex == 0 ? 0 : boundaries[keyIndex - 1];
		final int to = boundaries[keyIndex];
		int n = to - from;
		int j = 0;

		if (n == key.length()) {
			while (n-- != 0) {
				if (characters[from++] != key.charAt(j++)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/** Increases capacity to make sure a string array of the given size can be accommodated. */
	protected void expandCharacters(final int targetCapacity) {
		int capacity = this.characters.length;
		// Doubling stops at 2^30, so a target past that limit is not reached by this loop.
		while (capacity < targetCapacity && capacity < (1 << 30)) {
			capacity *= 2;
		}
		this.characters = Arrays.copyOf(this.characters, capacity);
	}

	@Override
	public int keyCapacity() {
		return this.boundaries.length;
	}

	@Override
	protected void storeKey(final int address, final String key, final int hash) {
		final int keyLength = key.length();
		final int from = address == 0 ? 0 : this.boundaries[address - 1];
		final int to = from + keyLength;

		// Reallocate if necessary
		if (to > this.characters.length) {
			expandCharacters(to);
		}

		// Store the key
		for (int i = 0; i < keyLength; i++) {
			this.characters[from + i] = key.charAt(i);
		}

		// Make visible the key by expanding boundaries
		this.boundaries[address] = from + keyLength;

		// Make visible the hash
		this.hashes[address] = hash;
	}

	@Override
	protected void expandKeys(final int capacity) {
		int currentOrder = order;
		final int currentCapacity = (int) Math.min(1L << currentOrder, Integer.MAX_VALUE);
		if (currentCapacity < capacity) {
			// Compute the new order of the hash table
			currentOrder++;

			// Ensure the two arrays have the same size
			final int newKeyCapacity = (int) Math.min(1L << currentOrder, Integer.MAX_VALUE);
			final int[] newBoundaries = Arrays.copyOf(this.boundaries, newKeyCapacity);

			// Reallocate the hash array
			// If a concurrent makes visible an index but do not see the
			// changes in hashes they will be made visible by the changes in
			// boundaries
			final int[] hashes = Arrays.copyOf(this.hashes, newKeyCapacity);
			// An ordered store publishes the new hashes without a full fence; the later volatile
			// write of boundaries makes it visible to readers that see the new index.
			UNSAFE.putOrderedObject(this, HASHES_OFFSET, hashes);

			// Make the new arrays visible
			this.boundaries = newBoundaries;

			// Update the order
			order = currentOrder;
		}
	}

	@Override
	public String readString(final int position) {
		int from = position == 0 ? 0 : this.boundaries[position - 1];
		int to = this.boundaries[position];
		return new String(this.characters, from, to - from);
	}

	@Override
	public int mapFromCell(final IReadableCell cell) {
		final String value = (String) cell.read();
		return map(value);
	}

	@Override
	public int transfer(final int position, final char[] receiver) {
		final int from = position == 0 ? 0 : this.boundaries[position - 1];
		final int to = this.boundaries[position];

		// The copy is truncated to the receiver length, and the returned count may be shorter than
		// the key.
		final int length = Math.min(to - from, receiver.length);
		System.arraycopy(this.characters, from, receiver, 0, length);

		return length;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatistic memoryStatistic = super.getMemoryStatistic();
		memoryStatistic
				.setShallowOnHeap(memoryStatistic.getShallowOnHeap()
						+ AMemoryStatistic.arrayHeapFootPrint(int.class, this.hashes.length) + AMemoryStatistic.arrayHeapFootPrint(int.class, this.boundaries.length)
						+ AMemoryStatistic.arrayHeapFootPrint(char.class, this.characters.length));
		return memoryStatistic;
	}

	//
	// Serialization
	//

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		final int numKeys = in.readInt();
		for (int i = 0; i < numKeys; i++) {
			// Keys are remapped in written order, so each string gets back its original position.
			map((String) in.readObject());
		}
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		final int size = size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeObject(readString(i));
		}
	}

	@Override
	public String read(final int position) {
		if (position == 0) {
			return new String(this.characters, 0, this.boundaries[0]);
		} else {
			return new String(this.characters, this.boundaries[position - 1], this.boundaries[position] - this.boundaries[position - 1]);
		}
	}

	@Override
	public String toString() {
		return "String Dictionary (order " + order + ")";
	}

	@Override
	public void destroy() {
		/* Nothing to do, no native allocation. */
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return TasksPerNumaNode.empty();
	}

	//
	// Inner classes
	//

	protected class InternalCharSequence implements CharSequence {

		final int from;

		final int to;

		/**
		 * Creates a new instance of {@link InternalCharSequence}.
		 */
		InternalCharSequence(final int from, final int to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public final int length() {
			return this.to - this.from;
		}

		@Override
		public final char charAt(final int index) {
			return StringDictionary.this.characters[this.from + index];
		}

		@Override
		public final CharSequence subSequence(final int start, final int end) {
			return new InternalCharSequence(this.from + start, this.from + end);
		}

		/**
		 * Matches String.hashCode, so an internal sequence hashes like the equal String.
		 */
		@Override
		public final int hashCode() {
			// Same algorithm as String.hashCode().
			int h = 0;
			final int len = this.to - this.from;
			int off = this.from;
			final char val[] = StringDictionary.this.characters;

			for (int i = 0; i < len; i++) {
				h = 31 * h + val[off++];
			}
			return h;
		}

		@Override
		public final boolean equals(final Object o) {
			if (o == null) {
				return false;
			}
			if (o == this) {
				return true;
			}
			// Only another InternalCharSequence can be equal, even though the hash matches a
			// String.
			if (o.getClass() != InternalCharSequence.class) {
				return false;
			}
			final InternalCharSequence other = (InternalCharSequence) o;
			final int length = length();
			if (length != other.length()) {
				return false;
			}

			for (int i = 0; i < length; i++) {
				if (charAt(i) != other.charAt(i)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return new String(StringDictionary.this.characters, this.from, this.to - this.from);
		}

	}

}
